package com.cz.cgm.clickboxserver.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;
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
 * Mail queue, mailboxes and configuration of ClickboxService on the stand-ins and the local
 * clickbox database.
 */
class ClickboxServiceMailTest {

    @TempDir
    static Path root;

    private final ShellService shellService = new ShellService(new ConcurrentHashMap<String, Shell>(), true);
    private final ClickboxService clickboxService = new ClickboxService(shellService, true, "", "", new ConcurrentHashMap<>());
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(request));

    @BeforeAll
    static void serverRoot() throws Exception {
        System.setProperty("stubs.store", root.resolve("store").toString());
        System.setProperty("clickbox.serverPath", root.toString());
        Files.createDirectories(root.resolve("bin/core"));
        Files.copy(Paths.get("example/bin/core/cgm.servercore.exe.config"), root.resolve("bin/core/cgm.servercore.exe.config"));
        new ModuleConfiguration().createConfig();
    }

    /** Registers the institution in Life and adds its row to the database. */
    private LoginInstitutionRequest register(String email) {
        LoginInstitutionRequest login = new InstitutionService(shellService).registerInstitution(email, new LifeSdkProperties(true).getLifeServer());
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(login.getVxinstitutionuid());
        institution.setInstitutionkey(login.getInstitutionkey());
        institution.setEmail(email);
        institution.setActive(true);
        institution.setTest(true);
        repositoryBase.addToInstitutions(institution);
        return login;
    }

    private static SendMailRequest mail(LoginInstitutionRequest sender, String from, String to, String text) {
        SendMailRequest mail = new SendMailRequest();
        mail.setVxinstitutionuid(sender.getVxinstitutionuid());
        mail.setInstitutionkey(sender.getInstitutionkey());
        mail.setSender(from);
        mail.setReceiver(to);
        mail.setSubject("Výsledky");
        mail.setText(text);
        return mail;
    }

    private static String email() {
        return "u" + UUID.randomUUID() + "@mail.example";
    }

    @Test
    void messageIsQueuedWithNewOutboxRowAndWhatCannotBeSentIsRefused() {
        String email = email();
        LoginInstitutionRequest sender = register(email);
        String text = Base64.getEncoder().encodeToString("Dobrý den".getBytes(StandardCharsets.UTF_8));

        ResponseEntity<Map<String, Object>> response = clickboxService.addMessageToQueue(new HttpHeaders(), mail(sender, email, "b@mail.example", text), request, null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        String reference = (String) response.getBody().get("reference");
        Queue queue = repositoryBase.getQueueAll().stream().filter(q -> new String(q.getRequest()).contains(reference)).findFirst().orElseThrow();
        assertThat(queue.getType()).isEqualTo("M");
        assertThat(new Gson().fromJson(new String(queue.getRequest()), SendMailRequest.class).getText()).isEqualTo("Dobrý den");
        assertThat(repositoryBase.getOutboxAllNew(email)).extracting(Outbox::getReference).containsExactly(reference);
        assertThat((Integer) ((Map<String, Object>) clickboxService.getQueueCount(request).getBody()).get("count")).isPositive();

        assertThat(clickboxService.addMessageToQueue(new HttpHeaders(), mail(sender, "nobody", "b@mail.example", text), request, null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        ResponseEntity<Map<String, Object>> notBase64 = clickboxService.addMessageToQueue(new HttpHeaders(), mail(sender, email, "b@mail.example", "Dobrý den"), request, null);
        assertThat(notBase64.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(notBase64.getBody()).containsKey("error");
        LoginInstitutionRequest unknown = new LoginInstitutionRequest();
        unknown.setVxinstitutionuid(UUID.randomUUID().toString());
        assertThat(clickboxService.addMessageToQueue(new HttpHeaders(), mail(unknown, email, "b@mail.example", text), request, null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(repositoryBase.getOutboxAllNew(email)).hasSize(1);
        repositoryBase.deleteFromQueue(queue.getId());
    }

    @Test
    void mailBetweenTwoInstitutionsIsListedDecryptedInInboxAndOutbox() {
        String emailA = email();
        String emailB = email();
        LoginInstitutionRequest a = register(emailA);
        LoginInstitutionRequest b = register(emailB);
        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(shellService, true, "", ClickboxService.createRestTemplate(""));
        LoggedUserDto user = clickboxService.loginUser(a, new LifeSdkProperties(true), new LifeSdkService(shellService), shellService,
                new InstitutionService(shellService), clickboxRestApiService);
        SendMailRequest mail = mail(a, emailA, emailB, "<p>Dobrý den</p>");
        mail.setReference(UUID.randomUUID().toString());
        assertThat(clickboxRestApiService.sendMail(mail, user).getStatusCode().is2xxSuccessful()).isTrue();

        ResponseEntity inbox = clickboxService.getInbox(Map.of("vxinstitutionuid", b.getVxinstitutionuid(), "institutionkey", b.getInstitutionkey()));
        ResponseEntity outbox = clickboxService.getOutbox(Map.of("vxinstitutionuid", a.getVxinstitutionuid(), "institutionkey", a.getInstitutionkey()));
        for (ResponseEntity box : List.of(inbox, outbox)) {
            assertThat(box.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat((List<Map<String, Object>>) box.getBody()).singleElement().satisfies(m -> assertThat(m)
                    .containsEntry("reference", mail.getReference()).containsEntry("sender", emailA).containsEntry("receiver", emailB)
                    .containsEntry("subject", "Výsledky").containsEntry("text", "<p>Dobrý den</p>"));
        }
    }

    @Test
    void unreadInboxRowIsCountedUntilReadInAis() {
        String email = email();
        LoginInstitutionRequest institution = register(email);
        Inbox inbox = new Inbox();
        inbox.setReference(UUID.randomUUID().toString());
        inbox.setReceiver(email);
        inbox.setDate(LocalDateTime.now());
        repositoryBase.addToInbox(inbox);

        assertThat((Map<String, Object>) clickboxService.getNewFromCache(institution, request).getBody()).containsEntry("count", 1).containsEntry("new", true);
        SendMailRequest read = new SendMailRequest();
        read.setReference(inbox.getReference());
        assertThat(clickboxService.updateMailReadAis(read, request).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((Map<String, Object>) clickboxService.getNewFromCache(institution, request).getBody()).containsEntry("count", 0);
        read.setReference(UUID.randomUUID().toString());
        assertThat(clickboxService.updateMailReadAis(read, request).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void configIsExportedAndImportedUnderAnotherUid() throws Exception {
        String uid = UUID.randomUUID().toString();
        Config.createInstitutionDefaultConfigFile(null, "123", uid, "key", "a@mail.example", "cs", "true");
        ConfigExchange export = new ConfigExchange();
        export.setId(uid);
        String config = clickboxService.configExchange(false, export, request).getBody().getConfig();
        assertThat(config).contains("vxinstitutionuid=" + uid);

        ConfigExchange configImport = new ConfigExchange();
        configImport.setId(UUID.randomUUID().toString());
        configImport.setConfig(config);
        assertThat(clickboxService.configExchange(true, configImport, request).getStatusCode()).isEqualTo(HttpStatus.OK);
        String imported = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", configImport.getId());
        assertThat(new String(Files.readAllBytes(root.resolve(imported)), StandardCharsets.UTF_8)).isEqualTo(config);

        ConfigExchange unknown = new ConfigExchange();
        unknown.setId(UUID.randomUUID().toString());
        ResponseEntity<ConfigExchange> refused = clickboxService.configExchange(false, unknown, request);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().getError()).isNotEmpty();
    }

    @Test
    void directoriesChangeCreatesFoldersAndSetsThem() {
        String uid = UUID.randomUUID().toString();
        Config.createInstitutionDefaultConfigFile(null, "123", uid, "key", "a@mail.example", "cs", "true");
        ConfigDirectories directories = new ConfigDirectories();
        directories.setId(uid);
        directories.setInbox(root.resolve("ais/in").toString());
        directories.setError(root.resolve("ais/error").toString());

        assertThat(clickboxService.configDirectoriesChange(directories).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(root.resolve("ais/in")).isDirectory();
        assertThat(root.resolve("ais/error")).isDirectory();
        Path institutionConfig = Config.getClickboxConfigPath().resolveSibling(uid + ".config");
        assertThat(Config.getConfigVariable(institutionConfig, "dir", "inbox")).isEqualTo(root.resolve("ais/in").toString());
        directories.setId(UUID.randomUUID().toString());
        assertThat(clickboxService.configDirectoriesChange(directories).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }
}
