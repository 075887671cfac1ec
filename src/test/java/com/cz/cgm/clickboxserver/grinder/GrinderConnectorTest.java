package com.cz.cgm.clickboxserver.grinder;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import stubs.StandInServer;

/**
 * The participant directory built from two Clickbox accounts, sent to the Grinder stand-in and
 * downloaded again only when Grinder has another version.
 */
class GrinderConnectorTest {

    @TempDir
    static Path store;
    /**
     * A new directory for each test, so the host file and configuration that serverRoot writes
     * never carry over from one test to the next.
     */
    @TempDir
    Path root;
    static HttpServer server;
    /**
     * Eight hex characters of a random UUID, added to every cgm number, e-mail and ico/icp/icz
     * value so rows from earlier runs in the same database do not match the lookups.
     */
    static final String id = UUID.randomUUID().toString().substring(0, 8);
    static final String testEmail = "t" + id + "@a.example";
    static final String prodEmail = "p" + id + "@b.example";
    /**
     * Connects directly to the local PostgreSQL database clickbox with fixed credentials,
     * independent of the host file the tests rewrite.
     */
    final RepositoryBase repositoryBase = new RepositoryBase(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/clickbox", "clickbox", "clickbox"));

    @BeforeAll
    static void accounts() throws Exception {
        System.setProperty("stubs.store", store.toString());
        // Port 0 lets the operating system pick a free port; the test reads it back through
        // server.getAddress().
        server = StandInServer.start(0);
        // Test account flagged test=true, with one ico value and two icp values in bracketed
        // lists; getParticipantInfo later matches 1+id and 3+id against these.
        account(Map.of("cgmnumber", "T" + id, "email", testEmail, "ico", "[1" + id + "]", "icp", "[2" + id + ", 3" + id + "]", "test", "true"));
        // Production account without a test property, with one value each for ico, icp and icz.
        account(Map.of("cgmnumber", "P" + id, "email", prodEmail, "ico", "[4" + id + "]", "icp", "[5" + id + "]", "icz", "[6" + id + "]"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void directoryIsDownloadedOnlyWhenGrinderHasAnotherVersion() throws Exception {
        serverRoot(root, server.getAddress().getPort());
        GrinderConnector grinderConnector = new GrinderConnector();
        // The refresh sends the directory built from repository data; the download stores it
        // locally and records its version under [version] participants.
        grinderConnector.callRefreshParticipantDirectory(repositoryBase);
        grinderConnector.downloadParticipantDirectory();
        Path participantsFile = GrinderConnector.participantsFile();
        // Version recorded by the first download, kept for comparison after the second refresh.
        String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
        // Replaces the local copy with a marker, so any later download shows up as changed
        // content.
        Files.writeString(participantsFile, "local");

        grinderConnector.downloadParticipantDirectory();
        assertThat(participantsFile).hasContent("local");

        grinderConnector.callRefreshParticipantDirectory(repositoryBase);
        grinderConnector.downloadParticipantDirectory();
        assertThat(Files.readString(participantsFile)).contains(prodEmail);
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants")).isNotEqualTo(version);
        // a participant without a known cgm number is found by its ico, icp and icz, also behind one with only MedicalNet
        Files.writeString(participantsFile, Files.readString(participantsFile)
                .replace("<Participants>", "<Participants><Participant><MedicalNet><Alias>MNET03</Alias></MedicalNet></Participant>"));
        // With cgm number unknown, ico 1+id and icp 3+id both belong to the test account, so its
        // cgmnumber T+id is expected; the icz argument is null.
        assertThat(ClickboxFileService.getParticipantInfo("unknown", "1" + id, "3" + id, null).getClickbox().getCgmnumber()).isEqualTo("T" + id);
        // ico 4+id, icp 5+id and icz 6+id all match the production account, whose e-mail is
        // expected.
        assertThat(ClickboxFileService.getParticipantInfo("unknown", "4" + id, "5" + id, "6" + id).getClickbox().getEmail()).isEqualTo(prodEmail);
    }

    @Test
    void unreachableGrinderAsksForRetry() throws Exception {
        serverRoot(root, 1);
        // With no server on port 1, the refresh answers 503 Service Unavailable instead of
        // throwing.
        assertThat(new GrinderConnector().callRefreshParticipantDirectory(repositoryBase).getStatusCodeValue()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE.value());
        // The queue variant returns false when Grinder cannot be reached.
        assertThat(new GrinderConnector().refreshParticipantDirectoryFromQueue(repositoryBase)).isFalse();
    }

    /** A server root whose host file points grinderUrl at the port. */
    static void serverRoot(Path root, int port) throws Exception {
        // Only bin/core is created, because the host file is the one file this root needs.
        Files.createDirectories(root.resolve("bin/core"));
        // Reads the example host file relative to the working directory, so the test must run from
        // the project root; every 12377 Grinder address is swapped for the given port.
        Files.writeString(root.resolve("bin/core/cgm.servercore.exe.config"), Files.readString(Paths.get("example/bin/core/cgm.servercore.exe.config"))
                .replace("127.0.0.1:12377/grinder", "127.0.0.1:" + port + "/grinder"));
        // Points the program at the new root before createConfig builds the module configuration
        // from it.
        System.setProperty("clickbox.serverPath", root.toString());
        new ModuleConfiguration().createConfig();
    }

    /** Registers an account and gives it the properties, as an institution's login would. */
    static void account(Map<String, String> properties) {
        // The same ShellService instance is passed to every service below.
        ShellService shellService = new ShellService(new HashMap<>(), false);
        String lifeServer = new LifeSdkProperties(false).getLifeServer();
        InstitutionService institutionService = new InstitutionService(shellService);
        // Registers a new institution under the account's e-mail on the Life server that
        // LifeSdkProperties(false) gives.
        LoginInstitutionRequest institution = institutionService.registerInstitution(properties.get("email"), lifeServer);
        // Login comes before the JWT lookup, which uses the same institution uid.
        institutionService.loginInstitution(institution.getVxinstitutionuid(), institution.getInstitutionkey(), lifeServer);
        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(shellService, false, "", null);
        // Logs in with the institution's JWT and keeps the first Set-Cookie header for its session
        // id.
        String cookie = clickboxRestApiService.loginLifeUser(new LifeSdkService(shellService).getJwtToken(institution.getVxinstitutionuid()))
                .getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        List<ClickboxPropertyDto> list = new ArrayList<>();
        // Each map entry becomes one property/value DTO in the update list.
        properties.forEach((property, value) -> {
            ClickboxPropertyDto dto = new ClickboxPropertyDto();
            dto.setProperty(property);
            dto.setValue(value);
            list.add(dto);
        });
        // Takes the text between JSESSIONID= and the first semicolon, so JSESSIONID=abc; Path=/
        // gives abc; the cookie must start with JSESSIONID= and contain a semicolon.
        clickboxRestApiService.updateClickboxProperties(list, cookie.substring("JSESSIONID=".length(), cookie.indexOf(';')), "cs");
    }
}
