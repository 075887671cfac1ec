/*
 * Calls the server's REST endpoints over real HTTP to cover the mail queue, mailboxes,
 * configuration, registration and institution properties. With the PER_CLASS lifecycle, @BeforeAll
 * is an instance method that runs once. It registers institutions a and b, sends one mail from a
 * to b and runs three cycles, and the tests then read the resulting a, b and reference fields.
 * Tests that read boxes or counts therefore expect exactly that delivered mail, and tests that add
 * data either use fresh numbers and UIDs or remove what they queued.
 */
package com.cz.cgm.clickboxserver.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Mail queue, mailboxes, configuration and registration of institutions (ClickboxService) through
 * the endpoints. Two institutions exchange one mail through /mail-send and the scheduler's cycles.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClickboxServiceEndpointsTest {

    static final Path ROOT = TestRoot.ROOT;
    static final String TEXT = Base64.getEncoder().encodeToString("<p>Dobrý den</p>".getBytes(StandardCharsets.UTF_8));

    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    Map<String, Object> a;
    Map<String, Object> b;
    String reference;

    <T> ResponseEntity<T> post(String path, Object body, Class<T> type) {
        // Every call carries TestRoot's headers; a null body sends a POST without content, as
        // queueCount does.
        return rest.postForEntity(path, new HttpEntity<>(body, TestRoot.headers()), type);
    }

    /**
     * Only the UID and key go in, which is all the institution-scoped endpoints get; Map.of throws
     * if either value is null.
     */
    static Map<String, Object> login(Map<String, Object> institution) {
        return Map.of("vxinstitutionuid", institution.get("vxinstitutionuid"), "institutionkey", institution.get("institutionkey"));
    }

    ResponseEntity<Map> send(Map<String, Object> institution, Object sender, String text) {
        // Copied into a HashMap because Map.of gives an immutable map and putAll must add the mail
        // fields; the receiver is always b.
        Map<String, Object> mail = new HashMap<>(login(institution));
        mail.putAll(Map.of("sender", sender, "receiver", b.get("email"), "subject", "Výsledky", "text", text));
        return post("/mail-send", mail, Map.class);
    }

    int queueCount() {
        // The JSON number arrives as an Integer in the Map; a missing "count" would fail on
        // unboxing.
        return (Integer) post("/queue-count", null, Map.class).getBody().get("count");
    }

    @BeforeAll
    void mailBetweenInstitutions() {
        a = TestRoot.register(rest, "300300");
        b = TestRoot.register(rest, "400400");
        ClickboxScheduler scheduler = TestRoot.firstCycle(rest);
        // The reference that the send endpoint returns is what the mailbox and read-flag tests
        // later look up.
        reference = (String) send(a, a.get("email"), TEXT).getBody().get("reference");
        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }
    }

    @Test
    void mailSendQueuesMessageAndRefusesWhatCannotBeSent() {
        // Counts are compared with the value read first, so rows other tests leave in the queue do
        // not matter.
        int queued = queueCount();
        String queuedReference = (String) send(a, a.get("email"), TEXT).getBody().get("reference");
        assertThat(queueCount()).isEqualTo(queued + 1);

        // Each refusal gets its own status: an unknown sender address gives 400, text not in
        // Base64 gives a body with "error", and an unknown institution gives 404.
        assertThat(send(a, "nobody", TEXT).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(send(a, a.get("email"), "Dobrý den").getBody()).containsKey("error");
        assertThat(send(Map.of("vxinstitutionuid", UUID.randomUUID().toString(), "institutionkey", "key"), a.get("email"), TEXT).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // Still one more than before, so none of the three refused sends was queued.
        assertThat(queueCount()).isEqualTo(queued + 1);
        // no cycle sends it here; later test JVMs on this database must not meet it
        RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource("", ""));
        // Matches queue rows by finding the reference inside the stored request bytes; new String
        // uses the platform charset, which suffices for the ASCII reference.
        repositoryBase.getQueueAll().stream().filter(q -> new String(q.getRequest()).contains(queuedReference))
                .forEach(q -> repositoryBase.deleteFromQueue(q.getId()));
    }

    @Test
    void mailIsListedDecryptedInReceiversInboxAndSendersOutbox() {
        // Both boxes must hold exactly the one mail from @BeforeAll, with the HTML decoded back to
        // its plain form.
        for (ResponseEntity<List> box : List.of(post("/inbox-get", login(b), List.class), post("/outbox-get", login(a), List.class))) {
            assertThat((List<Map<String, Object>>) box.getBody()).singleElement().satisfies(mail -> assertThat(mail)
                    .containsEntry("reference", reference).containsEntry("sender", a.get("email")).containsEntry("receiver", b.get("email"))
                    .containsEntry("subject", "Výsledky").containsEntry("text", "<p>Dobrý den</p>"));
        }
    }

    @Test
    void receivedMailIsNewUntilReadInAis() {
        // The mail counts as new until the AIS read flag is set; the update needs only the
        // reference, with no login fields.
        assertThat(post("/inbox-new", login(b), Map.class).getBody()).containsEntry("count", 1).containsEntry("new", true);
        assertThat(post("/mail-update-read-ais", Map.of("reference", reference), Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post("/inbox-new", login(b), Map.class).getBody()).containsEntry("count", 0).containsEntry("new", false);
        // An unknown reference gives 404, not a silent OK.
        assertThat(post("/mail-update-read-ais", Map.of("reference", UUID.randomUUID().toString()), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void configIsExportedAndImportedUnderAnotherUid() {
        String config = (String) post("/config-export", Map.of("id", a.get("vxinstitutionuid")), Map.class).getBody().get("config");
        // The exported text names a's UID; importing it under a new id stores it unchanged, since
        // the export of the new id must equal it exactly, a's UID line included.
        assertThat(config).contains("vxinstitutionuid=" + a.get("vxinstitutionuid"));
        String id = UUID.randomUUID().toString();
        assertThat(post("/config-import", Map.of("id", id, "config", config), Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post("/config-export", Map.of("id", id), Map.class).getBody()).containsEntry("config", config);

        ResponseEntity<Map> unknown = post("/config-export", Map.of("id", UUID.randomUUID().toString()), Map.class);
        // An unknown id gives 400 with a non-empty error message.
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((String) unknown.getBody().get("error")).isNotEmpty();
    }

    @Test
    void directoriesChangeCreatesFoldersAndSetsThem() {
        Map<String, Object> directories = new HashMap<>(Map.of("id", b.get("vxinstitutionuid"),
                "inbox", ROOT.resolve("ais/in").toString(), "error", ROOT.resolve("ais/error").toString()));
        // The response echoes the new paths, and the endpoint creates the folders as well as
        // setting them.
        assertThat(post("/config-directories-change", directories, Map.class).getBody())
                .containsEntry("inbox", ROOT.resolve("ais/in").toString()).containsEntry("error", ROOT.resolve("ais/error").toString());
        assertThat(ROOT.resolve("ais/in")).isDirectory();
        assertThat(ROOT.resolve("ais/error")).isDirectory();
        directories.put("id", UUID.randomUUID().toString());
        assertThat(post("/config-directories-change", directories, Map.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void emailOfParticipantComesFromParticipantsFile() {
        // 300300 is the number a was registered with, so its participant entry yields a's email;
        // an unknown number gives an empty body.
        assertThat(rest.getForObject("/getemail/300300", String.class)).isEqualTo(a.get("email"));
        assertThat(rest.getForObject("/getemail/999999", String.class)).isNull();
    }

    @Test
    void registrationEndsInRowConfigFileAndConfigEntry() {
        // A fresh number, so the new registration does not disturb a or b.
        Map<String, Object> summary = TestRoot.register(rest, "500500");
        String uid = (String) summary.get("vxinstitutionuid");
        assertThat(summary).containsEntry("cgmnumber", "500500").containsKey("registrationMetadata");
        // A registration leaves an entry under its UID in the main config and a "<uid>.config"
        // file next to that config.
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isNotEmpty();
        assertThat(Config.getClickboxConfigPath().resolveSibling(uid + ".config")).exists();
        assertThat(post("/institution-status", Map.of("vxinstitutionuid", uid), Map.class).getBody())
                .containsEntry("email", summary.get("email")).containsEntry("active", true).containsEntry("lifeRegistered", true);
        assertThat(post("/institution-status", Map.of("vxinstitutionuid", UUID.randomUUID().toString()), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void registrationWithoutEmailOrWithoutLifeIsRefused() throws Exception {
        // Without an email, registration gives 400 with an error.
        ResponseEntity<Map> missing = post("/institution-register", Map.of("cgmnumber", "C2"), Map.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(missing.getBody()).containsKey("error");

        // a store that cannot be reached: its root is a file
        String store = System.getProperty("stubs.store");
        // Points the store root below a regular file, so nothing can be created there; the
        // property is set back before asserting, so later calls use the real store again.
        System.setProperty("stubs.store", Files.createFile(ROOT.resolve("unreachable")).resolve("store").toString());
        ResponseEntity<Map> unreachable = post("/institution-register", Map.of("email", "x@mail.example"), Map.class);
        System.setProperty("stubs.store", store);
        assertThat(unreachable.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
    }

    @Test
    void propertiesAreUpdatedAndReadBack() {
        Map<String, Object> properties = new HashMap<>(login(b));
        properties.putAll(Map.of("zarizeni", "Ordinace", "icp", List.of("111", "222")));
        assertThat(post("/institution-properties-update", properties, String.class).getBody()).contains("\"zarizeni\":\"Ordinace\"");
        properties.put("zarizeni", "Poliklinika");
        // A second update with the same fields replaces zarizeni, and the read-back expects the
        // new value.
        assertThat(post("/institution-properties-update", properties, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        assertThat(post("/institution-properties-get", login(b), Map.class).getBody()).containsEntry("zarizeni", "Poliklinika")
                .containsEntry("icp", "[111, 222]").doesNotContainKey("institutionkey");
        // The XML listing of all institutions repeats the icp element once per value.
        assertThat(rest.getForObject("/institution-properties-get-all", String.class))
                .contains("<cgmnumber>400400</cgmnumber>", "<icp>111</icp><icp>222</icp>", "<zarizeni>Poliklinika</zarizeni>");
    }

    @Test
    void cleanInstitutionRemovesConfigEntryAndChecksumFolder() {
        String uid = (String) TestRoot.register(rest, "600600").get("vxinstitutionuid");
        // Registration makes a checksum folder named by the UID under
        // data/clickbox/outbox_checksums.
        Path checksums = ROOT.resolve("data/clickbox/outbox_checksums").resolve(uid);
        assertThat(checksums).isDirectory();

        // null means the clean-up succeeded; it removes only this UID's entry, while a's entry
        // stays.
        assertThat(ClickboxService.cleanInstitution(uid)).isNull();
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isEmpty();
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", (String) a.get("vxinstitutionuid"))).isNotEmpty();
        assertThat(checksums).doesNotExist();
    }
}
