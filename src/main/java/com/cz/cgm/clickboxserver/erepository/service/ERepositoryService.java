package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service for E-Rozhranní
 */
public class ERepositoryService {
    /**
     * Each instance creates its own SoapService and RestService, and so its own RestTemplate.
     */
    private static final Logger logger = LoggerFactory.getLogger(ERepositoryService.class);

    private final SoapService soapService = new SoapService();
    private final RestService restService = new RestService();


    /**
     * Save file to E-Rozhranní
     *
     * @param fileIdentifierDto target file data
     * @param requestHeaders    HTTP head from request
     * @return  HTTP response
     */
    public ResponseEntity<FileIdentifierDto> addFileToRepository(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {
        // Metadata must be prepared over SOAP first because the upload sends it as the "metadata"
        // query parameter.
        String metadata = this.soapService.prepareMetadataForAdd(fileIdentifierDto, requestHeaders);
        return this.restService.addFile(fileIdentifierDto.getFilePath(), requestHeaders, metadata);
    }

    /**
     * Get file from E-Rozhranní
     *
     * @param fileIdentifierDto target file data
     * @param requestHeaders    HTTP request
     * @return  HTTP response
     */
    public ResponseEntity<FileIdentifierDto> getFileFromRepository(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {
        // Metadata is loaded before download because its extension becomes the temp file suffix
        // and is returned to the caller.
        FileIdentifierDto fileMetaData = this.soapService.loadFileMetadata(fileIdentifierDto, requestHeaders);
        fileIdentifierDto.setFileExtension(fileMetaData.getFileExtension());

        ResponseEntity<Resource> resourceResponseEntity = this.restService.getFile(fileIdentifierDto, requestHeaders);
        //Create response
        FileIdentifierDto identifierDto = new FileIdentifierDto();
        // The temp file name is the file id, random characters, then "." plus the extension, e.g.
        // id "123" and "pdf" give "123<random>.pdf".
        Path tempFile = null;
        try {
            //create temp file
            tempFile = Files.createTempFile(fileIdentifierDto.getFileId(), "." + fileIdentifierDto.getFileExtension());
            //save data from response to temp file
            this.restService.saveFile(resourceResponseEntity, tempFile);
            //fill response
            identifierDto.setFileId(fileIdentifierDto.getFileId());
            // The extension and path come from SOAP metadata; only the content comes from the
            // downloaded body.
            identifierDto.setFileExtension(fileIdentifierDto.getFileExtension());
            //File content as byte[]
            identifierDto.setFileContent(Files.readAllBytes(tempFile));
            identifierDto.setFilePath(fileMetaData.getFilePath());
            //delete temp file
            Files.deleteIfExists(tempFile);

        } catch (IOException e) {
            logger.error("getFileFromRepository - " + e.getMessage());
            FileUtils.deleteQuietly(Objects.isNull(tempFile) ? null : tempFile.toFile());
            // IOExceptions are rethrown as ClickboxException carrying only the message.
            throw new ClickboxException(e.getMessage());
        }
        //fill response
        return new ResponseEntity<>(identifierDto, resourceResponseEntity.getStatusCode());
    }

    /**
     * Add new file from HTTP request to E-Repozitory
     *
     * @param multipartFile  target file
     * @param repository     target repository file
     * @param httpHeaders    HTTP head from request
     * @return HTTP response
     */
    public ResponseEntity<FileIdentifierDto> putFileToRepository(MultipartFile multipartFile, String repository, HttpHeaders httpHeaders) {

        // try-with-resources closes the request stream on every path.
        Path tempFile = null;
        try (InputStream inputStream = multipartFile.getInputStream()) {

            //create temp file, ending in the file name part of the client supplied name
            tempFile = Files.createTempFile(null, FilenameUtils.getName(multipartFile.getOriginalFilename()));
            //copy data from request to temp file
            Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            // The temp file lives in java.io.tmpdir under a new unique name ending in the client's
            // base name, e.g. "C:\docs\a.pdf" gives "<random>a.pdf" with extension "pdf".
            FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
            fileIdentifierDto.setFilePath(tempFile);
            fileIdentifierDto.setRepository(repository);
            fileIdentifierDto.setFileExtension(FilenameUtils.getExtension(multipartFile.getOriginalFilename()));

            //call method for save file to E-Repozitory
            ResponseEntity<FileIdentifierDto> responseEntity = this.addFileToRepository(fileIdentifierDto, httpHeaders);
            //delete temp file
            Files.deleteIfExists(tempFile);
            // The temp file is deleted only after upload, because addFile reads its bytes from
            // this path.
            return responseEntity;

        } catch (Exception e) {
            logger.error("putFileToRepository - " + e.getMessage());
            FileUtils.deleteQuietly(Objects.isNull(tempFile) ? null : tempFile.toFile());
            // Any failure, including a ClickboxException from the upload, is rewrapped with its
            // message only.
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Delete file from E-Rozhranní
     *
     * @param fileIdentifierDto target file data
     * @param requestHeaders    HTTP request
     * @return  HTTP response
     */
    public ResponseEntity<String> deleteFile(FileIdentifierDto fileIdentifierDto, HttpHeaders requestHeaders) {
        String result = this.soapService.deleteFile(fileIdentifierDto, requestHeaders);
        // Always returns 200 with a JSON body of the form {"result": <soap result>}.
        return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("result", result)), HttpStatus.OK);
    }
}
