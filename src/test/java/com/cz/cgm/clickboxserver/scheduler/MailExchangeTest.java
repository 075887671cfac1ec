package com.cz.cgm.clickboxserver.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Mail between two institutions of one server, through the endpoints and the scheduler's cycle.
 * The scheduler bean's timer is replaced; the test runs its own scheduler's cycles.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MailExchangeTest {

    static final Path ROOT = TestRoot.ROOT;

    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    static ClickboxScheduler scheduler;
    static Map<String, Object> a;
    static Map<String, Object> b;

    final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource("", ""));

    public static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Invoke", "-1");
        return headers;
    }

    public static Map<String, Object> register(TestRestTemplate rest, String cgmNumber) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", cgmNumber + "-" + UUID.randomUUID() + "@clickbox.example");
        form.put("cgmnumber", cgmNumber);
        form.put("zarizeni", "Zařízení " + cgmNumber);
        form.put("pracoviste", "Pracoviště");
        form.put("language", "cs");
        ResponseEntity<Map> summary = rest.postForEntity("/institution-register", new HttpEntity<>(form, headers()), Map.class);
        assertThat(summary.getStatusCode().is2xxSuccessful()).isTrue();
        return summary.getBody();
    }

    static Path dir(Map<String, Object> institution, String box) {
        return Config.getBoxPath(Config.getClickboxConfigPath().resolveSibling(institution.get("vxinstitutionuid") + ".config"), box);
    }

    @BeforeAll
    static void institutions(@Autowired TestRestTemplate rest) {
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "mode", "standalone", "1");
        // inbox and outbox are downloaded every other cycle
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "clickbox", "1");
        a = register(rest, "100100");
        b = register(rest, "200200");
        scheduler = new ClickboxScheduler("1.0.0");
        // the first cycle activates both institutions and gives Clickbox their properties
        scheduler.run();
        assertThat(rest.postForEntity("/participants-refresh", null, String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.getForEntity("/grinder-refresh", String.class).getStatusCode().is2xxSuccessful()).isTrue();
    }

    @Test
    void dastaFileFromOutboxReachesReceiversInbox() throws Exception {
        Path file = Files.copy(Paths.get("src/test/resources/dasta/lab_ds3.xml"), dir(a, "outbox").resolve("LAB0001.xml"));
        Path notDasta = Files.write(dir(a, "outbox").resolve("note.txt"), "no report".getBytes());
        assertThat(DSModifier.modifyDS3(file, "is", "100100") && DSModifier.modifyDS3(file, "pm", "200200")).isTrue();

        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        assertThat(file).doesNotExist();
        assertThat(Files.walk(dir(a, "archive")).filter(p -> p.endsWith("LAB0001.xml"))).hasSize(1);
        assertThat(Files.walk(dir(a, "error")).filter(p -> p.endsWith("note.txt"))).hasSize(1);
        assertThat(notDasta).doesNotExist();
        assertThat(dir(a, "outbox_checksums")).isEmptyDirectory();
        assertThat(repositoryBase.getOutboxLastTimestamp((String) a.get("email"))).isNotNull();

        assertThat(dir(b, "inbox").resolve("LAB0001.xml")).exists();
        String email = (String) b.get("email");
        assertThat(repositoryBase.getInboxByReadAis(email, false)).filteredOn(Inbox::isDasta).singleElement().satisfies(inbox -> {
            assertThat(inbox.getSenderCgmnumber()).isEqualTo("100100");
            assertThat(repositoryBase.getAttachmentsERepo(inbox.getReference())).singleElement()
                    .satisfies(attachment -> assertThat(attachment.getName()).isEqualTo("LAB0001.xml"));
            assertThat(new JdbcTemplate(ClickboxService.getDataSource("", "")).queryForObject("SELECT d.patient_last_name FROM clickbox.dasta d "
                    + "JOIN clickbox.attachments a ON a.attachment_reference = d.attachment_reference WHERE a.reference = ?", String.class, inbox.getReference()))
                    .isEqualTo("Dvořák");
        });
    }

    boolean queued(String reference) {
        return repositoryBase.getQueueAll().stream().anyMatch(queue -> new String(queue.getRequest()).contains(reference));
    }

    @Test
    void queuedMessageIsSentByNextCycles() {
        Map<String, Object> mail = new HashMap<>();
        mail.put("vxinstitutionuid", a.get("vxinstitutionuid"));
        mail.put("institutionkey", a.get("institutionkey"));
        mail.put("sender", a.get("email"));
        mail.put("receiver", b.get("email"));
        mail.put("subject", "Zpráva");
        mail.put("text", Base64.getEncoder().encodeToString("<p>Dobrý den</p>".getBytes(StandardCharsets.UTF_8)));
        ResponseEntity<Map> queued = rest.postForEntity("/mail-send", new HttpEntity<>(mail, headers()), Map.class);
        String reference = (String) queued.getBody().get("reference");
        assertThat(queued(reference)).isTrue();

        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        assertThat(queued(reference)).isFalse();
        assertThat(repositoryBase.getOutboxByReference((String) a.get("email"), reference)).hasSize(1);
        assertThat(repositoryBase.getInboxByReference((String) b.get("email"), reference)).hasSize(1);
    }
}
