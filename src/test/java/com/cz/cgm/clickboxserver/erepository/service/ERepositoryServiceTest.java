package com.cz.cgm.clickboxserver.erepository.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;

import stubs.StandInServer;

/**
 * The /erepo-put, /erepo-add, /erepo-get and /erepo-del jobs, called as the controller calls them,
 * against the eRepository stand-in on its fixed port.
 */
class ERepositoryServiceTest {

    @TempDir
    static Path store;

    static HttpServer standIns;

    final ERepositoryService eRepositoryService = new ERepositoryService();

    final HttpHeaders headers = new HttpHeaders();

    @BeforeAll
    static void startStandIns() throws Exception {
        System.setProperty("stubs.store", store.toString());
        standIns = StandInServer.start(StandInServer.PORT);
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop(0);
    }

    @Test
    void putFileComesBackFromGetWithItsExtension() {
        byte[] content = {'%', 'P', 'D', 'F', 0, (byte) 0xff, 10};
        ResponseEntity<FileIdentifierDto> put = eRepositoryService.putFileToRepository(
                new MockMultipartFile("file", "C:\\docs\\report.pdf", "application/pdf", content), "clickbox", headers);
        assertThat(put.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(put.getBody().getFileId()).isNotBlank();

        ResponseEntity<FileIdentifierDto> get = eRepositoryService.getFileFromRepository(file(put.getBody().getFileId()), headers);
        assertThat(get.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get.getBody().getFileContent()).isEqualTo(content);
        assertThat(get.getBody().getFileExtension()).isEqualTo("pdf");
        assertThat(get.getBody().getFileId()).isEqualTo(put.getBody().getFileId());
    }

    @Test
    void addedFileIsDeletedAndThenMissing(@TempDir Path folder) throws Exception {
        FileIdentifierDto local = new FileIdentifierDto();
        local.setRepository("clickbox");
        local.setFileExtension("txt");
        local.setFilePath(Files.writeString(folder.resolve("note.txt"), "hello"));
        ResponseEntity<FileIdentifierDto> add = eRepositoryService.addFileToRepository(local, headers);
        assertThat(add.getStatusCode()).isEqualTo(HttpStatus.OK);
        String fileId = add.getBody().getFileId();
        assertThat(fileId).isNotBlank();

        ResponseEntity<String> delete = eRepositoryService.deleteFile(file(fileId), headers);
        assertThat(delete.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(delete.getBody()).isEqualTo("{\"result\":\"true\"}");
        assertThatThrownBy(() -> eRepositoryService.getFileFromRepository(file(fileId), headers))
                .isInstanceOf(ClickboxException.class)
                .hasMessage("LoadFileMetadata - soubor s ID " + fileId + " nenalezen v eRepository");
    }

    private static FileIdentifierDto file(String fileId) {
        FileIdentifierDto file = new FileIdentifierDto();
        file.setRepository("clickbox");
        file.setFileId(fileId);
        return file;
    }
}
