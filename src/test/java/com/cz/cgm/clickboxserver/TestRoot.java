package com.cz.cgm.clickboxserver;

import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

import stubs.StandInServer;

/**
 * The server root of one test JVM, made before the application starts: the example root's host
 * file and DASTA schemas, a default clickbox.config, a stand-in store of its own and the stand-in
 * process on 127.0.0.1:12377.
 */
public final class TestRoot {

    public static final Path ROOT = create();

    private static Path create() {
        try {
            Files.createDirectories(Paths.get("target"));
            Path root = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "root");
            System.setProperty("clickbox.serverPath", root.toString());
            System.setProperty("stubs.store", root.resolve("store").toString());
            FileUtils.copyDirectory(Paths.get("example/bin").toFile(), root.resolve("bin").toFile());
            FileUtils.copyDirectory(Paths.get("example/data/clickbox/dasta").toFile(), root.resolve("data/clickbox/dasta").toFile());
            // -Dtest.database=<name> runs on another database of the same server
            Path hostFile = root.resolve("bin/core/cgm.servercore.exe.config");
            Files.write(hostFile, new String(Files.readAllBytes(hostFile), StandardCharsets.UTF_8)
                    .replace("5432/clickbox?", "5432/" + System.getProperty("test.database", "clickbox") + "?").getBytes(StandardCharsets.UTF_8));
            new ModuleConfiguration().createConfig();
            try {
                StandInServer.start(StandInServer.PORT);
            } catch (BindException e) {
                // the README's stand-in process already runs
            }
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
