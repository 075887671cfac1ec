/*
 * Reads host settings and AIS database entries from a copy of the example servercore config, which
 * is placed in a temp server root. Before each test, the clickbox.serverPath system property is
 * pointed at that root. ServerCoreConfig and ServletLookup locate the file through that property.
 */
package com.cz.cgm.clickboxserver.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The host configuration of the example root, read from a copy.
 */
class ServerCoreConfigTest {

    @TempDir
    Path root;

    @BeforeEach
    void serverRoot() throws Exception {
        // Only the bin/core folder and the one config file are created, which is enough for the
        // host values and the AIS entry.
        Files.createDirectories(root.resolve("bin/core"));
        Files.copy(Paths.get("example/bin/core/cgm.servercore.exe.config"), root.resolve("bin/core/cgm.servercore.exe.config"));
        System.setProperty("clickbox.serverPath", root.toString());
    }

    @Test
    void hostValuesAreReadOrEmpty() {
        // A key present with value "0" comes back as "0"; a key present with no value and a key
        // that does not exist both come back as an empty string, not null or an exception.
        assertThat(ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth")).isEqualTo("0");
        assertThat(ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl")).isEmpty();
        assertThat(ServerCoreConfig.GetCoreConfigVariable("add", "noSuchKey")).isEmpty();
        // Pointing the server path at a folder without the config file still gives an empty string
        // instead of failing.
        System.setProperty("clickbox.serverPath", root.resolve("nothing").toString());
        assertThat(ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth")).isEmpty();
    }

    @Test
    void aisEntryGivesDataSourceThatAnswers() throws Exception {
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        Map<String, String> databases = servletLookup.readDatabases();
        // The example config holds exactly one AIS entry, and its type is CLICKBOX.
        assertThat(databases).hasSize(1);
        AisInfoWrapper aisInfo = new AisInfoWrapper(databases.values().iterator().next());
        assertThat(aisInfo.getAisType()).isEqualTo("CLICKBOX");

        // The data source built from that entry's URL and type must answer a query, so the
        // database it names has to be running.
        DataSource dataSource = servletLookup.getDataSourceFromUrlType(aisInfo.getAisUrl(), aisInfo.getAisType());
        assertThat(new JdbcTemplate(dataSource).queryForObject("SELECT 1", Integer.class)).isEqualTo(1);
        // An unknown URL and type raise SQLException instead of returning a data source.
        assertThatThrownBy(() -> servletLookup.getDataSourceFromUrlType("unknown", "unknown")).isInstanceOf(SQLException.class);
        servletLookup.destroy();
    }
}
