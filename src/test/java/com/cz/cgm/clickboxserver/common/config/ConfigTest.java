/*
 * Exercises Config's INI-style reading and writing, and ModuleConfiguration's default setup, each
 * inside a fresh temporary server root. A missing file, section or key reads as empty. Values are
 * trimmed and split only at the first equals sign, and comment lines are ignored. Writing a key
 * creates its section when the section is absent. Registering an institution twice keeps one entry
 * in clickbox.config and keeps the values already set in its own file.
 */
package com.cz.cgm.clickboxserver.common.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path root;

    @BeforeEach
    void serverRoot() {
        // Config resolves clickbox.config and default box paths from this property, so it is set
        // before any test touches Config.
        System.setProperty("clickbox.serverPath", root.toString());
    }

    @Test
    void missingFileSectionOrKeyReadsEmpty() throws Exception {
        Path file = root.resolve("some.config");
        assertThat(Config.getConfigVariable(file, "dir", "inbox")).isEmpty();
        assertThat(Config.getConfigVariablesByName(file, "outgoing")).isEmpty();
        // The value has a trailing space and an inner '='. The expected C:\data\in=box shows
        // trimming and a split at the first '=' only.
        Files.write(file, Arrays.asList("[dir]", "inbox = C:\\data\\in=box ", "# x=y"));
        assertThat(Config.getConfigVariable(file, "dir", "inbox")).isEqualTo("C:\\data\\in=box");
        assertThat(Config.getConfigVariable(file, "dir", "outbox")).isEmpty();
        assertThat(Config.getConfigVariablesByName(file, "fix")).isEmpty();
    }

    @Test
    void propertySetWhereSectionDidNotExist() throws Exception {
        Path file = root.resolve("uid.config");
        Files.write(file, Arrays.asList("[institution]", "email=a@b.cz"));
        // The file has no fix section, so the write has to append one before the key.
        Config.modifyInstitutionConfigProperty(file, "fix", "inbox", "1");
        Config.modifyInstitutionConfigProperty(file, "institution", "email", "c@d.cz");
        assertThat(Config.getConfigVariable(file, "fix", "inbox")).isEqualTo("1");
        assertThat(Config.getConfigVariablesByName(file, "institution")).containsExactly(entry("email", "c@d.cz"));
    }

    @Test
    void createConfigWritesFileTheSchedulerAccepts() throws Exception {
        new ModuleConfiguration().createConfig();
        Path clickboxConfig = Config.getClickboxConfigPath();
        assertThat(Files.readAllLines(clickboxConfig)).anyMatch(line -> line.contains("configuration"));
        assertThat(Config.getConfigVariable(clickboxConfig, "timer", "clickbox")).isEqualTo("5");
        assertThat(Config.getConfigVariable(clickboxConfig, "timer", "grinder")).isEqualTo("60");
        assertThat(root.resolve("data/clickbox/outbox_checksums")).isDirectory();
    }

    @Test
    void institutionConfigIsListedOnceAndKeepsItsValues() throws Exception {
        new ModuleConfiguration().createConfig();
        Config.createInstitutionDefaultConfigFile(null, "123", "uid1", "key1", "a@b.cz", "cs", "true");
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath().resolveSibling("uid1.config"), "dir", "inbox", root.resolve("in").toString());
        // The second creation with the same uid must not reset the inbox set just before; the
        // getBoxPath check below proves it kept its value.
        Config.createInstitutionDefaultConfigFile(null, "123", "uid1", "key1", "a@b.cz", "cs", "true");
        Config.addInstitutionToClickboxConfigFile("uid1");

        // The config section maps the uid to a path, which is resolved here against the server
        // root.
        Path institutionConfig = root.resolve(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "uid1"));
        assertThat(Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config")).containsOnlyKeys("uid1");
        // Exactly one uid1= line appears, even though the institution was created twice and then
        // added once more.
        assertThat(Files.readAllLines(Config.getClickboxConfigPath()).stream().filter(l -> l.startsWith("uid1="))).hasSize(1);
        assertThat(Config.getConfigVariable(institutionConfig, "institution", "institutionkey")).isEqualTo("key1");
        assertThat(Config.getConfigVariablesByName(institutionConfig, "institution")).doesNotContainKey("sapid");
        assertThat(Config.getBoxPath(institutionConfig, "inbox")).isEqualTo(root.resolve("in"));
        // No outbox was set, yet getBoxPath still returns an existing directory.
        assertThat(Config.getBoxPath(institutionConfig, "outbox")).isDirectory();
    }
}
