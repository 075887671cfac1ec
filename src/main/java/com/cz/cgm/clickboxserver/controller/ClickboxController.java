package com.cz.cgm.clickboxserver.controller;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dasta.parser.DSParser;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.LifeActivationKeyDto;
import com.cz.cgm.clickboxserver.ares.AresService;
import com.cz.cgm.clickboxserver.army.CentralServerExchange;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.grinder.ParticipantDirectory;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.ContractRequestDto;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mifmif.common.regex.Generex;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * REST API controller for all calls for all endpoints
 */
@Component
@RestController
public class ClickboxController {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxController.class);

    /**
     * Map of opened shells (Life connections)
     */
    public Map<String, Shell> shells = new ConcurrentHashMap<>();

    /**
     * Map of users logged into the Clickbox
     */
    public Map<String, LoggedUserDto> loggedUsers = new ConcurrentHashMap<>();

    private final ERepositoryService eRepositoryService;
    private final ContractService contractService;
    private final CentralServerExchange centralServerExchange;
    private final String version;
    private final String proxy;
    private final String centralServer;

    /**
     * Constructor
     * Loads app version from the app.version property
     *
     * @param appVersion
     */
    @Autowired
    public ClickboxController(@Value("${app.version}") final String appVersion) {
        proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
        centralServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        eRepositoryService = new ERepositoryService();
        contractService = new ContractService();
        centralServerExchange = new CentralServerExchange();
        this.version = appVersion;
    }

    /**
     * Creates new ShellService based on environment type - test/prod
     *
     * @param isTestServer
     * @return shellService
     */

    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(this.shells, isTestServer);
    }

    /**
     * Creates new ClickboxService
     *
     * @param isTestServer
     * @return clickboxService
     */
    private ClickboxService initClickboxService(boolean isTestServer) {
        return new ClickboxService(initShellService(isTestServer), isTestServer, this.proxy, this.centralServer, this.loggedUsers);
    }

    /**
     * Creates new ClickboxRestApiService
     *
     * @param isTestServer
     * @return clickboxRestApiService
     */
    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer) {
        return new ClickboxRestApiService(initShellService(isTestServer), isTestServer, this.centralServer, ClickboxService.createRestTemplate(this.proxy));
    }

    /**
     * Creates new NevilCCRestApiService
     *
     * @param isTestServer
     * @return nevilCCRestApiService
     */
    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(isTestServer, this.centralServer, ClickboxService.createRestTemplate(this.proxy), false);
    }

    /**
     * Determines if current environment is test/prod based on request http headers
     *
     * @param httpHeaders
     * @return isTest
     */

    private boolean isTestServer(HttpHeaders httpHeaders) {
        boolean isTest = true;
        String invoke = httpHeaders.getFirst("Invoke");
        if (Objects.nonNull(invoke) && (Integer.parseInt(invoke) > -1)) {
            isTest = false;
        }
        return isTest;
    }

    /**
     * Logs out all institutions (prod and test) before the application shuts down
     */
    @PreDestroy
    public void destroy() {
        ShellService shellService = initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();
        ShellService shellServiceTest = initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();
    }

    /**
     * Dangerous - resets all sessions for everyone.
     *
     * @return ResponseEntity - 200
     */
    @GetMapping("/central-reset-sessions")
    public ResponseEntity centralResetSessions() {
        destroy();
        loggedUsers.clear();
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * Test responsiveness of central server
     *
     * @return ResponseEntity - 200
     */
    @PostMapping(value = "/central-alive", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity centralAlive() {
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * Gets TYPE of request - GET, POST, DELETE and calls appropriate method
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @GetMapping("/central-request")
    public ResponseEntity centralRequestGet(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body,
                                            HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    /**
     * Gets TYPE of request - GET, POST, DELETE and calls appropriate method
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @PostMapping("/central-request")
    public ResponseEntity centralRequestPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body,
                                             HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    /**
     * Gets TYPE of request - GET, POST, DELETE and calls appropriate method
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @PostMapping("/central-request-put")
    public ResponseEntity centralRequestPut(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body,
                                            HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, true);
    }

    /**
     * Gets TYPE of request - GET, POST, DELETE and calls appropriate method
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @DeleteMapping("/central-request")
    public ResponseEntity centralRequestDelete(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body,
                                               HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    /**
     * Sends multipart file to end point
     *
     * @param httpHeaders
     * @param file
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @PostMapping(value = "/central-request-file", consumes = "*/*", produces = "*/*")
    public ResponseEntity centralRequestPostFile(@RequestHeader HttpHeaders httpHeaders, @RequestParam("uploadedFile") MultipartFile file,
                                                 HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, null, httpServletRequest, file, false);
    }

    /**
     * Sends multipart file to end point
     *
     * @param httpHeaders
     * @param file
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @PostMapping(value = "/central-request-file-put", consumes = "multipart/form-data", produces = "application/json")
    public ResponseEntity centralRequestPutFile(@RequestHeader HttpHeaders httpHeaders,
                                                @RequestPart("file") MultipartFile file,
                                                @RequestPart("request") DepositDataRequest body,
                                                HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, body, httpServletRequest, file, true);
    }

    /**
     * Sends multipart file to end point
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return ResponseEntity - response from corresponding endpoint or error code
     */
    @GetMapping(value = "/central-request-file")
    public ResponseEntity centralRequestGetFile(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body,
                                                HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, body, httpServletRequest, null, false);
    }

    /**
     * Gets SSO credentials for life
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/login-sso", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getSSO(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                 HttpServletRequest httpServletRequest) {
        if (this.centralServer.equals("")) {
            ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
            return clickboxService.getSSO(loginInstitutionRequest);
        } else {
            return centralServerExchange.callCentralController(httpHeaders, loginInstitutionRequest, httpServletRequest, this.centralServer);
        }
    }

    /**
     * Stores message in Queue table to be send asynchronously
     *
     * @param httpHeaders
     * @param sendMailRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with requestId / 404
     */
    @PostMapping(value = "/mail-send", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity sendMailAsync(@RequestHeader HttpHeaders httpHeaders, @RequestBody SendMailRequest sendMailRequest,
                                        HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.addMessageToQueue(httpHeaders, sendMailRequest, httpServletRequest, null);
    }

    /**
     * Updates status of mail/msg to read in ais
     *
     * @param httpHeaders
     * @param sendMailRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 / 404
     */
    @PostMapping(value = "/mail-update-read-ais", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity updateMailReadAis(@RequestHeader HttpHeaders httpHeaders, @RequestBody SendMailRequest sendMailRequest,
                                            HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.updateMailReadAis(sendMailRequest, httpServletRequest);
    }

    /**
     * Gets outbox - sent mails
     *
     * @param httpHeaders
     * @param getOutboxRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with MailResponse / 404
     */
    @PostMapping(value = "/outbox-get", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getOutbox(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getOutboxRequest,
                                    HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getOutbox(getOutboxRequest);
    }

    /**
     * Gets outbox - sent mails from cache
     *
     * @param httpHeaders
     * @param getOutboxRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with MailResponse / 404
     */
    @PostMapping(value = "/outbox-get-cached", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getOutboxCached(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getOutboxRequest,
                                          HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getOutboxCached(getOutboxRequest, httpServletRequest);
    }

    /**
     * Gets inbox - received mails
     *
     * @param httpHeaders
     * @param getInboxRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with MailResponse / 404
     */
    @PostMapping(value = "/inbox-get", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getInbox(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getInboxRequest,
                                   HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getInbox(getInboxRequest);
    }

    /**
     * Gets inbox - received mails, uses cache.
     *
     * @param httpHeaders
     * @param getInboxRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with MailResponse / 404
     */
    @PostMapping(value = "/inbox-get-cached", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getInboxCached(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getInboxRequest,
                                         HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getInboxCached(getInboxRequest, httpServletRequest);
    }

    /**
     * Gets size of inbox
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with InboxSizeResponse / 404
     */
    @PostMapping(value = "/inbox-size", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getInboxSize(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                       HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getInboxSize(loginInstitutionRequest);
    }

    /**
     * Checks if there are new mails for current institution
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 with InboxWebResponse / 404
     */
    @PostMapping(value = "/inbox-new", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getNewMails(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                      HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getNewFromCache(loginInstitutionRequest, httpServletRequest);
    }

    /**
     * Checks if account exists in central Clickbox DB
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200 / 404
     */
    @PostMapping(value = "/account-check", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity accountCheck(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                       HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.checkAccount(loginInstitutionRequest);
    }

    /**
     * Checks tarif of institution by its UID
     *
     * @param httpHeaders
     * @param institutionUid
     * @param httpServletRequest
     * @return ResponseEntity - 200 with ContractUploadResponse / 404
     */
    @GetMapping(value = "/institution-tarif-check", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionTarifCheck(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String institutionUid, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return contractService.checkTarif(nevilCCRestApiService, institutionUid);
    }

    /**
     * Gets ICO Tarif, from local repository and central
     *
     * @param ico
     * @param httpServletRequest
     * @return ResponseEntity - 200 with ContractUploadResponse / 404
     */
    @GetMapping(value = "/ico-tarif-check", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity icoTarifCheck(@RequestParam @NonNull String ico, HttpServletRequest httpServletRequest) {
        return contractService.checkTarifByIco(ico, httpServletRequest);
    }

    /**
     * Gets if institution is already registered
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/institution-exists", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionExists(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                            HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.institutionExists(loginInstitutionRequest);
    }

    /**
     * Gets status from local Clickbox database
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/institution-status", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionStatus(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                            HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getInstitutionStatus(loginInstitutionRequest, httpServletRequest);
    }

    /**
     * Changes status of institution in central Clickbox DB
     *
     * @param httpHeaders
     * @param institution
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/institution-status-change", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionStatusChange(@RequestHeader HttpHeaders httpHeaders, @RequestBody Institutions institution) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.changeInstitutionStatus(institution);
    }

    /**
     * Registers new institution locally or through the central server.
     * On success updates institution data in repository.
     *
     * @param httpHeaders
     * @param institutionProperties
     * @param httpServletRequest
     * @return ResponseEntity - registration summary
     */
    @PostMapping(value = "/institution-register", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionRegister(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties,
                                              HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        ResponseEntity response;
        if (this.centralServer.equals("")) {
            response = clickboxService.institutionRegistration(institutionProperties, httpHeaders);
        } else {
            response = this.centralServerExchange.callCentralController(httpHeaders, institutionProperties, httpServletRequest, this.centralServer);
        }
        if (response.getStatusCode().is2xxSuccessful()) {
            clickboxService.updateRepositoryInstitutionData(response.getBody(), httpHeaders);
        }
        return clickboxService.createRegistrationSummary(response.getBody());
    }

    /**
     * Institution register async get result
     *
     * @param uid
     * @return ResponseEntity - 200/400
     */
    @GetMapping(value = "/institution-register-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionRegisterAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
    }

    /**
     * Registers new institution - test directory is created - is possible to login institution. Calls registration task Asynchronously with email sending
     *
     * @param httpHeaders
     * @param institutionProperties
     * @param httpServletRequest
     * @return ResponseEntity - 200 / 404
     */
    @PostMapping(value = "/institution-register-async", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionRegisterAsyncPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties,
                                                       HttpServletRequest httpServletRequest) {
        AsyncService asyncService = new AsyncService();
        return asyncService.institutionRegisterAsync(institutionProperties, httpHeaders, httpServletRequest);
    }

    /**
     * Gets result of asynchronous contract upload
     *
     * @param uid
     * @return ResponseEntity - 200 with ContractUploadResponse / 404
     */
    @GetMapping(value = "/contract-upload-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity contractUploadAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.CONTRACT);
    }

    /**
     * Uploads xml file with contract containing tarif to EDI - NevilCC
     * Calls uploading task Asynchronously
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return ResponseEntity - 200 / 404
     */
    @PutMapping(value = "/contract-upload-async", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity contractUploadAsyncPut(@RequestParam("sapid") String sapId, @RequestParam("ico") String ico,
                                                 @RequestParam("file") MultipartFile multipartFile, @RequestHeader HttpHeaders httpHeaders,
                                                 HttpServletRequest httpServletRequest) {
        AsyncService asyncService = new AsyncService();
        return asyncService.storeContract(multipartFile, sapId, ico, httpHeaders, httpServletRequest);
    }

    /**
     * Gets result of asynchronous institution properties update
     *
     * @param uid
     * @return ResponseEntity - 200/400
     */
    @GetMapping(value = "/institution-properties-update-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionPropertiesUpdateAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.PROPERTIES);
    }

    /**
     * Updates institution properties Asynchronously
     *
     * @param httpHeaders
     * @param institutionProperties
     * @return ResponseEntity - 200 / 404
     */
    @PostMapping(value = "/institution-properties-update-async", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionPropertiesUpdateAsyncPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties) {
        AsyncService asyncService = new AsyncService();
        return asyncService.institutionPropertiesUpdateAsync(httpHeaders, institutionProperties);
    }

    /**
     * Gets result of asynchronous participants refresh
     *
     * @param uid
     * @return
     */
    @GetMapping(value = "/participants-refresh-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity participantsRefreshAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.PARTICIPANTS);
    }

    /**
     * Refreshes participants and sends them to grinder asynchronously
     *
     * @param httpHeaders
     * @return
     */
    @PostMapping(value = "/participants-refresh-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity participantsRefreshAsyncPost(@RequestHeader HttpHeaders httpHeaders) {
        AsyncService asyncService = new AsyncService();
        return asyncService.participantsRefreshAsync(httpHeaders);
    }

    /**
     * Activates institution - Registration of institution in Clickbox
     *
     * @param httpHeaders
     * @param institutionProperties
     * @param httpServletRequest
     * @return ResponseEntity with RegistrationResponse
     */
    @PostMapping(value = "/institution-activate", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity registerInstitutionActivate(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties,
                                                      HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.activateInstitution(institutionProperties, httpServletRequest);
    }

    /**
     * Creates new link for registration and updates activation ID in main cache.
     * New link is send to institution email.
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity 200/404
     */
    @PostMapping(value = "/institution-activate-link", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity activationLinkInstitution(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                                    HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.activationLinkInstitution(loginInstitutionRequest);
    }

    /**
     * Gets propetries of institution - name, email, town, etc...
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @param httpServletRequest
     * @return ResponseEntity 200/404
     */
    @PostMapping(value = "/institution-properties-get", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionPropertiesGet(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest,
                                                   HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getClickboxInstitutionProperties(loginInstitutionRequest, httpServletRequest);
    }

    /**
     * Gets all clickbox institutions from central database
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return ResponseEntity 200/404
     */
    @GetMapping(value = "/institution-properties-get-all", produces = MediaType.TEXT_XML_VALUE)
    public ResponseEntity institutionPropertiesGetAll(@RequestHeader HttpHeaders httpHeaders,
                                                      HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getClickboxInstitutionPropertiesAll();
    }

    /**
     * Updates institution properties in central database
     *
     * @param httpHeaders
     * @param institutionProperties
     * @param httpServletRequest
     * @return ResponseEntity 200/400
     */
    @PostMapping(value = "/institution-properties-update", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionPropertiesUpdate(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties,
                                                      HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        ResponseEntity<String> response = clickboxService.updateClickboxInstitutionProperties(institutionProperties);
        if (response.getStatusCode().is2xxSuccessful()) {
            try {
                // queue a grinder task unless client authentication is required
                String needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
                if (!needClientAuth.equals("1")) {
                    Queue grinderQueue = new Queue();
                    grinderQueue.setType("G");
                    RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(httpServletRequest));
                    repositoryBase.addToQueue(grinderQueue);
                }
            } catch (Exception ex) {
                logger.error("institutionPropertiesUpdate - " + ex.getMessage());
            }
        }
        return response;
    }

    /**
     * Login Institution and calls catalog service to get all other services.
     *
     * @param httpHeaders
     * @param loginInstitutionRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/institution-login", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity loginInstitution(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.callLoginInstitution(loginInstitutionRequest);
    }

    /**
     * Uploads file to repository
     *
     * @param repository
     * @param multipartFile
     * @param httpHeaders
     * @return ResponseEntity - 200/404
     */
    @PutMapping(value = "/erepo-put/{repository}")
    public ResponseEntity eRepoPut(@PathVariable("repository") String repository, @RequestParam("file") MultipartFile multipartFile, @RequestHeader HttpHeaders httpHeaders) {
        return this.eRepositoryService.putFileToRepository(multipartFile, repository, httpHeaders);
    }

    /**
     * Add file to repository
     *
     * @param requestHeader
     * @param fileIdentifierDto
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/erepo-add", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity eRepoAdd(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        return this.eRepositoryService.addFileToRepository(fileIdentifierDto, requestHeader);
    }

    /**
     * Gets file from repository
     *
     * @param requestHeader
     * @param fileIdentifierDto
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/erepo-get", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity eRepoGet(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        return eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader);
    }

    /**
     * Tests different components of the app - life, nevilCC, server
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(path = "/module-alive", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity moduleAlive(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        if (this.centralServer.equals("")) {
            Map<String, Object> responseMap = new HashMap<>();
            Instant start;
            Instant finish;
            boolean isTestServer = isTestServer(httpHeaders);
            //Testing Life connection
            ShellService shellService = initShellService(isTestServer);
            Shell primaryShell = shellService.newShell(null);
            start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                responseMap.put("life", true);
            } catch (Exception ex) {
                ex.printStackTrace();
                responseMap.put("life", false);
            } finally {
                primaryShell.dispose();
                finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }
            //Testing Clickbox API connection
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            start = Instant.now();
            try {
                clickboxRestApiService.getDomainNames();
                responseMap.put("clickbox", true);
            } catch (Exception ex) {
                ex.printStackTrace();
                responseMap.put("clickbox", false);
            } finally {
                finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("clickbox-time", time);
            }
            //Testing ClickboxConfig file
            try {
                responseMap.put("config", Objects.requireNonNull(Config.getClickboxConfigPath()).toString());
            } catch (Exception ex) {
                responseMap.put("config", "");
            }
            //Testing NevilCC connection
            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            start = Instant.now();
            try {
                ResponseEntity<String> serverStatusNKC = nevilCCRestApiService.serverStatus();
                if (serverStatusNKC.getStatusCode().is2xxSuccessful()) {
                    responseMap.put("nevilcc", true);
                } else {
                    responseMap.put("nevilcc", false);
                }
            } catch (Exception ex) {
                responseMap.put("nevilcc", false);
            } finally {
                finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("nevilcc-time", time);
            }
            responseMap.put("version", this.version);
            responseMap.put("timestamp", LocalDateTime.now());
            responseMap.put("profile", isTestServer ? "dev" : "prod");
            return new ResponseEntity(responseMap, HttpStatus.OK);
        } else {
            return this.centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, this.centralServer);
        }

    }

    /**
     * Tests different components of the app - life, nevilCC, server - Asynchronously
     *
     * @param httpHeaders
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/module-alive-async", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity moduleAliveAsync(@RequestHeader HttpHeaders httpHeaders) {
        AsyncService asyncService = new AsyncService();
        boolean isTestServer = isTestServer(httpHeaders);
        return asyncService.moduleAliveAsync(isTestServer);
    }

    /**
     * Tests connection to Life and Clickbox API
     *
     * @param httpHeaders
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/life-clickbox-alive", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity lifeClickboxAlive(@RequestHeader HttpHeaders httpHeaders) {
        try {
            boolean isTestServer = isTestServer(httpHeaders);
            ShellService shellService = initShellService(isTestServer);
            Shell primaryShell = shellService.newShell(null);
            primaryShell.getCatalogService().getVersion();
            primaryShell.dispose();
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            clickboxRestApiService.getDomainNames();
            return new ResponseEntity(HttpStatus.OK);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Gets number of records in Queue tables.
     * Checks Send tasks, Receive tasks, Log tasks
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/queue-count", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity queueCount(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getQueueCount(httpServletRequest);
    }

    /**
     * Create new contract based on properties from web page - first we need to call this and then upload contract
     *
     * @param contractRequestDto
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/contract-new", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity contractNew(@RequestBody ContractRequestDto contractRequestDto) {
        return this.contractService.callCreateContract(contractRequestDto);
    }

    /**
     * Gets new Key based on properties from request body - only for corporate accounts
     *
     * @param httpHeaders
     * @param fetchDataRequest
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/contract-fetch", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity contractFetch(@RequestHeader HttpHeaders httpHeaders, @RequestBody FetchDataRequest fetchDataRequest, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return contractService.fetchContractCache(nevilCCRestApiService, fetchDataRequest, httpHeaders, httpServletRequest, isTestServer(httpHeaders));
    }

    /**
     * Contract tarif creation link generator
     *
     * @param httpHeaders
     * @param request
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/contract-tarif", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity customerDataRequest(@RequestHeader HttpHeaders httpHeaders, @RequestBody DataStorageRequest request,
                                              HttpServletRequest httpServletRequest) {
        return this.contractService.addContractTarifToQueue(request, httpHeaders, httpServletRequest, isTestServer(httpHeaders));
    }

    @PutMapping(value = "/contract-upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity contractUpload(@RequestParam("sapid") @NonNull String sapId, @RequestParam("ico") @NonNull String ico,
                                         @RequestParam("file") MultipartFile multipartFile, @RequestHeader HttpHeaders httpHeaders,
                                         HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return this.contractService.storeContract(nevilCCRestApiService, multipartFile, sapId, ico, httpServletRequest, isTestServer(httpHeaders));
    }

    /**
     * Gets customer data from central - tarif etc.
     *
     * @param httpHeaders
     * @param corporateAccountSapId
     * @param types
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/customer-data", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity customerData(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String corporateAccountSapId,
                                       @RequestParam @Nullable String[] types, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return nevilCCRestApiService.customerData(corporateAccountSapId, types);
    }

    /**
     * Tests NevilCC connection
     *
     * @param httpHeaders
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/nkc-module", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity nkcModule(@RequestHeader HttpHeaders httpHeaders) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return nevilCCRestApiService.moduleAlive();
    }

    /**
     * Gets email address for CGM number
     *
     * @param httpHeaders
     * @param cgmNumber
     * @param httpServletRequest
     * @return email address
     */
    @GetMapping(value = "/getemail/{cgmNumber}", produces = MediaType.TEXT_XML_VALUE)
    public String getEmail(@RequestHeader HttpHeaders httpHeaders, @PathVariable String cgmNumber, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getEmailOfParticipant(cgmNumber);
    }

    /**
     * Updating pd
     *
     * @param httpHeaders
     * @param participants
     * @param httpServletRequest
     * @return
     */
    @PostMapping(value = "updatepd", consumes = "application/json;charset=UTF-8")
    public String updatePD(@RequestHeader HttpHeaders httpHeaders, @RequestBody Participants participants, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        clickboxService.updatePD(participants, httpServletRequest);
        return "OK";
    }

    /**
     * Gets participant by CGM number
     *
     * @param httpHeaders
     * @param cgmNumber
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/participant/{cgmNumber}", produces = MediaType.TEXT_XML_VALUE)
    public Participant participant(@RequestHeader HttpHeaders httpHeaders, @PathVariable String cgmNumber, HttpServletRequest httpServletRequest) {
        return ClickboxFileService.getParticipantInfo(cgmNumber, null, null, null);
    }

    /**
     * Gets Activation key status report from NevilCC
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return
     */
    @PostMapping(value = "ncc-key-status-report", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity nccKeyStatusReport(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer(httpHeaders));
        return nevilCCRestApiService.getActivationKeyStatusReport();
    }

    /**
     * Gets participants file from clickbox
     *
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/participants-file", produces = MediaType.TEXT_XML_VALUE)
    public ResponseEntity<byte[]> participantsFile() {
        return ParticipantDirectory.getParticipantsFile();
    }

    /**
     * Gets current version of Participants directory
     *
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/participants-version", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity participantsVersion() {
        String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
        return new ResponseEntity(Collections.singletonMap("version", version), HttpStatus.OK);
    }

    /**
     * Create new Participants directory and send it to Grinder
     *
     * @param httpServletRequest
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/participants-refresh", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity participantsRefresh(HttpServletRequest httpServletRequest) {
        GrinderConnector grinderConnector = new GrinderConnector();
        return grinderConnector.refreshParticipantDirectory(httpServletRequest);
    }

    /**
     * Refresh client for Grinder - send him new Directory
     *
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/grinder-refresh", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity grinderRefresh() {
        GrinderConnector grinderConnector = new GrinderConnector();
        return grinderConnector.grinderRefresh();
    }

    /**
     * Client asks for participants with no Life keys
     *
     * @return ResponseEntity - 200/404
     */
    @GetMapping(value = "/grinder-get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity grinderGet() {
        GrinderConnector grinderConnector = new GrinderConnector();
        return grinderConnector.grinderGet();
    }

    /**
     * Server asks client for new participant keys (for authentication)
     *
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/grinder-ask", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity grinderAsk() {
        GrinderConnector grinderConnector = new GrinderConnector();
        return grinderConnector.grinderAsk();
    }

    /**
     * Clickbox deletes file from EDI
     *
     * @param requestHeader
     * @param fileIdentifierDto
     * @return ResponseEntity - 200/404
     */
    @PostMapping(value = "/erepo-del", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity eRepoDel(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        return this.eRepositoryService.deleteFile(fileIdentifierDto, requestHeader);
    }

    /**
     * Import configuration to Clickbox
     *
     * @param httpHeaders
     * @param configExchange
     * @param httpServletRequest
     * @return ResponseEntity containing Configuration exchange object
     */
    @PostMapping(value = "/config-import", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ConfigExchange> configImport(@RequestHeader HttpHeaders httpHeaders, @RequestBody ConfigExchange configExchange,
                                                       HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.configExchange(true, configExchange, httpServletRequest);
    }

    /**
     * Export configuration from Clickbox
     *
     * @param httpHeaders
     * @param configExchange
     * @param httpServletRequest
     * @return ResponseEntity containing Configuration exchange object
     */
    @PostMapping(value = "/config-export", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ConfigExchange> configExport(@RequestHeader HttpHeaders httpHeaders, @RequestBody ConfigExchange configExchange,
                                                       HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.configExchange(false, configExchange, httpServletRequest);
    }

    /**
     * Change directories
     *
     * @param httpHeaders
     * @param request
     * @return
     */
    @PostMapping(value = "/config-directories-change", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity configDirectoriesChange(@RequestHeader HttpHeaders httpHeaders,
                                                  @RequestBody ConfigDirectories request) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.configDirectoriesChange(request);
    }

    /**
     * Getting random email for Registration
     *
     * @param httpHeaders
     * @return
     */
    @GetMapping(value = "/institution-email-generate", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity institutionEmailGenerate(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.institutionEmailGenerate();
    }

    /**
     * Get Ares data from Web server
     *
     * @param httpHeaders
     * @param ico
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/ares", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity ares(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String ico, HttpServletRequest httpServletRequest) {
        if (this.centralServer.isEmpty()) {
            AresService aresService = new AresService();
            return aresService.getAresResponse(ico);
        } else {
            return this.centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, this.centralServer);
        }
    }

    /**
     * Get Ares data from Web server
     *
     * @param httpHeaders
     * @param ico
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/ares-xml", produces = MediaType.TEXT_XML_VALUE)
    public ResponseEntity aresXml(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String ico, HttpServletRequest httpServletRequest) {
        if (this.centralServer.isEmpty()) {
            AresService aresService = new AresService();
            return aresService.getAresResponseXml(ico);
        } else {
            return this.centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, this.centralServer);
        }
    }

    /**
     * Testing parsing Dasta xml to report
     *
     * @return
     */
    @GetMapping(value = "getdasta", produces = MediaType.TEXT_XML_VALUE)
    public byte[] getDasta(@RequestBody @NonNull String filePath) {
        Path dastaFile = Paths.get("C:\\Temp\\RLL00008.xml");
        dastaFile = getDastaFilePath(filePath);
        Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(dastaFile);
        Report report = new Gson().fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
        String htmlText = HtmlCreator.createHTMLBodyFromDastaReport(report);
        return htmlText.getBytes();
    }

    /**
     * Testing parsing Dasta xml to report
     *
     * @return
     */
    @GetMapping(value = "getdasta2", produces = MediaType.TEXT_XML_VALUE)
    public String getDasta2(@RequestBody @NonNull String filePath) {
        HtmlCreator htmlCreator = new HtmlCreator();
        return htmlCreator.createHtmlBodyFromXsl(getDastaFilePath(filePath).toString());
    }

    /**
     * Path of a DASTA file for the testing endpoints, resolved against and kept inside the
     * institutions folder of the server root; any other path is refused with 403
     */
    private static Path getDastaFilePath(String filePath) {
        Path institutions = Paths.get(Config.getServerPath(), "data", "clickbox", "institutions").toAbsolutePath().normalize();
        Path dastaFile = institutions.resolve(filePath).normalize();
        if (!dastaFile.startsWith(institutions)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        return dastaFile;
    }

    /**
     * Get ZDT from TEXT input
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/zdt/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity zdt(@PathVariable String id) {
        Map<String, String> m = new HashMap<>();
        String zt = String.valueOf(ZonedDateTime.now());
        m.put("zt", zt);
        String ztl = String.valueOf(ZonedDateTime.now().toLocalDateTime());
        m.put("ztl", ztl);
        long fromDate = DateTime.parse(id).toInstant().getMillis();
        LocalDateTime it = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromDate), ZoneId.of("Europe/Berlin"));
        m.put("zi", String.valueOf(it));
        return new ResponseEntity(m, HttpStatus.OK);
    }

    /**
     * Generate random email
     *
     * @return
     */
    @GetMapping(value = "/generex", produces = MediaType.APPLICATION_JSON_VALUE)
    public String generex() {
        String samohlasky = "[aeiouy]";
        String souhlasky = "[bcdfghjklmnpqrstvwxz]";
        Generex generex = new Generex(souhlasky + samohlasky + souhlasky + samohlasky + souhlasky + samohlasky);
        String str = generex.random() + "@mail.example";
        logger.error(str);
        return new Gson().toJson(Collections.singletonMap("nick", str));
    }

    /**
     * Test parsing of Dasta file
     *
     * @param httpHeaders
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/modifier", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity modifier(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        if (centralServer.equals("")) {
            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get("C:\\Temp\\RLL00001.xml"));
            Object dastaReport = parsedDasta.get("report");
            Dasta dasta = new Dasta();
            Gson gson = new Gson();
            Report report = gson.fromJson(Converters.objectToJson(dastaReport), Report.class);
            return new ResponseEntity(dastaReport, HttpStatus.OK);
        } else {
            return this.centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, this.centralServer);
        }
    }

    /**
     * Test create new variable if absent, if present use old value
     *
     * @param httpHeaders
     * @param properties
     * @param val
     * @param httpServletRequest
     * @return
     */
    @PostMapping(value = "/merge", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity merge(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> properties,
                                @RequestParam String val, HttpServletRequest httpServletRequest) {
        ClickboxPropertyDto propertyDto = new ClickboxPropertyDto();
        propertyDto.setCgmNumber("abcd");
        propertyDto.setId(1);
        propertyDto.setProperty("icp");
        propertyDto.setValue(val);
        Map<String, List<String>> icp = new HashMap<>();
        List<String> lst = Arrays.asList(propertyDto.getValue().replaceAll("\\[", "").replaceAll("]", "").split("\\s*(,\\s*)+"));
        try {
            logger.error("LIST> " + lst.toString());
            if (propertyDto.getProperty().equalsIgnoreCase("icp")) {
                lst.forEach(icpValue -> icp.computeIfAbsent(icpValue, t -> new ArrayList<>()).add(propertyDto.getCgmNumber()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ParticipantDirectory.refreshParticipantDirectory((this.initClickboxRestApiService(isTestServer(httpHeaders))), httpServletRequest);
        return new ResponseEntity(icp, HttpStatus.OK);
    }

    /**
     * Downloads participant directory and stores it to a file
     *
     * @return
     */
    @GetMapping(value = "/mnetdir", consumes = MediaType.TEXT_XML_VALUE, produces = MediaType.TEXT_XML_VALUE)
    public ResponseEntity getMnetDir() throws IOException {
        URI uri = URI.create("https://directory.example/ParticipantDirectory/Update/?dataversion=2&installationid=YOUR_INSTALLATION_ID");
        RequestEntity<byte[]> httpEntity = new RequestEntity<>(HttpMethod.GET, uri);
        RestTemplate rt = new RestTemplate();
        rt.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().set("Accept", "text/xml");
            request.getHeaders().set("Content-Type", "text/xml");
            request.getHeaders().set("Accept-Charset", StandardCharsets.UTF_8.name());
            request.getHeaders().set("User-Agent", "HCS.MedConnect.ServiceManager");
            return execution.execute(request, body);
        });
        ResponseEntity<byte[]> re = rt.exchange(httpEntity, byte[].class);
        if (re.getStatusCode().is2xxSuccessful()) {
            Files.write(Paths.get("C:\\Temp\\responseXML.xml"), Objects.requireNonNull(re.getBody()));
        }
        return new ResponseEntity(re.getStatusCode());
    }

    /**
     * Test mapping
     *
     * @return
     */
    @GetMapping(value = "/testmap", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity testmap() {
        Map<Object, Object> map1 = new HashMap<>();
        map1.put("cgmnumber", "123456");
        map1.put("vxinstitutionuid", "vx");
        map1.put("institutionkey", "key");
        map1.put("email", "email");
        map1.put("language", "lang");
        map1.put("test", "true");
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> map2 = objectMapper.convertValue(map1, Map.class);
        return new ResponseEntity(map2, HttpStatus.OK);
    }


    /**
     * Test parser
     *
     * @param httpHeaders
     * @param body
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/parser", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity parser(@RequestHeader HttpHeaders httpHeaders, @RequestBody String body, HttpServletRequest httpServletRequest) {
        SendMailRequest sendMailRequest = new SendMailRequest();
        sendMailRequest.setText("<p>Ahoj, posílám výsledky v Dastě</p>");
        DSParser dsParser = new DSParser();
        String dastaReport = dsParser.createDastaHtmlReport(Paths.get("C:\\Temp\\RLL00001.xml"));
        String finalBodyText = dsParser.addDastaHtmlReportToBodyText(sendMailRequest.getText(), dastaReport);
        sendMailRequest.setText(finalBodyText);
        return new ResponseEntity(Collections.singletonMap("body", finalBodyText), HttpStatus.OK);
    }

    /**
     * Test getParticipant
     *
     * @param httpHeaders
     * @param cgmNumber
     * @param icp
     * @param ico
     * @param icz
     * @param httpServletRequest
     * @return
     */
    @GetMapping(value = "/getparticipant", produces = MediaType.TEXT_XML_VALUE)
    public String getParticipant(@RequestHeader HttpHeaders httpHeaders, @RequestParam @Nullable String cgmNumber,
                                 @RequestParam @Nullable String icp, @RequestParam @Nullable String ico, @RequestParam @Nullable String icz, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = initClickboxService(isTestServer(httpHeaders));
        return clickboxService.getParticipant(cgmNumber, ico, icp, icz);
    }

    /**
     * Launches notepad on the server
     *
     * @return
     */
    @GetMapping(value = "/schedule", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity schedule() {
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec("C:\\Windows\\notepad.exe");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ResponseEntity(HttpStatus.OK);
    }


    /**
     * Activation key from NevilCC
     *
     * @param request
     * @return
     */
    @PostMapping(value = "ackey", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity ackey(@RequestBody LifeActivationKeyDto request) {
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(true);
        ResponseEntity<String> serverStatusNKC = nevilCCRestApiService.serverStatus();
        if (serverStatusNKC.getStatusCode().is2xxSuccessful()) {
            return nevilCCRestApiService.getActivationKey(request);
        }
        return new ResponseEntity(HttpStatus.NOT_IMPLEMENTED);
    }

}
