package com.cz.cgm.clickboxserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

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

    public static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Invoke", "-1");
        return headers;
    }

    public static Map<String, Object> register(TestRestTemplate rest, String cgmNumber) {
        return register(rest, cgmNumber, headers());
    }

    public static Map<String, Object> register(TestRestTemplate rest, String cgmNumber, HttpHeaders headers) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", cgmNumber + "-" + UUID.randomUUID() + "@clickbox.example");
        form.put("cgmnumber", cgmNumber);
        form.put("zarizeni", "Zařízení " + cgmNumber);
        form.put("pracoviste", "Pracoviště");
        form.put("language", "cs");
        ResponseEntity<Map> summary = rest.postForEntity("/institution-register", new HttpEntity<>(form, headers), Map.class);
        assertThat(summary.getStatusCode().is2xxSuccessful()).isTrue();
        return summary.getBody();
    }

    public static Path dir(Map<String, Object> institution, String box) {
        return Config.getBoxPath(Config.getClickboxConfigPath().resolveSibling(institution.get("vxinstitutionuid") + ".config"), box);
    }

    /** Puts a participant that has only a MedicalNet entry first into the local participant directory. */
    public static void addMedicalNetParticipant(String alias) throws IOException {
        Path participants = ROOT.resolve("data/clickbox/participants.xml");
        Files.writeString(participants, Files.readString(participants)
                .replace("<Participants>", "<Participants><Participant><MedicalNet><Alias>" + alias + "</Alias></MedicalNet></Participant>"));
    }

    /**
     * Standalone mode, inbox and outbox downloaded every other cycle, and a scheduler whose first
     * cycle activates the registered institutions and gives Clickbox their properties; then the
     * participant directory is sent to Grinder and fetched back.
     */
    public static ClickboxScheduler firstCycle(TestRestTemplate rest) {
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "mode", "standalone", "1");
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "clickbox", "1");
        ClickboxScheduler scheduler = new ClickboxScheduler("1.0.0");
        scheduler.run();
        assertThat(rest.postForEntity("/participants-refresh", null, String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.getForEntity("/grinder-refresh", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        return scheduler;
    }
}
