package com.cz.cgm.clickboxserver.firebird;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs on the Medicus stand-in database that .ci/run makes (stubs/medicus/medicus.sql); the rows
 * carry a fresh UUID and are deleted afterwards. MedicusExchangeTest runs the MEDINETOUT and
 * MEDINETIN path through the scheduler.
 */
class MedicusConnectorTest {

    private static final String DATABASE = "localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";

    private final MedicusConnector medicusConnector = new MedicusConnector(DATABASE);
    private final String ref = UUID.randomUUID().toString();

    @AfterEach
    void deleteRows() throws SQLException {
        try (Connection connection = medicusConnector.getFBConnection()) {
            update(connection, "DELETE FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID = ?", ref);
        }
    }

    @Test
    void attachmentOfAKeptTypeStaysWhenTaken() throws SQLException {
        try (Connection connection = medicusConnector.getFBConnection()) {
            update(connection, "INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, 'H', ?)", ref, ref.getBytes());
        }
        // the attachment data is cleared except for the kept types (H, L, D, E)
        assertThat(medicusConnector.updateMedinetOutAttachment(ref)).isTrue();
        assertThat(medicusConnector.getMedinetOutAttachment(ref)).isEqualTo(ref.getBytes());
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

    private static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
