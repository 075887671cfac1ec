/*
 * Drives a file exchange between two institutions registered on one running server. Files in the
 * sender's outbox are moved by scheduler cycles that the test runs by hand, and the test then
 * checks where each file ended up on disk and in the database. Both tests share the institutions
 * and scheduler set up once in the @BeforeAll method, so the second test relies on b's
 * registration having already made b's folders.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Mail between two institutions of one server, through the endpoints and the scheduler's cycle.
 * The scheduler bean's timer is replaced; the test runs its own scheduler's cycles.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MailExchangeTest {

    static final Path ROOT = TestRoot.ROOT;

    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    static ClickboxScheduler scheduler;
    static Map<String, Object> a;
    static Map<String, Object> b;

    /**
     * Direct repository access, used to check the rows the cycles leave behind rather than going
     * through the endpoints.
     */
    final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource("", ""));

    /**
     * JUnit injects the TestRestTemplate as a parameter because a static method cannot reach the
     * autowired field.
     */
    @BeforeAll
    static void institutions(@Autowired TestRestTemplate rest) {
        a = TestRoot.register(rest, "100100");
        b = TestRoot.register(rest, "200200");
        scheduler = TestRoot.firstCycle(rest);
    }

    @Test
    void dastaFileFromOutboxReachesReceiversInbox() throws Exception {
        Path file = Files.copy(Paths.get("src/test/resources/dasta/lab_ds3.xml"), TestRoot.dir(a, "outbox").resolve("LAB0001.xml"));
        Path notDasta = Files.write(TestRoot.dir(a, "outbox").resolve("note.txt"), "no report".getBytes());
        // Rewrites two fields of the copied file to the sender's and the receiver's numbers; &&
        // short-circuits, so if the first edit fails the second is skipped and the assertion
        // fails.
        assertThat(DSModifier.modifyDS3(file, "is", "100100") && DSModifier.modifyDS3(file, "pm", "200200")).isTrue();

        // After these three runs the assertions expect the whole route to be done, from a's outbox
        // to b's inbox and database rows.
        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        assertThat(file).doesNotExist();
        // Files.walk searches the whole archive tree, so the copy may lie in any subfolder, but
        // exactly one copy must exist there.
        assertThat(Files.walk(TestRoot.dir(a, "archive")).filter(p -> p.endsWith("LAB0001.xml"))).hasSize(1);
        // The text file is not a DASTA report, so the cycle moves it to the error folder instead
        // of sending it.
        assertThat(Files.walk(TestRoot.dir(a, "error")).filter(p -> p.endsWith("note.txt"))).hasSize(1);
        assertThat(notDasta).doesNotExist();
        assertThat(TestRoot.dir(a, "outbox_checksums")).isEmptyDirectory();
        assertThat(repositoryBase.getOutboxLastTimestamp((String) a.get("email"))).isNotNull();

        assertThat(TestRoot.dir(b, "inbox").resolve("LAB0001.xml")).exists();
        String email = (String) b.get("email");
        // singleElement fails on zero or on several DASTA rows, so exactly one unread-in-AIS DASTA
        // mail must have arrived for b.
        assertThat(repositoryBase.getInboxByReadAis(email, false)).filteredOn(Inbox::isDasta).singleElement().satisfies(inbox -> {
            assertThat(inbox.getSenderCgmnumber()).isEqualTo("100100");
            assertThat(repositoryBase.getAttachmentsERepo(inbox.getReference())).singleElement()
                    .satisfies(attachment -> assertThat(attachment.getName()).isEqualTo("LAB0001.xml"));
            // The patient name must come from the parsed report, which is found through the
            // attachment that belongs to the inbox row.
            assertThat(new JdbcTemplate(ClickboxService.getDataSource("", "")).queryForObject("SELECT d.patient_last_name FROM clickbox.dasta d "
                    + "JOIN clickbox.attachments a ON a.attachment_reference = d.attachment_reference WHERE a.reference = ?", String.class, inbox.getReference()))
                    .isEqualTo("Dvořák");
        });
    }

    @Test
    void emptyChecksumFolderIsFilledInAndMadeByTheCycle() throws Exception {
        Path institutionConfig = Config.getClickboxConfigPath().resolveSibling(b.get("vxinstitutionuid") + ".config");
        Path checksums = TestRoot.dir(b, "outbox_checksums");
        // Files.delete needs the folder to exist and be empty, which b's registration in
        // @BeforeAll and b's role as receiver only provide.
        Files.delete(checksums);
        // Blanks the folder entry in b's own config, so the cycle has neither the folder nor a
        // configured path for it.
        Config.modifyInstitutionConfigProperty(institutionConfig, "dir", "outbox_checksums", "");

        scheduler.run();

        // isEqualTo(checksums) shows that the path the cycle fills back in equals the one
        // registration made, and isDirectory shows the cycle recreated the folder.
        assertThat(TestRoot.dir(b, "outbox_checksums")).isEqualTo(checksums).isDirectory();
    }
}
