/*
 * Drives mail between two MEDICUS institutions through the scheduler, calling run() by hand on a
 * real ClickboxScheduler while the Spring bean is mocked. Before Spring starts, the test root's
 * AIS entry is rewritten to the Firebird database. The setup then registers institutions A and B
 * with fresh cgm numbers and runs cycles until the participant directory is cached. Each test
 * writes a MEDINETOUT row, runs cycles, and checks the queue and the Firebird tables. The
 * MEDINETOUT rows are tracked in tags so cleanup can delete them along with the MEDINETIN rows of
 * both institutions. The tests share the scheduler and institutions, so their cycles also process
 * each other's rows.
 */
package com.cz.cgm.clickboxserver.firebird;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Two institutions of a MEDICUS AIS (the Firebird stand-in database of .ci/run) exchange mail
 * through the scheduler's cycle: MEDINETOUT rows are sent, received mails land in MEDINETIN. The
 * institutions' cgm numbers and e-mails are new on every run; the Firebird rows are deleted after.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MedicusExchangeTest {

    static final String DATABASE = "localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";
    /**
     * A static initializer runs when the class loads, which comes before the Spring context is
     * started, so the application reads the MEDICUS entry from the start.
     */
    static final Path ROOT = medicusRoot();

    /**
     * Mocking the bean stops Spring from running cycles, so only the explicit run() calls below
     * move mail.
     */
    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    static ClickboxScheduler scheduler;
    static Map<String, Object> a;
    static Map<String, Object> b;
    /**
     * Maps each MEDINETOUT id to its attachment FILE_ID, so cleanup can delete both.
     */
    static final Map<Long, String> tags = new HashMap<>();
    static final MedicusConnector medicus = new MedicusConnector(DATABASE);
    /**
     * Reads the application's queue and inbox tables through the MEDICUS data source.
     */
    final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(DATABASE, "MEDICUS"));

    @TempDir
    Path temp;

    /** The test root's AIS entry becomes the MEDICUS AIS, before Spring starts. */
    static Path medicusRoot() {
        try {
            // The replacements match only an empty AisUrl and the CLICKBOX type; if the file
            // differs, it is written back unchanged and the entry keeps its old type.
            Path hostFile = TestRoot.ROOT.resolve("bin/core/cgm.servercore.exe.config");
            Files.write(hostFile, new String(Files.readAllBytes(hostFile), StandardCharsets.UTF_8)
                    .replace("<AisUrl></AisUrl>", "<AisUrl>" + DATABASE + "</AisUrl>")
                    .replace("<AisType>CLICKBOX</AisType>", "<AisType>MEDICUS</AisType>").getBytes(StandardCharsets.UTF_8));
            return TestRoot.ROOT;
        } catch (Exception e) {
            // A static field initializer cannot throw checked exceptions, so any I/O error is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * JSON headers that carry the Firebird URL and the MEDICUS type, so requests address this AIS.
     */
    static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Invoke", "-1");
        headers.set("X-CGM-AISURL", DATABASE);
        headers.set("X-CGM-AISTYPE", "MEDICUS");
        return headers;
    }

    static String cgmNumber() {
        // The remainder by one billion keeps at most nine digits, e.g. 123456789012345 ns gives
        // "789012345".
        return String.valueOf(System.nanoTime() % 1_000_000_000L);
    }

    @BeforeAll
    static void institutions(@Autowired TestRestTemplate rest) {
        // Standalone mode is switched on before the institutions are registered.
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "mode", "standalone", "1");
        // inbox/outbox downloads and the participant directory every other cycle
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "clickbox", "1");
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "grinder", "1");
        // Both institutions are registered with the MEDICUS headers, so they belong to this AIS.
        a = TestRoot.register(rest, cgmNumber(), headers());
        b = TestRoot.register(rest, cgmNumber(), headers());
        scheduler = new ClickboxScheduler("1.0.0");
        // The first cycle runs after registration; the two refresh calls afterwards have the
        // directory and grinder reloaded.
        scheduler.run();
        assertThat(rest.postForEntity("/participants-refresh", new HttpEntity<>(null, headers()), String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.getForEntity("/grinder-refresh", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        // the next grinder cycle caches the participants, among whom MEDINETOUT receivers are looked up by cgm number
        scheduler.run();
        scheduler.run();
    }

    @AfterAll
    static void deleteRows() throws SQLException {
        try (Connection connection = medicus.getFBConnection()) {
            for (Map.Entry<Long, String> out : tags.entrySet()) {
                update(connection, "DELETE FROM MEDINETOUT WHERE ID = ?", out.getKey());
                update(connection, "DELETE FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID = ?", out.getValue());
            }
            for (Map<String, Object> institution : List.of(a, b)) {
                update(connection, "DELETE FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN IN (SELECT ID FROM MEDINETIN WHERE PRIJEMCE = ?)", institution.get("email"));
                update(connection, "DELETE FROM MEDINETIN WHERE PRIJEMCE = ?", institution.get("email"));
            }
        }
    }

    /** A waiting MEDINETOUT row as the Medicus AIS writes it, from A to the cgm number; the attachment's FILE_ID is the tag. */
    long medinetOut(String receiverCgmNumber, String tag, byte[] attachment) throws SQLException {
        // The JSON sender fields come from A's registration; the subject carries the tag so the
        // mail can be found in the queue and in MEDINETIN.
        Map<String, Object> mail = new HashMap<>();
        mail.put("vxinstitutionuid", a.get("vxinstitutionuid"));
        mail.put("institutionkey", a.get("institutionkey"));
        mail.put("sender", a.get("email"));
        mail.put("cgmnumber", receiverCgmNumber);
        mail.put("subject", tag);
        // The text is Base64 of CP1250 bytes, while the receiver's copy is decoded below as UTF-8,
        // so the exchange has to convert between the two encodings.
        mail.put("text", Base64.getEncoder().encodeToString("Dobrý den, posílám výsledky.".getBytes(Charset.forName("CP1250"))));
        try (Connection connection = medicus.getFBConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO MEDINETOUT (DATA_CB) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            // Without an attachment, the JSON has no attachments key and no attachment row is
            // written.
            if (attachment != null) {
                mail.put("attachments", List.of(Map.of("fileid", tag, "filename", "LAB0001.xml")));
                // The attachment row is linked to the mail only through FILE_ID, which equals the
                // tag named in the JSON.
                update(connection, "INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, 'P', ?)", tag, attachment);
            }
            statement.setString(1, new Gson().toJson(mail));
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            // The id is recorded before returning, so cleanup deletes the row even if a later
            // assertion fails.
            tags.put(keys.getLong(1), tag);
            return keys.getLong(1);
        }
    }

    /**
     * Binds one parameter, runs the query and moves onto the first row, failing the test if there
     * is none; the caller reads columns from that row.
     */
    ResultSet row(Connection connection, String sql, Object value) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setObject(1, value);
        ResultSet resultSet = statement.executeQuery();
        assertThat(resultSet.next()).isTrue();
        return resultSet;
    }

    @Test
    void medinetOutRowWithDastaIsSentAndLandsInReceiversMedinetIn() throws Exception {
        Path report = Files.copy(Paths.get("src/test/resources/dasta/lab_ds3.xml"), temp.resolve("LAB0001.xml"));
        // The report's sender and receiver are rewritten to A's and B's cgm numbers, so the DASTA
        // content matches the mail's addressing.
        assertThat(DSModifier.modifyDS3(report, "is", (String) a.get("cgmnumber")) && DSModifier.modifyDS3(report, "pm", (String) b.get("cgmnumber"))).isTrue();
        String subject = UUID.randomUUID().toString();
        long id = medinetOut((String) b.get("cgmnumber"), subject, Files.readAllBytes(report));

        // One cycle must pick up the MEDINETOUT row and put a request containing the subject into
        // the queue.
        scheduler.run();
        assertThat(repositoryBase.getQueueAll()).anyMatch(queue -> new String(queue.getRequest(), StandardCharsets.UTF_8).contains(subject));
        try (Connection connection = medicus.getFBConnection()) {
            ResultSet out = row(connection, "SELECT STAV, ERR_CB FROM MEDINETOUT WHERE ID = ?", id);
            // After queueing, the row must hold status 11 with no error text.
            assertThat(out.getInt("STAV")).isEqualTo(11);
            assertThat(out.getString("ERR_CB")).isNull();
            // the attachment's data is cleared once the mail is queued
            assertThat(medicus.getMedinetOutAttachment(subject)).isNull();
        }

        // Three more cycles deliver the mail and load it into B's inbox and MEDINETIN.
        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        // Once delivered, the request has left the queue and B has exactly one inbox entry not yet
        // read by the AIS, marked as DASTA.
        assertThat(repositoryBase.getQueueAll()).noneMatch(queue -> new String(queue.getRequest(), StandardCharsets.UTF_8).contains(subject));
        assertThat(repositoryBase.getInboxByReadAis((String) b.get("email"), false)).singleElement()
                .satisfies(inbox -> assertThat(inbox.isDasta()).isTrue());
        try (Connection connection = medicus.getFBConnection()) {
            ResultSet in = row(connection, "SELECT * FROM MEDINETIN WHERE PRIJEMCE = ?", b.get("email"));
            assertThat(in.getString("ODESILATEL")).isEqualTo(a.get("email"));
            assertThat(in.getString("CGMNUMBER_ODESILATEL")).isEqualTo(a.get("cgmnumber"));
            assertThat(in.getString("CGMNUMBER_PRIJEMCE")).isEqualTo(b.get("cgmnumber"));
            // The patient name and birth number in MEDINETIN come from the DASTA report, with the
            // surname first.
            assertThat(in.getString("JMENOPAC")).isEqualTo("Dvořák Jiří");
            assertThat(in.getString("RODCIS")).isEqualTo("8001020005");
            assertThat(in.getString("DATA_CB")).contains(subject);
            // DATA_CB holds JSON whose "inbox" list carries the received mail; its Base64 text
            // must decode as UTF-8 to the original Czech sentence.
            Map<String, Object> received = (Map<String, Object>) ((List<?>) new Gson().fromJson(in.getString("DATA_CB"), Map.class).get("inbox")).get(0);
            assertThat(new String(Base64.getDecoder().decode((String) received.get("text")), StandardCharsets.UTF_8)).contains("Dobrý den, posílám výsledky.");

            ResultSet attachment = row(connection, "SELECT * FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN = ?", in.getInt("ID"));
            assertThat(attachment.getString("FILE_NAME")).isEqualTo("LAB0001.xml");
            // DaSta3LabResult: a result
            assertThat(attachment.getInt("FILE_TYPE")).isEqualTo(3);
            // The stored attachment must be the rewritten report byte for byte, and it must be the
            // only attachment of that mail.
            assertThat(attachment.getBytes("DATA")).isEqualTo(Files.readAllBytes(report));
            assertThat(attachment.next()).isFalse();
        }
    }

    @Test
    void medinetOutRowForUnknownReceiverGetsTheErrorBack() throws Exception {
        // A freshly generated number is not registered, so no receiver can be found for it.
        String unknown = cgmNumber();
        String tag = UUID.randomUUID().toString();
        // The tag's own bytes serve as the attachment, so the later check can compare against
        // them.
        long id = medinetOut(unknown, tag, tag.getBytes());

        scheduler.run();
        // the attachment stays in the Medicus DB, and its temporary file is gone
        assertThat(medicus.getMedinetOutAttachment(tag)).isEqualTo(tag.getBytes());
        try (Stream<Path> outbox = Files.list(ROOT.resolve("data/clickbox/outbox"))) {
            assertThat(outbox).noneMatch(file -> file.getFileName().toString().startsWith("clickbox"));
        }

        try (Connection connection = medicus.getFBConnection()) {
            ResultSet out = row(connection, "SELECT STAV, ERR_CB, CASOUT FROM MEDINETOUT WHERE ID = ?", id);
            // The row is marked -1, its error text names the unknown number, and its send time is
            // filled in.
            assertThat(out.getInt("STAV")).isEqualTo(-1);
            assertThat(out.getString("ERR_CB")).contains(unknown);
            assertThat(out.getTimestamp("CASOUT")).isNotNull();
        }
    }

    /**
     * Binds each value in order to the 1-based JDBC parameters and runs the statement, closing it
     * afterwards.
     */
    static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
