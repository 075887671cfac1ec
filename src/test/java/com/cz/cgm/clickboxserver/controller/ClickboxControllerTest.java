/*
 * Runs the whole application on a random port and calls its quick endpoints over HTTP. The
 * scheduler bean is mocked, so the only cycle is the one the setup runs after registering
 * institution 400400. Every test reads the shared registration response from the setup, so that
 * setup must finish first. Most calls go through TestRestTemplate. Endpoints that read a request
 * body on GET go through the JDK HttpClient instead.
 */
package com.cz.cgm.clickboxserver.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The endpoints that answer at once: health checks, the queue, the participant directory and the
 * developer endpoints. One institution is registered and, after a scheduler cycle, listed in the
 * participant directory.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClickboxControllerTest {

    static final Path ROOT = TestRoot.ROOT;

    /**
     * Replacing the scheduler with a Mockito mock means its methods do nothing, so no cycle runs
     * unless a test or TestRoot.firstCycle starts one.
     */
    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    @LocalServerPort
    int port;

    /**
     * The registration response, shared by all tests; its "email" entry is what the directory and
     * participant lookups are expected to return.
     */
    static Map<String, Object> institution;

    @BeforeAll
    static void directory(@Autowired TestRestTemplate rest) {
        Map<String, Object> form = new HashMap<>();
        // A fresh UUID in the address makes each run register a new e-mail, while the cgm number
        // stays 400400 so the lookups below can use it.
        form.put("email", "400400-" + UUID.randomUUID() + "@clickbox.example");
        form.put("cgmnumber", "400400");
        institution = rest.postForObject("/institution-register", new HttpEntity<>(form, TestRoot.headers()), Map.class);
        // Runs one scheduler cycle, after which the new institution is expected to appear in the
        // participant directory.
        TestRoot.firstCycle(rest);
    }

    /** GET with a request body, as getdasta, getdasta2 and parser take it. */
    HttpResponse<String> getWithBody(String path, String body) throws Exception {
        // The relative paths used with rest get the context path automatically, so here the
        // /clickbox prefix and the random port are written out by hand; method("GET", ...)
        // attaches the body to a GET.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/clickbox" + path))
                .method("GET", HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void moduleAliveChecksEachService() {
        Map<String, Object> alive = rest.postForObject("/module-alive", new HttpEntity<>(TestRoot.headers()), Map.class);
        // Each service flag must be true, and the reported config path must be the one Config
        // resolves in the test JVM.
        assertThat(alive).containsEntry("life", true).containsEntry("clickbox", true).containsEntry("nevilcc", true)
                .containsEntry("profile", "dev").containsEntry("config", Config.getClickboxConfigPath().toString());
    }

    @Test
    void aliveAndCentralEndpointsAnswerOk() {
        assertThat(rest.exchange("/life-clickbox-alive", HttpMethod.GET, new HttpEntity<>(TestRoot.headers()), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.postForEntity("/central-alive", new HttpEntity<>(TestRoot.headers()), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/central-reset-sessions", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void queueCountIsTheQueueLength() {
        // The expected count is read straight from the queue table, so the two values match only
        // while nothing is queued or sent between the two reads.
        assertThat(rest.postForObject("/queue-count", new HttpEntity<>(TestRoot.headers()), Map.class))
                .containsEntry("count", new RepositoryBase(ClickboxService.getDataSource("", "")).countQueue());
    }

    @Test
    void directoryFileAndVersion() {
        // The participants file is only complete after the cycle run in the setup; it must hold
        // the registered number as an XML element and the registered e-mail.
        assertThat(rest.postForObject("/participants-file", null, String.class)).contains("<cgmnumber>400400</cgmnumber>", (String) institution.get("email"));
        // The version the endpoint reports must equal the "version" value in the participants
        // section of the clickbox config.
        assertThat(rest.postForObject("/participants-version", null, Map.class))
                .containsEntry("version", Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants"));
    }

    @Test
    void participantIsFoundByCgmNumber() {
        assertThat(rest.getForObject("/participant/400400", String.class)).contains((String) institution.get("email"));
        assertThat(rest.getForObject("/getparticipant?cgmNumber=400400", String.class)).contains((String) institution.get("email"));
        // An unknown cgm number answers with an empty body, which TestRestTemplate hands back as
        // null.
        assertThat(rest.getForObject("/getparticipant?cgmNumber=999999", String.class)).isNull();
    }

    @Test
    void dastaFileIsRenderedToHtml() throws Exception {
        // The sample is copied into the registered institution's archive folder, because the
        // endpoints read only files below the institutions folder of the server root.
        String file = Files.copy(Paths.get("src/test/resources/dasta/lab_ds3.xml"), TestRoot.dir(institution, "archive").resolve("lab_ds3.xml")).toString();
        // The patient surname and an address line ending in a <br tag must appear, and no field
        // may be rendered as the text "null".
        assertThat(getWithBody("/getdasta", file).body()).contains("Dvořák", "Nádražní 1<br").doesNotContain("null");
        // The second renderer writes Czech letters as HTML entities, so the expected heading is
        // matched in entity form.
        assertThat(getWithBody("/getdasta2", file).body()).contains("Laboratorn&iacute; v&yacute;sledky");
        // a file outside the institutions folder of the server root is not read
        String outside = Paths.get("src/test/resources/dasta/lab_ds3.xml").toAbsolutePath().toString();
        assertThat(getWithBody("/getdasta", outside).statusCode()).isEqualTo(HttpStatus.FORBIDDEN.value());
        assertThat(getWithBody("/getdasta2", outside).statusCode()).isEqualTo(HttpStatus.FORBIDDEN.value());
    }

    @Test
    void parserAndModifierFindNoFile() throws Exception {
        // both read C:\Temp\RLL00001.xml
        assertThat(getWithBody("/parser", "-").body()).isEqualTo("{\"body\":\"<p>Ahoj, posílám výsledky v Dastě</p>\"}");
        // With no file to modify, the endpoint still answers 200 but with an empty body.
        ResponseEntity<String> modifier = rest.getForEntity("/modifier", String.class);
        assertThat(modifier.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(modifier.getBody()).isNull();
    }

    @Test
    void zdtGivesTheInstantInBerlin() {
        // In January Berlin is one hour ahead of UTC, so 10:00Z is expected as local 11:00; only
        // the presence of the zoned forms "zt" and "ztl" is checked.
        assertThat(rest.getForObject("/zdt/2024-01-15T10:00:00Z", Map.class)).containsEntry("zi", "2024-01-15T11:00").containsKeys("zt", "ztl");
    }

    @Test
    void generexGivesRandomAddress() {
        // The nick must be three consonant–vowel pairs, for example "bakomu", followed by the
        // fixed mail domain.
        assertThat((String) rest.getForObject("/generex", Map.class).get("nick")).matches("([bcdfghjklmnpqrstvwxz][aeiouy]){3}@mail\\.example");
    }

    @Test
    void testmapConvertsMap() {
        // The converted map has exactly six entries, and its values come back as strings: the flag
        // is "true", not a boolean.
        assertThat(rest.getForObject("/testmap", Map.class)).containsEntry("cgmnumber", "123456").containsEntry("test", "true").hasSize(6);
    }

    @Test
    void mergeGroupsCgmNumberByIcp() {
        // Each number in the val list becomes a key mapped to the same list, so [111, 222] gives
        // two keys, each mapped to ["abcd"].
        assertThat(rest.postForObject("/merge?val=[111, 222]", new HttpEntity<>(Collections.emptyMap(), TestRoot.headers()), Map.class))
                .isEqualTo(Map.of("111", List.of("abcd"), "222", List.of("abcd")));
    }
}
