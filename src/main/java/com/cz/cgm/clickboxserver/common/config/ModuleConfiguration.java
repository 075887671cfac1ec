/*
 * Creates the runtime folders under <server root>/data/clickbox and writes the default
 * clickbox.config that Config later reads and extends.
 */
package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Writes the default clickbox.config and the runtime folders of the server root.
 */
public class ModuleConfiguration {

    /**
     * The [dir] and [file] paths are relative to the server root. [config] starts empty and gets
     * one uid=path line per institution from Config.addInstitutionToClickboxConfigFile.
     */
    private static final String[] DEFAULT_CONFIG = {
            "# clickbox configuration",
            "[mode]", "standalone=0", "noGrinder=0", "noNcc=0", "enableTest=0",
            "[timer]", "clickbox=5", "ncc=15", "grinder=60",
            "[logger]", "life=0", "clickbox=0", "ncc=0",
            "[dir]", "dtd=data/clickbox/dasta/dtd", "xsd=data/clickbox/dasta/xsd",
            "mnetarchiv=data/clickbox/mnetarchiv", "mnetout=data/clickbox/mnetout",
            "[file]", "participants=data/clickbox/participants.xml",
            "[version]", "participants=",
            "[config]"
    };

    public Path createConfig() throws IOException {
        for (String dir : new String[]{"async", "logger", "outbox", "outbox_checksums"}) {
            Files.createDirectories(Paths.get(Config.getServerPath(), "data", "clickbox", dir));
        }
        Path clickboxConfig = Config.getClickboxConfigPath();
        Files.createDirectories(clickboxConfig.getParent());
        // Files.write without options truncates an existing file, so a second call drops every
        // listed institution and changed setting. The path of the written file is returned.
        return Files.write(clickboxConfig, Arrays.asList(DEFAULT_CONFIG), StandardCharsets.UTF_8);
    }
}
