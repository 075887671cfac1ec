package com.cz.cgm.clickboxserver.firebird;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs on the Medicus stand-in database that .ci/run makes (stubs/medicus/medicus.sql); the rows
 * carry a fresh UUID and are deleted afterwards.
 */
class MedicusConnectorTest {

    private static final String DATABASE = "localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";

    private final MedicusConnector medicusConnector = new MedicusConnector(DATABASE);
    private final String ref = UUID.randomUUID().toString();
    private final List<Long> outIds = new ArrayList<>();

    @TempDir
    Path inbox;

    @AfterEach
    void deleteRows() throws SQLException {
        try (Connection connection = medicusConnector.getFBConnection()) {
            for (Long id : outIds) {
                update(connection, "DELETE FROM MEDINETOUT WHERE ID = ?", id);
            }
            update(connection, "DELETE FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID STARTING WITH ?", ref);
            update(connection, "DELETE FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN IN (SELECT ID FROM MEDINETIN WHERE ODESILATEL = ?)", ref);
            update(connection, "DELETE FROM MEDINETIN WHERE ODESILATEL = ?", ref);
        }
    }

    @Test
    void waitingMedinetOutRowsAndAttachmentsAreReadAndTheirStateWrittenBack() throws SQLException {
        long waiting = insertOut(null, "{\"subject\":\"" + ref + "\"}");
        long failing = insertOut(0, "{}");
        long sent = insertOut(11, "{}");
        try (Connection connection = medicusConnector.getFBConnection()) {
            update(connection, "INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, 'P', ?)", ref, ref.getBytes());
            update(connection, "INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, 'H', ?)", ref + "H", ref.getBytes());
        }

        assertThat(medicusConnector.getMedinetOut()).filteredOn(o -> outIds.contains(o.getId()))
                .extracting(MedinetOutDto::getId, MedinetOutDto::getStav, MedinetOutDto::getDatacb)
                .containsExactlyInAnyOrder(
                        tuple(waiting, 0, "{\"subject\":\"" + ref + "\"}"),
                        tuple(failing, 0, "{}"));
        assertThat(medicusConnector.getMedinetOutAttachment(ref)).isEqualTo(ref.getBytes());

        // the attachment data is cleared except for the kept types (H, L, D, E)
        assertThat(medicusConnector.updateMedinetOutAttachment(ref)).isTrue();
        assertThat(medicusConnector.updateMedinetOutAttachment(ref + "H")).isTrue();
        assertThat(medicusConnector.getMedinetOutAttachment(ref)).isNull();
        assertThat(medicusConnector.getMedinetOutAttachment(ref + "H")).isEqualTo(ref.getBytes());

        medicusConnector.updateMedinetOut(List.of(Map.of("id", waiting), Map.of("id", failing, "error", "chyba")));
        assertThat(medicusConnector.getMedinetOut()).noneMatch(o -> outIds.contains(o.getId()));
        try (Connection connection = medicusConnector.getFBConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT ID, STAV, ERR_CB, CASOUT FROM MEDINETOUT WHERE ID IN (" + waiting + ", " + failing + ", " + sent + ") ORDER BY ID")) {
            assertThat(resultSet.next()).isTrue();
            assertThat(resultSet.getInt("STAV")).isEqualTo(11);
            assertThat(resultSet.getString("ERR_CB")).isNull();
            assertThat(resultSet.getTimestamp("CASOUT")).isNotNull();
            assertThat(resultSet.next()).isTrue();
            assertThat(resultSet.getInt("STAV")).isEqualTo(-1);
            assertThat(resultSet.getString("ERR_CB")).isEqualTo("chyba");
            assertThat(resultSet.next()).isTrue();
            assertThat(resultSet.getTimestamp("CASOUT")).isNull();
        }
    }

    @Test
    void receivedMailIsWrittenToMedinetInWithPatientAndAttachments() throws Exception {
        Path report = Files.write(inbox.resolve("zprava.xml"), "<dasta/>".getBytes());
        Path text = Files.write(inbox.resolve("poznamka.txt"), "text".getBytes());
        MedinetInDto medinetInDto = new MedinetInDto();
        medinetInDto.setSender(ref);
        medinetInDto.setReceiver("prijemce@example.test");
        medinetInDto.setCgmnumberSender("111");
        medinetInDto.setCgmnumberReceiver("222");
        medinetInDto.setDatacb("{\"inbox\":[]}");
        medinetInDto.setDate(LocalDateTime.of(2024, 5, 6, 7, 8, 9));

        medicusConnector.setMedinetIn(List.of(medinetInDto), List.of(
                Map.of("filepath", report.toString(), "filetype", "LAB_REPORT", "patient_name", "Novák Jan", "patient_ssn", "7001011234"),
                Map.of("filepath", text.toString(), "filetype", "LAB_REPORT")));

        try (Connection connection = medicusConnector.getFBConnection();
             PreparedStatement in = connection.prepareStatement("SELECT * FROM MEDINETIN WHERE ODESILATEL = ?");
             PreparedStatement attachments = connection.prepareStatement(
                     "SELECT FILE_NAME, FILE_EXT, FILE_TYPE, DATA FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN = ? ORDER BY FILE_NAME")) {
            in.setString(1, ref);
            ResultSet row = in.executeQuery();
            assertThat(row.next()).isTrue();
            assertThat(row.getString("PRIJEMCE")).isEqualTo("prijemce@example.test");
            assertThat(row.getInt("TYP")).isEqualTo(1);
            assertThat(row.getString("DATA_CB")).isEqualTo("{\"inbox\":[]}");
            assertThat(row.getTimestamp("DATUM").toLocalDateTime()).isEqualTo(medinetInDto.getDate());
            assertThat(row.getString("CGMNUMBER_ODESILATEL") + row.getString("CGMNUMBER_PRIJEMCE")).isEqualTo("111222");
            assertThat(row.getString("JMENOPAC")).isEqualTo("Novák Jan");
            assertThat(row.getString("RODCIS")).isEqualTo("7001011234");

            attachments.setInt(1, row.getInt("ID"));
            ResultSet attachment = attachments.executeQuery();
            assertThat(attachment.next()).isTrue();
            assertThat(attachment.getString("FILE_NAME")).isEqualTo("poznamka.txt");
            assertThat(attachment.getString("FILE_EXT")).isEqualTo("txt");
            assertThat(attachment.getBytes("DATA")).isEqualTo("text".getBytes());
            assertThat(attachment.next()).isTrue();
            assertThat(attachment.getString("FILE_NAME")).isEqualTo("zprava.xml");
            assertThat(attachment.getInt("FILE_TYPE")).isEqualTo(1);
            assertThat(attachment.next()).isFalse();
        }
        // stored files are removed from the inbox folder
        assertThat(report).doesNotExist();
        assertThat(text).doesNotExist();
    }

    @Test
    void repositoryPathIsTheDatedEParafaFolderUnderTheAisRoot() throws SQLException {
        try (Connection connection = medicusConnector.getFBConnection()) {
            // the stand-in's A_GETROOT() answers /var/lib/medicus, not the database's folder
            Path path = medicusConnector.getRepositoryPath(connection, DATABASE);
            assertThat(path).isEqualTo(Paths.get("/var/lib/medicus", "eParafa", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)))
                    .isDirectory();
        }
    }

    private long insertOut(Integer stav, String datacb) throws SQLException {
        try (Connection connection = medicusConnector.getFBConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO MEDINETOUT (STAV, DATA_CB) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            statement.setObject(1, stav);
            statement.setString(2, datacb);
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            outIds.add(keys.getLong(1));
            return keys.getLong(1);
        }
    }

    private static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
