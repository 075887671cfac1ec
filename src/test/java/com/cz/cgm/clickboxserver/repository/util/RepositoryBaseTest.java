package com.cz.cgm.clickboxserver.repository.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs on the database of the test root's AIS entry (clickbox, which .ci/run prepares); every row
 * carries a fresh UUID.
 */
class RepositoryBaseTest {

    static final Path ROOT = TestRoot.ROOT;

    /** The data source of the AIS entry of the host file, as the program gets it. */
    private final DataSource dataSource = ClickboxService.getDataSource("", "");
    private final RepositoryBase repositoryBase = new RepositoryBase(dataSource);
    private final String ref = UUID.randomUUID().toString();
    private final String email = ref + "@example.test";
    private final LocalDateTime date = LocalDateTime.of(2024, 5, 6, 7, 8, 9);

    @Test
    void schemaCheckFindsSchemaAndInstitutionsTable() {
        assertThat(repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists()).isEqualTo(1);
    }

    @Test
    void queueEntryIsStoredListedAndDeleted() {
        Queue queue = new Queue();
        queue.setType("T");
        queue.setRequest(ref.getBytes());
        repositoryBase.addToQueue(queue);

        Queue stored = repositoryBase.getQueueAll().stream()
                .filter(q -> Arrays.equals(q.getRequest(), ref.getBytes())).findFirst().orElseThrow();
        assertThat(stored.getType()).isEqualTo("T");
        repositoryBase.deleteFromQueue(stored.getId());
        assertThat(repositoryBase.getQueueAll()).noneMatch(q -> q.getId() == stored.getId());
    }

    @Test
    void outboxRowMovesFromNewToSendToDelivered() {
        Outbox outbox = new Outbox();
        outbox.setReference(ref);
        outbox.setSender(email);
        outbox.setReceiver("receiver@example.test");
        outbox.setStatus(OutboxStatus.NEW);
        repositoryBase.addToOutbox(outbox);
        SecureMailDto secureMail = new SecureMailDto();
        secureMail.setReference(ref);
        secureMail.setMetaData("meta");
        repositoryBase.updateOutboxMeta(secureMail, date, "key");

        assertThat(repositoryBase.getOutboxAllNew(email)).singleElement()
                .satisfies(o -> assertThat(o.getMetakey()).isEqualTo("key"));
        assertThat(repositoryBase.getOutboxLastTimestampForNewMessages(email)).isEqualTo(date);
        assertThat(repositoryBase.getOutboxReferences()).extracting(Outbox::getReference).contains(ref);

        OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(ref);
        outboxInfo.setStatus(OutboxStatus.SEND);
        outboxInfo.setStatusDate(date.plusMinutes(1));
        repositoryBase.addToOutboxInfo(outboxInfo, true);

        assertThat(repositoryBase.getOutboxAllNew(email)).isEmpty();
        assertThat(repositoryBase.getOutboxLastTimestamp(email)).isEqualTo(date.plusMinutes(1));
        assertThat(repositoryBase.getOutboxByTimestamp(email, date)).singleElement().satisfies(o -> {
            assertThat(o.isDasta()).isTrue();
            assertThat(o.getMetadata()).isEqualTo("meta");
        });

        repositoryBase.updateOutboxStatus(ref, OutboxStatus.DELIVERED, date.plusMinutes(2), true);
        assertThat(repositoryBase.getOutboxByReference(email, ref)).isEmpty();
        assertThat(repositoryBase.getOutboxLastTimestamp(email)).isNull();
    }

    @Test
    void inboxRowCountsAsUnreadUntilRead() {
        Inbox inbox = new Inbox();
        inbox.setReference(ref);
        inbox.setReceiver(email);
        inbox.setDate(date);
        inbox.setDasta(true);
        repositoryBase.addToInbox(inbox);

        assertThat(repositoryBase.countInboxUnread(email)).isEqualTo(1);
        assertThat(repositoryBase.getInboxUnreadMessages(email)).containsExactly(ref);
        repositoryBase.updateInboxReadDates(ref, date.plusMinutes(1));
        assertThat(repositoryBase.countInboxUnread(email)).isZero();
        assertThat(repositoryBase.getInboxUnreadMessages(email)).isEmpty();
        assertThat(repositoryBase.getInboxByReadAis(email, true)).singleElement()
                .satisfies(i -> assertThat(i.isDasta()).isTrue());
    }

    @Test
    void attachmentsAreReadByBothQueries() {
        Attachments attachments = new Attachments();
        attachments.setReference(ref);
        attachments.setAttachmentReference("1");
        attachments.setName(ref + ".xml");
        attachments.setDate(LocalDateTime.now());
        attachments.setERepositoryFileId(ref);
        attachments.setERepositoryRepo("clickbox");
        repositoryBase.addToAttachments(attachments);

        assertThat(repositoryBase.countReferenceFromAttachments(ref, "1")).isEqualTo(1);
        assertThat(repositoryBase.getAttachmentsFromDate(attachments.getDate().minusMinutes(1)))
                .extracting(Attachments::getName).contains(ref + ".xml");
        assertThat(repositoryBase.getAttachmentsERepo(ref)).singleElement().satisfies(a -> {
            assertThat(a.getName()).isEqualTo(ref + ".xml");
            assertThat(a.getERepositoryFileId()).isEqualTo(ref);
            assertThat(a.getERepositoryRepo()).isEqualTo("clickbox");
        });
        repositoryBase.updateAttachmentsErepoSetNull(ref);
        assertThat(repositoryBase.getAttachmentsERepo(ref)).singleElement()
                .satisfies(a -> assertThat(a.getERepositoryFileId()).isNull());
    }

    @Test
    void nullTestFlagIsSettledAsTestAndOtherFlagsStay() {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.update("INSERT INTO clickbox.institutions (vxinstitutionuid) VALUES (?)", ref);
        Institutions production = new Institutions();
        production.setVxinstitutionuid(ref + "-production");
        repositoryBase.addToInstitutions(production);

        repositoryBase.updateInstitutionsNullTest();
        String sql = "SELECT test FROM clickbox.institutions WHERE vxinstitutionuid = ?";
        assertThat(jdbcTemplate.queryForObject(sql, Boolean.class, ref)).isTrue();
        assertThat(jdbcTemplate.queryForObject(sql, Boolean.class, ref + "-production")).isFalse();
    }
}
