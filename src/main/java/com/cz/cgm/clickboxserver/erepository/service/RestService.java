/*
 * Talks to a repository REST endpoint at a fixed local address through one RestTemplate per
 * instance. addFile PUTs a file's bytes with a metadata query parameter and reads the XML reply
 * into a FileIdentifierDto. getFile GETs a file by repository and file id as a Resource, which
 * saveFile then streams to disk. Both requests go through exchangeEntity, which builds the URI
 * from the base address plus the operation's path and query parameters, and both carry headers
 * that createHeaders rebuilds from the caller's request.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RestService {
    private static final Logger logger = LoggerFactory.getLogger(RestService.class);
    /**
     * Every request starts from this base, and uri appends the operation path, so both upload and
     * download go to this address followed by "/file".
     */
    private static final String REST_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/rest";

    private final RestTemplate restTemplate;

    /**
     * The template, and the HTTP client beneath it, is built once here and reused for every call
     * on this instance.
     */
    public RestService() {
        this.restTemplate = this.createRestTemplateWithAuth();
    }

    public ResponseEntity<FileIdentifierDto> addFile(Path file, HttpHeaders httpHeaders, String metadata) {
        try {
            // The whole file is read into memory and sent as the raw request body.
            HttpEntity<byte[]> requestEntity = new HttpEntity<>(Files.readAllBytes(file), this.createHeaders(httpHeaders));
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("metadata", metadata);
            ResponseEntity<String> response = this.upload(requestEntity, requestParams);
            ObjectMapper mapper = new XmlMapper();
            // The reply body is parsed as XML, and the upstream status code is passed through with
            // the result.
            FileIdentifierDto fileIdentifierDto = mapper.readValue(response.getBody(), FileIdentifierDto.class);
            return new ResponseEntity<>(fileIdentifierDto, response.getStatusCode());
        } catch (Exception e) {
            logger.error("addFile - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * For example, repository "R" and file id "F" become the query string "?repo=R&file=F" on the
     * "/file" address.
     */
    public ResponseEntity<Resource> getFile(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("repo", fileIdentifierDto.getRepository());
        requestParams.put("file", fileIdentifierDto.getFileId());
        HttpEntity<String> requestEntity = new HttpEntity<>(this.createHeaders(httpHeaders));
        return this.download(requestEntity, requestParams);
    }

    public void saveFile(ResponseEntity<Resource> response, Path targetPath) {
        try {
            InputStream inputStream = response.getBody().getInputStream();
            Throwable inputStreamThr = null;

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(targetPath.toFile());
                // This nesting closes both streams in reverse order, as try-with-resources would.
                // A failure while closing is attached as suppressed to the error already in
                // flight, or is thrown itself if there was none. An IOException from reading,
                // writing or closing reaches the outer catch and becomes a ClickboxException.
                Throwable fileOutputStreamThr = null;

                try {
                    // Copies in 4096-byte chunks until read returns -1, flushing after each write.
                    byte[] buffer = new byte[4096];

                    int length;
                    while((length = inputStream.read(buffer)) > -1) {
                        fileOutputStream.write(buffer, 0, length);
                        fileOutputStream.flush();
                    }
                } catch (Throwable writeError) {
                    fileOutputStreamThr = writeError;
                    throw writeError;
                } finally {
                    if (fileOutputStream != null) {
                        if (fileOutputStreamThr != null) {
                            try {
                                fileOutputStream.close();
                            } catch (Throwable closeError) {
                                fileOutputStreamThr.addSuppressed(closeError);
                            }
                        } else {
                            fileOutputStream.close();
                        }
                    }

                }
            } catch (Throwable readError) {
                inputStreamThr = readError;
                throw readError;
            } finally {
                if (inputStream != null) {
                    if (inputStreamThr != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            inputStreamThr.addSuppressed(closeError);
                        }
                    } else {
                        inputStream.close();
                    }
                }

            }
        } catch (IOException e) {
            logger.error("saveFile - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    private ResponseEntity<String> upload(HttpEntity<byte[]> requestEntity, Map<String, String> requestParams) {
        return this.exchangeEntity(RestApiOperation.builder().httpMethod(HttpMethod.PUT).url("/file").responseType(String.class).requestParams(requestParams).build(), requestEntity);
    }

    private ResponseEntity<Resource> download(HttpEntity<String> requestEntity, Map<String, String> requestParams) {
        return this.exchangeEntity(RestApiOperation.builder().httpMethod(HttpMethod.GET).url("/file").responseType(Resource.class).requestParams(requestParams).build(), requestEntity);
    }

    /**
     * Only server errors (5xx) are caught here, logged with the response body and wrapped. Client
     * errors and connection failures from RestTemplate propagate unchanged.
     */
    protected <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation, HttpEntity httpRequestEntity) {
        try {
            return this.restTemplate.exchange(this.uri(restApiOperation, REST_ENDPOINT_URL), restApiOperation.getHttpMethod(), httpRequestEntity, restApiOperation.getResponseType());
        } catch (HttpServerErrorException e) {
            logger.error(e.getResponseBodyAsString());
            throw new ClickboxException("Error while calling REST API: %s", e, e.getResponseBodyAsString());
        }
    }

    /**
     * Takes the base URL, appends the operation path, substitutes its path variables and adds its
     * request parameters as query parameters.
     */
    protected URI uri(RestApiOperation restApiOperation, String url) {
        return UriComponentsBuilder.fromUriString(url).path(restApiOperation.getUrl()).uriVariables(restApiOperation.getPathVariables()).queryParams(restApiOperation.requestParamsAsMultiValueMap()).build().toUri();
    }

    private HttpHeaders createHeaders(HttpHeaders httpHeaders) {
        HttpHeaders headers = new HttpHeaders();
        // The client machine header falls back to this server's machine name when the caller did
        // not send one, while the AIS type and URL headers are copied as received.
        String clientMachine = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");
        if (Objects.isNull(clientMachine)) {
            clientMachine = ServerUtils.getMachineName();
        }

        headers.add("Accept", "*/*");
        headers.add("X-CGM-AISTYPE", httpHeaders.getFirst("X-CGM-AISTYPE"));
        headers.add("X-CGM-AISURL", httpHeaders.getFirst("X-CGM-AISURL"));
        headers.add("X-CGM-CLIENTMACHINE", clientMachine);
        return headers;
    }

    private RestTemplate createRestTemplateWithAuth() {
        // WinHttpClients adds Windows integrated authentication to the client when the platform
        // supports it.
        CloseableHttpClient httpClient = WinHttpClients.createDefault();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        return new RestTemplate(requestFactory);
    }
}
