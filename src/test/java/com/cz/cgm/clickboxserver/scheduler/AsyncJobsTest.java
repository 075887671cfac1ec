/*
 * Tests the async endpoints under a mocked ClickboxScheduler: each request is stored, a cycle is
 * run by hand, and the GET twin with the returned uid gives the result. Setup turns on
 * response-time logging for the life, clickbox and ncc servers, registers institutions with cgm
 * numbers 100100 and 200200 as a and b, and runs the first cycle. The module-alive and logger test
 * reads what that first cycle wrote. The outgoing-folder test maps forwarding folders in
 * institution a's config and then checks after three cycles where each file ended up.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The async endpoints, answered through their GET twins after a scheduler cycle, and what the
 * cycles write besides: module-alive, the response time logs and, in standalone mode, the files of
 * an institution's [outgoing] folders.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AsyncJobsTest {

    /**
     * Test server root; the files the cycles write are looked up under its data/clickbox folder.
     */
    static final Path ROOT = TestRoot.ROOT;

    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    static ClickboxScheduler scheduler;
    static Map<String, Object> a;
    static Map<String, Object> b;

    @BeforeAll
    static void institutions(@Autowired TestRestTemplate rest) {
        Path config = Config.getClickboxConfigPath();
        for (String server : new String[]{"life", "clickbox", "ncc"}) {
            // Logging is switched on before the first cycle, so that cycle writes the first line
            // of each day's CSV file.
            Config.modifyInstitutionConfigProperty(config, "logger", server, "1");
        }
        // a sends and b receives in outgoingFolderIsSentToItsReceiver; 200200 is b's cgm number.
        a = TestRoot.register(rest, "100100");
        b = TestRoot.register(rest, "200200");
        scheduler = TestRoot.firstCycle(rest);
    }

    /** Stores the request, runs a cycle and answers through the GET twin; the answer is given once. */
    String answered(String path, Object request, String stored) {
        // The expected stored status differs per endpoint, for example 201 for registration, 301
        // for properties update and 401 for participants refresh.
        Map<String, Object> queued = rest.postForObject(path, new HttpEntity<>(request, TestRoot.headers()), Map.class);
        assertThat(queued).containsEntry("status", stored);
        String uid = (String) queued.get("uid");
        // Before any cycle, the GET twin repeats the stored answer exactly.
        assertThat(rest.getForObject(path + "?uid=" + uid, Map.class)).isEqualTo(queued);
        scheduler.run();
        ResponseEntity<String> answer = rest.getForEntity(path + "?uid=" + uid, String.class);
        // After one cycle the first GET answers 201 Created with the result, and the next one
        // shows status 0 instead of that result.
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(rest.getForObject(path + "?uid=" + uid, Map.class)).containsEntry("status", "0");
        return answer.getBody();
    }

    @Test
    void registrationIsAnsweredAfterCycle() {
        Map<String, Object> form = new HashMap<>();
        form.put("email", "300300-" + UUID.randomUUID() + "@clickbox.example");
        form.put("cgmnumber", "300300");
        form.put("language", "cs");

        String answer = answered("/institution-register-async", form, "201");

        assertThat(answer).contains("\"cgmnumber\":\"300300\"", "\"test\":true");
        // The regex replaces the whole body with the captured vxinstitutionuid value; if the key
        // were missing, the body would come back unchanged.
        String uid = answer.replaceAll(".*\"vxinstitutionuid\":\"([^\"]+)\".*", "$1");
        assertThat(new RepositoryBase(ClickboxService.getDataSource("", "")).getInstitutionByUID(uid)).singleElement()
                .satisfies(institution -> assertThat(institution.getEmail()).isEqualTo(form.get("email")));
        // Registration also wrote a [config] entry for the new uid in the Clickbox config.
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isNotEmpty();
    }

    @Test
    void propertiesUpdateIsAnsweredAfterCycle() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("vxinstitutionuid", a.get("vxinstitutionuid"));
        properties.put("institutionkey", a.get("institutionkey"));
        properties.put("pracoviste", "Laboratoř");

        assertThat(answered("/institution-properties-update-async", properties, "301")).contains("\"pracoviste\":\"Laboratoř\"");

        // With pracoviste removed, the get request carries only uid and key, so the value must
        // come from what the update stored.
        properties.remove("pracoviste");
        assertThat(rest.postForObject("/institution-properties-get", new HttpEntity<>(properties, TestRoot.headers()), Map.class))
                .containsEntry("pracoviste", "Laboratoř");
    }

    @Test
    void participantsRefreshIsAnsweredAfterCycle() throws Exception {
        // A null body, since the refresh needs no request data.
        String answer = answered("/participants-refresh-async", null, "401");

        assertThat(answer).contains("\"catalogType\":\"participants\"");
        // The localVersion in the async answer must equal the version that /grinder-refresh now
        // reports.
        String version = answer.replaceAll(".*\"localVersion\":\"([^\"]+)\".*", "$1");
        assertThat(rest.getForObject("/grinder-refresh", Map.class)).containsEntry("version", version);
        // The written directory includes institution a's e-mail.
        assertThat(ROOT.resolve("data/clickbox/participants.xml")).content().contains((String) a.get("email"));
    }

    @Test
    void firstCycleWroteModuleAliveAndResponseTimeLogs() throws Exception {
        HttpHeaders production = new HttpHeaders();
        // With Invoke 1 the answer carries profile prod; with the headers from TestRoot.headers()
        // the same endpoint answers 404.
        production.set("Invoke", "1");
        Map<String, Object> alive = rest.exchange("/module-alive-async", HttpMethod.GET, new HttpEntity<>(production), Map.class).getBody();
        assertThat(alive).containsEntry("life", true).containsEntry("clickbox", true).containsEntry("nevilcc", true)
                .containsEntry("profile", "prod").containsEntry("version", "1.0.0");
        // [mode] enableTest is off: no check of the test server, so nothing to answer
        assertThat(rest.exchange("/module-alive-async", HttpMethod.GET, new HttpEntity<>(TestRoot.headers()), String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);

        // BASIC_ISO_DATE writes the day as eight digits with no separators, which forms the prefix
        // of each log file name.
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        for (String server : new String[]{"life", "clickbox", "ncc"}) {
            // The first line must be a timestamp of two, two and four digits separated by slashes,
            // then a time, a semicolon and a whole number.
            assertThat(Files.readAllLines(ROOT.resolve("data/clickbox/logger").resolve(day + "." + server + ".csv")))
                    .first().asString().matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2};\\d+");
        }
    }

    @Test
    void outgoingFolderIsSentToItsReceiver() throws Exception {
        // Forwarding folder named after receiver 200200, which is b's cgm number.
        Path forward = Files.createDirectories(ROOT.resolve("forward/200200"));
        Path institutionConfig = Config.getClickboxConfigPath().resolveSibling(a.get("vxinstitutionuid") + ".config");
        // In institution a's own config, [outgoing] maps receiver 200200 to this folder.
        Config.modifyInstitutionConfigProperty(institutionConfig, "outgoing", "200200", forward.toString());
        Path file = Files.writeString(forward.resolve("zprava.txt"), "Dobrý den");
        // a receiver that is only in MedicalNet cannot be reached
        Path medicalNet = Files.createDirectories(ROOT.resolve("forward/MNET01"));
        Config.modifyInstitutionConfigProperty(institutionConfig, "outgoing", "MNET01", medicalNet.toString());
        Path unsent = Files.writeString(medicalNet.resolve("mnet.txt"), "Dobrý den");
        // The MNET01 folder's receiver is added to the directory as a MedicalNet participant.
        TestRoot.addMedicalNetParticipant("MNET01");

        // The test relies on three cycles being enough to pick up, send and deliver the files.
        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        assertThat(file).doesNotExist();
        // The sent file is moved into a's archive, somewhere below it, so the archive is walked.
        assertThat(Files.walk(TestRoot.dir(a, "archive")).filter(p -> p.endsWith("zprava.txt"))).hasSize(1);
        // b receives the file in its inbox with the same content.
        assertThat(TestRoot.dir(b, "inbox").resolve("zprava.txt")).hasContent("Dobrý den");
        assertThat(unsent).doesNotExist();
        // The file for the MedicalNet-only receiver ends up in a's error folder.
        assertThat(Files.walk(TestRoot.dir(a, "error")).filter(p -> p.endsWith("mnet.txt"))).hasSize(1);
        // No checksum entry remains in a's outbox_checksums.
        assertThat(TestRoot.dir(a, "outbox_checksums")).isEmptyDirectory();
    }
}
