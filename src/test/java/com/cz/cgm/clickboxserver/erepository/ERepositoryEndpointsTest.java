/*
 * Calls the eRepository endpoints of the running application for repository "clickbox". One test
 * stores a file by multipart PUT and reads it back with erepo-get. The other adds a local file by
 * path, deletes it, and checks that a later get fails. Files are identified only by the fileId the
 * server returns.
 */
package com.cz.cgm.clickboxserver.erepository;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The eRepository endpoints against the eRepository stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ERepositoryEndpointsTest {

    static final Path ROOT = TestRoot.ROOT;

    /**
     * The mocked scheduler keeps background cycles out of these calls.
     */
    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    <T> ResponseEntity<T> post(String path, FileIdentifierDto file, Class<T> type) {
        // Posts the identifier as the JSON body with the shared test headers.
        return rest.postForEntity(path, new HttpEntity<>(file, TestRoot.headers()), type);
    }

    /**
     * An identifier of the "clickbox" repository; the id may be null when the server is to assign
     * one.
     */
    static FileIdentifierDto file(String fileId) {
        FileIdentifierDto file = new FileIdentifierDto();
        file.setRepository("clickbox");
        file.setFileId(fileId);
        return file;
    }

    @Test
    void putFileComesBackFromGetWithItsExtension() throws Exception {
        // Content with a zero byte and 0xff must come back byte for byte, so the file is handled
        // as binary, not text.
        byte[] content = {'%', 'P', 'D', 'F', 0, (byte) 0xff, 10};
        // A random name keeps the matching file in the system temp folder from clashing with other
        // runs.
        String name = "report-" + UUID.randomUUID() + ".pdf";
        // a file of the same name in the temp folder is left as it is
        Path other = Files.writeString(Paths.get(System.getProperty("java.io.tmpdir"), name), "other");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A multipart part is sent as a file only when its resource has a filename; this one
        // carries a Windows folder in front of the name.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "C:\\docs\\" + name;
            }
        });
        ResponseEntity<FileIdentifierDto> put = rest.exchange("/erepo-put/clickbox", HttpMethod.PUT, new HttpEntity<>(form), FileIdentifierDto.class);
        assertThat(put.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The earlier file of the same name must keep its content after the upload.
        assertThat(other).hasContent("other");
        Files.delete(other);

        // The file is fetched by id alone; content, extension and id must all match what was
        // stored.
        FileIdentifierDto got = post("/erepo-get", file(put.getBody().getFileId()), FileIdentifierDto.class).getBody();
        assertThat(got.getFileContent()).isEqualTo(content);
        assertThat(got.getFileExtension()).isEqualTo("pdf");
        assertThat(got.getFileId()).isEqualTo(put.getBody().getFileId());
    }

    @Test
    void addedFileIsDeletedAndThenMissing(@TempDir Path folder) throws Exception {
        // Without an id, the server is given a local path and an extension and stores that file.
        FileIdentifierDto local = file(null);
        local.setFileExtension("txt");
        local.setFilePath(Files.writeString(folder.resolve("note.txt"), "hello"));
        String fileId = post("/erepo-add", local, FileIdentifierDto.class).getBody().getFileId();
        assertThat(fileId).isNotBlank();

        // A successful delete answers with the string "true" inside a JSON object.
        assertThat(post("/erepo-del", file(fileId), String.class).getBody()).isEqualTo("{\"result\":\"true\"}");
        // the missing file's ClickboxException is left to Spring's error handling
        assertThat(post("/erepo-get", file(fileId), String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
