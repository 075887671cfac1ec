package com.cz.cgm.clickboxserver.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Registration, status, properties and clean-up of institutions through ClickboxService, as the
 * controller calls it, on the stand-ins and the local clickbox database.
 */
class ClickboxServiceRegistrationTest {

    @TempDir
    static Path root;

    private final ShellService shellService = new ShellService(new ConcurrentHashMap<>(), true);
    private final ClickboxService clickboxService = new ClickboxService(shellService, true, "", "", new ConcurrentHashMap<>());
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeAll
    static void serverRoot() throws Exception {
        System.setProperty("stubs.store", root.resolve("store").toString());
        System.setProperty("clickbox.serverPath", root.toString());
        Files.createDirectories(root.resolve("bin/core"));
        Files.copy(Paths.get("example/bin/core/cgm.servercore.exe.config"), root.resolve("bin/core/cgm.servercore.exe.config"));
        new ModuleConfiguration().createConfig();
    }

    @Test
    void registrationEndsInRowConfigFileAndConfigEntry() {
        Map<String, Object> form = new HashMap<>(Map.of("email", "r" + UUID.randomUUID() + "@mail.example", "cgmnumber", "C1", "language", "cs"));
        HttpHeaders headers = new HttpHeaders();
        ResponseEntity<Object> response = clickboxService.institutionRegistration(form, headers);
        assertThat(response.getStatusCode().is2xxSuccessful()).isTrue();
        clickboxService.updateRepositoryInstitutionData(response.getBody(), headers);
        ResponseEntity summary = clickboxService.createRegistrationSummary(response.getBody());

        assertThat(summary.getStatusCode()).isEqualTo(HttpStatus.OK);
        Map<String, Object> body = (Map<String, Object>) summary.getBody();
        String uid = (String) body.get("vxinstitutionuid");
        assertThat(body).containsEntry("email", form.get("email")).containsEntry("cgmnumber", "C1").containsKey("registrationMetadata");
        assertThat(clickboxService.createRegistrationSummary(body).getBody()).isEqualTo(body);
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isNotEmpty();
        assertThat(Config.getClickboxConfigPath().resolveSibling(uid + ".config")).exists();
        LoginInstitutionRequest status = new LoginInstitutionRequest();
        status.setVxinstitutionuid(uid);
        ResponseEntity row = clickboxService.getInstitutionStatus(status, request);
        assertThat(row.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((Institutions) row.getBody()).satisfies(i -> {
            assertThat(i.getEmail()).isEqualTo(form.get("email"));
            assertThat(i.isActive()).isTrue();
            assertThat(i.isLifeRegistered()).isTrue();
        });
        status.setVxinstitutionuid(UUID.randomUUID().toString());
        assertThat(clickboxService.getInstitutionStatus(status, request).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void registrationWithoutEmailIsRefusedAndUnreachableLifeIsRetried() throws Exception {
        ResponseEntity<Object> missing = clickboxService.institutionRegistration(new HashMap<>(Map.of("cgmnumber", "C2")), new HttpHeaders());
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        ResponseEntity summary = clickboxService.createRegistrationSummary(missing.getBody());
        assertThat(summary.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((Map<String, Object>) summary.getBody()).containsKey("error");

        // a store that cannot be reached: its root is a file
        String store = System.getProperty("stubs.store");
        System.setProperty("stubs.store", Files.createFile(root.resolve("unreachable")).resolve("store").toString());
        ResponseEntity<Object> unreachable = clickboxService.institutionRegistration(new HashMap<>(Map.of("email", "x@mail.example")), new HttpHeaders());
        System.setProperty("stubs.store", store);
        assertThat(unreachable.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
        assertThat(clickboxService.createRegistrationSummary(unreachable.getBody()).getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
    }

    @Test
    void propertiesAreUpdatedAndReadBack() {
        LoginInstitutionRequest login = new InstitutionService(shellService).registerInstitution("p" + UUID.randomUUID() + "@mail.example",
                new LifeSdkProperties(true).getLifeServer());
        Map<String, Object> properties = new HashMap<>(Map.of("vxinstitutionuid", login.getVxinstitutionuid(), "institutionkey", login.getInstitutionkey(),
                "cgmnumber", "C3", "zarizeni", "Ordinace", "icp", List.of("111", "222")));
        ResponseEntity<String> updated = clickboxService.updateClickboxInstitutionProperties(properties);
        assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(updated.getBody()).contains("Ordinace");
        properties.put("zarizeni", "Poliklinika");
        assertThat(clickboxService.updateClickboxInstitutionProperties(properties).getStatusCode()).isEqualTo(HttpStatus.OK);

        ResponseEntity read = clickboxService.getClickboxInstitutionProperties(login, request);
        assertThat((Map<String, String>) read.getBody()).containsEntry("zarizeni", "Poliklinika").containsEntry("icp", "[111, 222]")
                .doesNotContainKey("institutionkey");
        assertThat((String) clickboxService.getClickboxInstitutionPropertiesAll().getBody())
                .contains("<cgmnumber>C3</cgmnumber>", "<icp>111</icp><icp>222</icp>", "<zarizeni>Poliklinika</zarizeni>");
    }

    @Test
    void cleanInstitutionRemovesConfigEntryAndChecksumFolder() {
        String uid = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        Config.createInstitutionDefaultConfigFile(null, "C4", uid, "key", "c@mail.example", "cs", "true");
        Config.createInstitutionDefaultConfigFile(null, "C5", other, "key", "d@mail.example", "cs", "true");
        Path checksums = root.resolve("data/clickbox/outbox_checksums").resolve(uid);
        assertThat(checksums).isDirectory();

        assertThat(ClickboxService.cleanInstitution(uid)).isNull();
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isEmpty();
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", other)).isNotEmpty();
        assertThat(checksums).doesNotExist();
    }
}
