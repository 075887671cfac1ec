/*
 * Serves the HTTP-facing work of the mail gateway: it keeps Life and Clickbox sessions per
 * institution, queues outgoing mail, lists mailboxes from Clickbox or from the local AIS database,
 * and registers, activates and configures institutions. Nearly every session need goes through
 * login, which calls loginUser; loginUser reuses, refreshes or rebuilds the institution's entry in
 * the shared loggedUsers map. It gets the keys either through the local Life SDK when
 * centralServer is empty, or from the central server otherwise. Database work uses a
 * RepositoryBase on the AIS data source named by the request headers, and file configuration uses
 * the static Config helpers. Exceptions caught in the ResponseEntity methods come back as {error:
 * message} bodies with 404 or 400, except configExchange, which sets the error on its
 * ConfigExchange.
 */
package com.cz.cgm.clickboxserver.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.common.util.BlacklistedWords;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.grinder.ParticipantDirectory;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;
import com.mifmif.common.regex.Generex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Institution sessions, the mail queue, mailboxes, registration and configuration of the
 * institutions, for the controller, the scheduler and the services. A new instance is made for
 * each use; loggedUsers is the caller's shared map of sessions by institution UID.
 */
public class ClickboxService {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxService.class);
    /**
     * Lower bound used when a request carries no timestamp; it is parsed with LocalDateTime.parse
     * like a caller's value, so mail filters without a timestamp still get a valid early
     * date-time.
     */
    private static final String ZERO_TIME = "1970-01-01T01:01:01";

    private final ShellService shellService;
    private final boolean isTestServer;
    /**
     * Kept so that callCentralLoginInstitution can build a new RestTemplate through the same proxy
     * on every call.
     */
    private final String proxy;
    /**
     * An empty string makes this node log in to Life itself; any other value is the base URL to
     * which /clickbox/institution-login is appended for central logins.
     */
    private final String centralServer;
    /**
     * Shared with the caller and changed here: createLoginSession puts new sessions in, and
     * loginUser overwrites the JWT of an existing entry in place. Every ClickboxService built on
     * the same map therefore sees the same sessions, keyed by vxinstitutionuid.
     */
    private final Map<String, LoggedUserDto> loggedUsers;
    private final InstitutionService institutionService;
    private final LifeSdkService lifeSdkService;
    private final LifeSdkProperties lifeSdkProperties;
    private final ClickboxRestApiService clickboxRestApiService;

    /**
     * Builds the Life helpers on the given shellService and a Clickbox REST client that holds one
     * RestTemplate, made once with the given proxy, for the lifetime of this instance.
     */
    public ClickboxService(ShellService shellService, boolean isTestServer, String proxy, String centralServer,
                           Map<String, LoggedUserDto> loggedUsers) {
        this.shellService = shellService;
        this.isTestServer = isTestServer;
        this.proxy = proxy;
        this.centralServer = centralServer;
        this.loggedUsers = loggedUsers;
        this.institutionService = new InstitutionService(shellService);
        this.lifeSdkService = new LifeSdkService(shellService);
        this.lifeSdkProperties = new LifeSdkProperties(isTestServer);
        this.clickboxRestApiService = new ClickboxRestApiService(shellService, isTestServer, centralServer, createRestTemplate(proxy));
    }

    /**
     * RestTemplate on Apache HttpClient with 10 s to connect and 15 s between packets, through the
     * proxy when one is given ("" = direct). The default error handler stays: 4xx and 5xx throw.
     */
    public static RestTemplate createRestTemplate(String proxy) {
        try {
            // The connect timeout limits setting up the connection to 10000 ms, and the socket
            // timeout limits each wait for data on an open connection to 15000 ms, so a response
            // that keeps streaming can take longer than 15 s in total.
            RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(15000);
            if (Objects.nonNull(proxy) && !proxy.isEmpty()) {
                // Only host and port of the proxy URI are used; its scheme is dropped, so HttpHost
                // falls back to its default http, and a URI without a port yields -1, which
                // HttpHost treats as no port given.
                URI uri = new URI(proxy);
                requestConfig.setProxy(new HttpHost(uri.getHost(), uri.getPort()));
            }
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            // useSystemProperties also makes the client read the standard JVM networking
            // properties, such as system proxy and SSL settings; the request config built above is
            // the default for every request.
            requestFactory.setHttpClient(HttpClients.custom().setDefaultRequestConfig(requestConfig.build()).useSystemProperties().build());
            return new RestTemplate(requestFactory);
        } catch (Exception e) {
            // A malformed proxy URI or any other setup failure is rethrown unchecked as
            // ClickboxException carrying only the original message.
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Data source of the AIS named by the request headers X-CGM-AISURL and X-CGM-AISTYPE.
     */
    public static DataSource getDataSource(HttpServletRequest request) {
        return getDataSource(request.getHeader("X-CGM-AISURL"), request.getHeader("X-CGM-AISTYPE"));
    }

    /**
     * Data source of the AIS; a missing value (null, "" or the text "null") means the AIS entry
     * without URL. Null when there is none.
     */
    public static DataSource getDataSource(String aisUrl, String aisType) {
        // A fresh ServletLookup is initialised for each call and destroyed in finally, so it is
        // released on success, on SQLException and on any other exception alike.
        ServletLookup servletLookup = new ServletLookup();
        try {
            servletLookup.init();
            // Null and the literal text "null" are both mapped to ""; for example aisUrl null and
            // aisType "null" look up the pair ("", "").
            return servletLookup.getDataSourceFromUrlType(Objects.isNull(aisUrl) || aisUrl.equals("null") ? "" : aisUrl,
                    Objects.isNull(aisType) || aisType.equals("null") ? "" : aisType);
        } catch (SQLException e) {
            // A SQLException is only logged and becomes a null data source; addMessageToQueue
            // checks for null, while the other callers here pass the result straight to
            // RepositoryBase.
            logger.error(e.getMessage());
            return null;
        } finally {
            servletLookup.destroy();
        }
    }

    /**
     * Removes the local traces of an institution: its entry in [config] of clickbox.config and its
     * outbox_checksums folder. Null on success, otherwise the error text; never throws.
     */
    public static String cleanInstitution(String vxinstitutionuid) {
        try {
            Config.removeInstitutionFromClickboxConfigFile(vxinstitutionuid);
            // The removal is verified by reading [config] again; if the entry is still listed, the
            // error text is returned before the checksum folder is touched, so the folder is only
            // deleted once the config no longer names the institution.
            if (!Config.getConfigVariable(Config.getClickboxConfigPath(), "config", vxinstitutionuid).isEmpty()) {
                return String.format("cleanInstitution - instituci %s nelze odebrat z %s", vxinstitutionuid, Config.getClickboxConfigPath());
            }
            // FileUtils.deleteDirectory removes the folder recursively and returns quietly when it
            // does not exist, so cleaning the same institution twice still returns null.
            FileUtils.deleteDirectory(Paths.get(Config.getServerPath(), "data", "clickbox", "outbox_checksums", vxinstitutionuid).toFile());
            return null;
        } catch (Exception e) {
            return String.format("cleanInstitution - instituce %s: %s", vxinstitutionuid, e.getMessage());
        }
    }

    /**
     * Posts the login request to the central server's /clickbox/institution-login with a fresh
     * RestTemplate through this instance's proxy. Host is set to the central server's host,
     * Authorization comes from AuthHeaders, and Invoke is "-1" when the Life server name contains
     * "dev." and "1" otherwise. The body comes back as raw JSON text, which loginUser parses with
     * Gson into a LoggedInstitution; with the default error handler, a 4xx or 5xx answer throws
     * instead of returning.
     */
    protected ResponseEntity<String> callCentralLoginInstitution(LoginInstitutionRequest loginInstitutionRequest, String lifeServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", lifeServer.contains("dev.") ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(loginInstitutionRequest, httpHeaders, HttpMethod.POST, URI.create(centralServer + "/clickbox/institution-login").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * Opens the institution's Life shell only when ShellService reports that it is not already
     * available and logged in, then copies the JWT token and the three keys from LifeSdkService
     * into a LoggedInstitution. The public, credential and private keys are stored as Base64 of
     * their getEncoded() form, which createLoggedUser decodes back as X.509 and PKCS#8. The
     * service parameters let callers supply their own instances instead of this object's fields.
     */
    public LoggedInstitution loginInstitution(
            LoginInstitutionRequest loginInstitutionRequest,
            LifeSdkProperties lifeSdkProperties,
            LifeSdkService lifeSdkService,
            ShellService shellService,
            InstitutionService institutionService
    ) {
        if (!shellService.isShellAvailableAndLoggedIn(loginInstitutionRequest.getVxinstitutionuid())) {
            institutionService.loginInstitution(loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey(), lifeSdkProperties.getLifeServer());
        }
        LoggedInstitution loggedInstitution = new LoggedInstitution();
        loggedInstitution.setInstitutionUid(loginInstitutionRequest.getVxinstitutionuid());
        loggedInstitution.setJwtToken(lifeSdkService.getJwtToken(loginInstitutionRequest.getVxinstitutionuid()));
        loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(lifeSdkService.getPublicKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(lifeSdkService.getCredentialKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(lifeSdkService.getPrivateKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));

        return loggedInstitution;
    }

    /**
     * Returns a usable session for the institution, or null. Without a cached entry it logs in
     * fully, through loginInstitution when centralServer is empty and through the central server
     * otherwise, then logs the Life user in to Clickbox and stores the session via
     * createLoginSession. With a cached entry it first renews the JWT when that expires within 30
     * s. It keeps the cached session when its JSESSIONID lives more than 30 s longer, and
     * otherwise logs in to Clickbox again with the freshest LoggedInstitution.
     */
    public LoggedUserDto loginUser(
            LoginInstitutionRequest loginInstitutionRequest,
            LifeSdkProperties lifeSdkProperties,
            LifeSdkService lifeSdkService,
            ShellService shellService,
            InstitutionService institutionService,
            ClickboxRestApiService clickboxRestApiService
    ) {
        if (Objects.isNull(loggedUsers.get(loginInstitutionRequest.getVxinstitutionuid()))) {
            //Vytvor novy login (vcetne keys)
            if (centralServer.equals("")) {
                LoggedInstitution loggedInstitution = loginInstitution(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService);
                if (Objects.nonNull(loggedInstitution)) {
                    ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                    if (loginModelResponseEntity.getStatusCode().is2xxSuccessful()) {
                        return createLoginSession(loggedInstitution, loginModelResponseEntity);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                if (response.getStatusCode().is2xxSuccessful()) {
                    LoggedInstitution loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                    if (loginModelResponseEntity.getStatusCode().is2xxSuccessful()) {
                        return createLoginSession(loggedInstitution, loginModelResponseEntity);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } else {
            LoggedInstitution loggedInstitution = null;
            LoggedUserDto loggedUserDto = loggedUsers.get(loginInstitutionRequest.getVxinstitutionuid());
            // otestovat platnost pouzivaneho jwttokenu, pokud brzy vyprsi nacti jej znovu
            long threshold = Instant.now().toEpochMilli() + (1000 * 30);
            if (threshold >= loggedUserDto.getJwtTokenExpiry()) {
                if (centralServer.equals("")) {
                    loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                } else {
                    ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                    if (response.getStatusCode().is2xxSuccessful()) {
                        loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    }
                }
                // When the central server answers with a non-2xx status, loggedInstitution stays
                // null and the old token stays in the cached entry. The renewed values are written
                // into the object held by the map, so every user of the map sees them.
                if (Objects.nonNull(loggedInstitution)) {
                    loggedUserDto.setJwtToken(loggedInstitution.getJwtToken());
                    loggedUserDto.setJwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()));
                }
            }
            // otestovat delku pouzivaneho jsessionid, pokud vyprsi nacti jej znovu
            threshold = Instant.now().toEpochMilli() + (1000 * 30);
            if (threshold < loggedUserDto.getJSessionIdExpiry()) {
                return loggedUserDto;
            } else {
                // A LoggedInstitution already obtained by the JWT step is reused; otherwise it is
                // fetched here in the same local-or-central way.
                if (Objects.isNull(loggedInstitution)) {
                    if (centralServer.equals("")) {
                        loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                    } else {
                        ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                        if (response.getStatusCode().is2xxSuccessful()) {
                            loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                        }
                    }
                }
                if (Objects.isNull(loggedInstitution)) {
                    return null;
                }
                // createLoginSession builds the session from the response's cookie headers; when
                // it yields null, that null is returned and the previous entry stays in
                // loggedUsers.
                ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                return createLoginSession(loggedInstitution, loginModelResponseEntity);
            }
        }
    }

    /**
     * Turns the Life user's login response into a LoggedUserDto. It decodes the three Base64 keys
     * of the LoggedInstitution into EC keys, takes the working certificate from the LoginModel
     * body, and reads JSESSIONID and its expiry from the response cookies. Returns null when the
     * body is missing, when neither a Cookie nor a Set-Cookie header is present, or on any
     * exception, whose stack trace is printed.
     */
    private LoggedUserDto createLoggedUser(ResponseEntity<LoginModel> loginModelResponseEntity, LoggedInstitution loggedInstitution) {
        try {
            LoginModel loginModel = loginModelResponseEntity.getBody();
            if (Objects.isNull(loginModel)) {
                return null;
            }
            byte[] credKey = Base64.getDecoder().decode(loggedInstitution.getCredentialKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey credentialKey = VxCrypto.createECPrivateKey(credKey, "PKCS#8");
            byte[] privKey = Base64.getDecoder().decode(loggedInstitution.getPrivateKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey privateKey = VxCrypto.createECPrivateKey(privKey, "PKCS#8");
            byte[] pubKey = Base64.getDecoder().decode(loggedInstitution.getPublicKey().getBytes(StandardCharsets.UTF_8));
            ECPublicKey publicKey = VxCrypto.createECPublicKey(pubKey, "X.509");

            HttpHeaders headers = loginModelResponseEntity.getHeaders();

            Map<String, String> cookiesMap = null;

            // Cookie values come first and Set-Cookie values after them, merged into one list that
            // is scanned for expiring cookies.
            List<String> cookiesAll = new ArrayList<>();
            List<String> cookies = headers.get("Cookie");
            List<String> cookiesSet = headers.get("Set-Cookie");
            if (Objects.nonNull(cookies)) {
                cookiesAll.addAll(cookies);
            }
            if (Objects.nonNull(cookiesSet)) {
                cookiesAll.addAll(cookiesSet);
            }

            if (!cookiesAll.isEmpty()) {
                List<String> expiringCookies = new ArrayList<>();
                // Only cookie lines containing "EXPIR" in any letter case are kept. A line such as
                // "JSESSIONID=x; Path=/; Expires=..." reaches Cookies.createCookiesMap, while
                // cookies without an expiry attribute are dropped; the JSESSIONID and Expires
                // entries read below come from this filtered map.
                cookiesAll.forEach(c -> {
                    if (c.toUpperCase().contains("EXPIR")) {
                        expiringCookies.add(c);
                    }
                });
                cookiesMap = Cookies.createCookiesMap(expiringCookies);
            }

            if (Objects.isNull(cookiesMap)) {
                return null;
            } else {
                return LoggedUserDto.builder()
                        .institutionUid(loggedInstitution.getInstitutionUid())
                        .publicKey(publicKey)
                        .privateKey(privateKey)
                        .credentialKey(credentialKey)
                        .workingCredentials(loginModel.getX509Certificate())
                        .jwtToken(loggedInstitution.getJwtToken())
                        .jwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()))
                        .jSessionId(cookiesMap.get("JSESSIONID"))
                        .jSessionIdExpiry(Converters.getExpiryEpochMilis(cookiesMap.get("Expires")))
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the built session in loggedUsers under the institution UID only when the login
     * response carries a Cookie or Set-Cookie header and createLoggedUser returns a session. A
     * null result leaves any earlier entry untouched and is passed back to loginUser.
     */
    private LoggedUserDto createLoginSession(LoggedInstitution loggedInstitution, ResponseEntity<LoginModel> loginModelResponseEntity) {
        if (Objects.nonNull(loginModelResponseEntity.getHeaders().get("Set-Cookie")) ||
                Objects.nonNull(loginModelResponseEntity.getHeaders().get("Cookie"))) {
            LoggedUserDto loggedUserDto = createLoggedUser(loginModelResponseEntity, loggedInstitution);
            if (Objects.nonNull(loggedUserDto)) {
                loggedUsers.put(loggedInstitution.getInstitutionUid(), loggedUserDto);
            }
            return loggedUserDto;
        }
        return null;
    }

    /**
     * Life SSO credentials of the institution: {institutionUid, jwtToken}; 404 when the login fails.
     */
    public ResponseEntity getSSO(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // loginInstitution always uses the local Life shell, even on a node configured with a
            // central server; any failure of the shell login or key lookup becomes 404 with the
            // exception's message.
            LoggedInstitution loggedInstitution = loginInstitution(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService);
            Map<String, Object> sso = new LinkedHashMap<>();
            sso.put("institutionUid", loggedInstitution.getInstitutionUid());
            sso.put("jwtToken", loggedInstitution.getJwtToken());
            return new ResponseEntity(sso, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Life login of the institution for a node that uses this one as its central server: the
     * LoggedInstitution (keys as Base64) with 200, 404 when the login fails.
     */
    public ResponseEntity callLoginInstitution(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            return new ResponseEntity(loginInstitution(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Queues a message for the scheduler (queue type "M") and records it in the outbox as NEW.
     * The text comes as Base64 of UTF-8 and is queued decoded. 200 {reference}; 400 or 404
     * {error} for what the scheduler could never send, so that nothing stays in the queue forever.
     */
    public ResponseEntity<Map<String, Object>> addMessageToQueue(HttpHeaders httpHeaders, SendMailRequest sendMailRequest,
                                                                 HttpServletRequest httpServletRequest, DataSource dataSource) {
        try {
            // An explicitly passed dataSource takes precedence, and the request headers are
            // consulted only when none is given and a servlet request exists; callers without an
            // HTTP request must therefore pass the data source.
            if (Objects.isNull(dataSource) && Objects.nonNull(httpServletRequest)) {
                dataSource = getDataSource(httpServletRequest);
            }
            if (Objects.isNull(dataSource)) {
                return new ResponseEntity(Collections.singletonMap("error", "Nenalezena databáze AIS"), HttpStatus.NOT_FOUND);
            }
            // Sender and receiver only need to contain "@" somewhere, so "a@b" passes and "ab"
            // gives 400; the institution must also have a row in the local institutions table,
            // otherwise 404.
            if (Objects.isNull(sendMailRequest.getSender()) || !sendMailRequest.getSender().contains("@")) {
                return new ResponseEntity(Collections.singletonMap("error", "Neplatný odesílatel: " + sendMailRequest.getSender()), HttpStatus.BAD_REQUEST);
            }
            if (Objects.isNull(sendMailRequest.getReceiver()) || !sendMailRequest.getReceiver().contains("@")) {
                return new ResponseEntity(Collections.singletonMap("error", "Neplatný příjemce: " + sendMailRequest.getReceiver()), HttpStatus.BAD_REQUEST);
            }
            RepositoryBase repositoryBase = new RepositoryBase(dataSource);
            if (repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid()).isEmpty()) {
                return new ResponseEntity(Collections.singletonMap("error", "Neplatná instituce: " + sendMailRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            // Decoding happens before the references are filled in and before any row is written,
            // so text that is not Base64 is refused with 400 and leaves nothing in the outbox or
            // queue. A missing text is queued as "", and the decoded text replaces the Base64 in
            // the request, so the queued JSON carries plain text.
            try {
                sendMailRequest.setText(Objects.isNull(sendMailRequest.getText()) ? ""
                        : new String(Base64.getDecoder().decode(sendMailRequest.getText()), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return new ResponseEntity(Collections.singletonMap("error", "Text zprávy není v Base64: " + e.getMessage()), HttpStatus.BAD_REQUEST);
            }
            // A missing reference or transaction gets a random UUID. The reference ties together
            // the outbox row, its first outboxinfo entry and the queued JSON, and it is the value
            // the caller gets back.
            if (Objects.isNull(sendMailRequest.getReference())) {
                sendMailRequest.setReference(UUID.randomUUID().toString());
            }
            if (Objects.isNull(sendMailRequest.getTransaction())) {
                sendMailRequest.setTransaction(UUID.randomUUID().toString());
            }
            // the scheduler looks up the eRepository link of every attachment
            if (Objects.nonNull(sendMailRequest.getAttachments()) && Objects.isNull(sendMailRequest.getAttachtoerepolinks())) {
                sendMailRequest.setAttachtoerepolinks(new HashMap<>());
            }

            // The outbox row starts with status NEW and without send date, metakey or metadata;
            // dasta keeps the primitive default false.
            Outbox outbox = new Outbox();
            outbox.setReference(sendMailRequest.getReference());
            outbox.setTransaction(sendMailRequest.getTransaction());
            outbox.setSender(sendMailRequest.getSender());
            outbox.setReceiver(sendMailRequest.getReceiver());
            outbox.setReceiverCgmnumber(sendMailRequest.getCgmnumber());
            outbox.setStatus(OutboxStatus.NEW);
            repositoryBase.addToOutbox(outbox);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(sendMailRequest.getReference());
            outboxInfo.setStatus(OutboxStatus.NEW);
            outboxInfo.setStatusDate(LocalDateTime.now());
            repositoryBase.addToOutboxInfo(outboxInfo, false);

            // The job is stored last, after both outbox rows, as the Gson JSON of the whole
            // request turned into bytes by getBytes() with the platform default charset.
            Queue queue = new Queue();
            queue.setType("M");
            queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
            repositoryBase.addToQueue(queue);
            return new ResponseEntity(Collections.singletonMap("reference", sendMailRequest.getReference()), HttpStatus.OK);
        } catch (Exception e) {
            // Any other failure, database errors included, is logged and answered with 404
            // carrying the exception message.
            logger.error("addMessageToQueue - " + e.getMessage());
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Marks the received mail as read in the AIS: 200 {reference}, 404 for an unknown reference.
     */
    public ResponseEntity updateMailReadAis(SendMailRequest sendMailRequest, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            // A null reference short-circuits before the database is queried; otherwise a count of
            // 0 means the local inbox does not hold that message.
            if (Objects.isNull(sendMailRequest.getReference()) || repositoryBase.countInboxReference(sendMailRequest.getReference()) == 0) {
                return new ResponseEntity(Collections.singletonMap("error", "Neznámá zpráva: " + sendMailRequest.getReference()), HttpStatus.NOT_FOUND);
            }
            repositoryBase.updateInboxReadAisDate(sendMailRequest.getReference(), LocalDateTime.now());
            return new ResponseEntity(Collections.singletonMap("reference", sendMailRequest.getReference()), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Sent mails read from Clickbox, decrypted. The request holds vxinstitutionuid,
     * institutionkey and optionally timestamp (sent after, ISO local date-time).
     */
    public ResponseEntity getOutbox(Map<String, String> request) {
        return getMailbox(request, EmailBox.OUTBOX);
    }

    /**
     * Received mails read from Clickbox, decrypted; the request as for getOutbox.
     */
    public ResponseEntity getInbox(Map<String, String> request) {
        return getMailbox(request, EmailBox.INBOX);
    }

    /**
     * Sent mails from the local outbox, decrypted. The request holds vxinstitutionuid,
     * institutionkey and one of reference, receivercgmnumber or receiver, else all; timestamp
     * limits all but reference.
     */
    public ResponseEntity getOutboxCached(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            // The institution row is looked up first, and login is attempted only when it exists,
            // so an unknown UID gives the same 404 as a failed login without contacting Life or
            // Clickbox. The session is used for its private key, which decryptMail needs for each
            // mail's metadata.
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(request.get("vxinstitutionuid"));
            LoggedUserDto user = institutions.isEmpty() ? null : login(createLoginRequest(request));
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + request.get("vxinstitutionuid")), HttpStatus.NOT_FOUND);
            }
            // Mails are selected by the e-mail of the first institution row returned, not by the
            // UID.
            String email = institutions.get(0).getEmail();
            // A timestamp that is not a full ISO local date-time, for example one without a time
            // part, makes LocalDateTime.parse throw, and the whole call ends in 404.
            LocalDateTime timestamp = LocalDateTime.parse(request.getOrDefault("timestamp", ZERO_TIME));
            List<Outbox> outbox;
            // Only the first key present counts, in this order: reference (timestamp ignored),
            // receivercgmnumber, receiver, then all mails after timestamp. A request with both
            // reference and receiver filters by reference alone.
            if (request.containsKey("reference")) {
                outbox = repositoryBase.getOutboxByReference(email, request.get("reference"));
            } else if (request.containsKey("receivercgmnumber")) {
                outbox = repositoryBase.getOutboxByReceiverCgmNumber(email, request.get("receivercgmnumber"), timestamp);
            } else if (request.containsKey("receiver")) {
                outbox = repositoryBase.getOutboxByReceiver(email, request.get("receiver"), timestamp);
            } else {
                outbox = repositoryBase.getOutboxByTimestamp(email, timestamp);
            }
            List<Map<String, Object>> mails = new ArrayList<>();
            // A row whose metakey or metadata is missing or cannot be decrypted is still listed,
            // with subject and text null; its attachments come from the eRepository columns of the
            // local attachments table.
            outbox.forEach(o -> mails.add(createMailResponse(o.getReference(), o.getTransaction(), o.getSender(), o.getReceiver(), o.getSendDate(),
                    decryptMail(user, o.getMetakey(), o.getMetadata()), getAttachments(repositoryBase, o.getReference()))));
            return new ResponseEntity(mails, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Received mails from the local inbox, decrypted. The request holds vxinstitutionuid,
     * institutionkey and one of reference, sendercgmnumber, sender or readais (true/false), else
     * all; timestamp limits sender, sendercgmnumber and all.
     */
    public ResponseEntity getInboxCached(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(request.get("vxinstitutionuid"));
            LoggedUserDto user = institutions.isEmpty() ? null : login(createLoginRequest(request));
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + request.get("vxinstitutionuid")), HttpStatus.NOT_FOUND);
            }
            String email = institutions.get(0).getEmail();
            LocalDateTime timestamp = LocalDateTime.parse(request.getOrDefault("timestamp", ZERO_TIME));
            List<Inbox> inbox;
            // The precedence is the same as in getOutboxCached: reference, sendercgmnumber,
            // sender, readais, then all mails after timestamp.
            if (request.containsKey("reference")) {
                inbox = repositoryBase.getInboxByReference(email, request.get("reference"));
            } else if (request.containsKey("sendercgmnumber")) {
                inbox = repositoryBase.getInboxBySenderCgmNumber(email, request.get("sendercgmnumber"), timestamp);
            } else if (request.containsKey("sender")) {
                inbox = repositoryBase.getInboxBySender(email, request.get("sender"), timestamp);
            } else if (request.containsKey("readais")) {
                // readais ignores the timestamp; Boolean.parseBoolean gives true only for "true"
                // in any letter case, so "TRUE" gives true and "yes" gives false.
                inbox = repositoryBase.getInboxByReadAis(email, Boolean.parseBoolean(request.get("readais")));
            } else {
                inbox = repositoryBase.getInboxByTimestamp(email, timestamp);
            }
            List<Map<String, Object>> mails = new ArrayList<>();
            inbox.forEach(i -> mails.add(createMailResponse(i.getReference(), i.getTransaction(), i.getSender(), i.getReceiver(), i.getDate(),
                    decryptMail(user, i.getMetakey(), i.getMetadata()), getAttachments(repositoryBase, i.getReference()))));
            return new ResponseEntity(mails, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Number of mails in the institution's Clickbox inbox: 200 {size}, 404 when the login fails.
     */
    public ResponseEntity getInboxSize(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            LoggedUserDto user = login(loginInstitutionRequest);
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            // The count is asked of Clickbox with the session's JSESSIONID and the box name INBOX,
            // not taken from the local inbox table.
            return new ResponseEntity(Collections.singletonMap("size", clickboxRestApiService.getMailCount(user.getJSessionId(), EmailBox.INBOX.name())), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Mails in the local inbox not yet read in the AIS: 200 {count, new}, 404 for an unknown
     * institution.
     */
    public ResponseEntity getNewFromCache(LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(loginInstitutionRequest.getVxinstitutionuid());
            if (institutions.isEmpty()) {
                return new ResponseEntity(Collections.singletonMap("error", "Neplatná instituce: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            // The count is taken for the first row's e-mail, and new is only count > 0: 3 gives
            // {count: 3, new: true}, 0 gives {count: 0, new: false}.
            int count = repositoryBase.countInboxUnread(institutions.get(0).getEmail());
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("count", count);
            response.put("new", count > 0);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * 200 when the institution can log in to Clickbox, else 404.
     */
    public ResponseEntity checkAccount(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // A cached session whose JWT and JSESSIONID are both valid for more than 30 s counts
            // as success without any network call; only a missing or expiring session triggers a
            // login.
            if (Objects.nonNull(login(loginInstitutionRequest))) {
                return new ResponseEntity(HttpStatus.OK);
            }
            return new ResponseEntity(Collections.singletonMap("error", "Účet nenalezen: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * 200 when the institution is listed in [config] of clickbox.config and its config file
     * exists, else 404.
     */
    public ResponseEntity institutionExists(LoginInstitutionRequest loginInstitutionRequest) {
        String institutionConfig = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", loginInstitutionRequest.getVxinstitutionuid());
        // [config] maps the UID to a file path relative to the server path. An empty value means
        // the UID is not listed, and a listed UID whose file no longer exists still gives 404.
        if (!institutionConfig.isEmpty() && Files.exists(Paths.get(Config.getServerPath(), institutionConfig))) {
            return new ResponseEntity(HttpStatus.OK);
        }
        return new ResponseEntity(Collections.singletonMap("error", "Instituce není registrována: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
    }

    /**
     * The institution's row of the local database with 200, 404 when there is none.
     */
    public ResponseEntity getInstitutionStatus(LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        try {
            List<Institutions> institutions = new RepositoryBase(getDataSource(httpServletRequest)).getInstitutionByUID(loginInstitutionRequest.getVxinstitutionuid());
            if (institutions.isEmpty()) {
                return new ResponseEntity(Collections.singletonMap("error", "Neplatná instituce: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            return new ResponseEntity(institutions.get(0), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Sets the institution's Clickbox account active or inactive (Institutions.active): 200
     * {active}, 404 when the login fails.
     */
    public ResponseEntity changeInstitutionStatus(Institutions institution) {
        try {
            // The login uses the UID and key from the Institutions body. The answer of
            // changeAccountStatus is returned unchanged, status and body included, and the local
            // institutions row is not touched here.
            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(institution.getVxinstitutionuid());
            loginInstitutionRequest.setInstitutionkey(institution.getInstitutionkey());
            LoggedUserDto user = login(loginInstitutionRequest);
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + institution.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            return clickboxRestApiService.changeAccountStatus(user.getJSessionId(), institution.isActive());
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Registers a new institution in Life with the e-mail of the registration form. 200 with the
     * Institutions (UID, key, form values, registrationMetadata = Base64 of the form's JSON,
     * registrationProtocol); 400 {error} for a missing e-mail or a refused registration; 503
     * without a body when Life or Clickbox cannot be reached.
     */
    public ResponseEntity<Object> institutionRegistration(Map<String, Object> institutionProperties, HttpHeaders httpHeaders) {
        String email = getValue(institutionProperties, "email");
        // The e-mail is checked before Life and Clickbox are probed, so a form without e-mail gets
        // 400 without any network call; a blank value such as "  " counts as missing.
        if (Objects.isNull(email) || email.trim().isEmpty()) {
            return new ResponseEntity(Collections.singletonMap("error", "Chybí e-mail instituce"), HttpStatus.BAD_REQUEST);
        }
        if (!isLifeAndClickboxAlive()) {
            return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        }
        try {
            // Nothing is written to the database or to config files here; the new UID and
            // institution key exist only in the returned body.
            LoginInstitutionRequest registered = institutionService.registerInstitution(email, lifeSdkProperties.getLifeServer());
            Institutions institution = new Institutions();
            institution.setVxinstitutionuid(registered.getVxinstitutionuid());
            institution.setInstitutionkey(registered.getInstitutionkey());
            institution.setCgmnumber(getValue(institutionProperties, "cgmnumber"));
            institution.setEmail(email);
            institution.setLanguage(getValue(institutionProperties, "language"));
            institution.setSapid(getValue(institutionProperties, "sapid"));
            institution.setTest(isTestServer);
            // the environment travels with the form into the Clickbox properties (participant directory test flag)
            institutionProperties.putIfAbsent("test", String.valueOf(isTestServer));
            // putIfAbsent keeps a test value the form already carries. The metadata is encoded
            // after it, so whoever later decodes registrationMetadata, as activateInstitution
            // does, finds the flag.
            institution.setRegistrationMetadata(Base64.getEncoder().encodeToString(new Gson().toJson(institutionProperties).getBytes(StandardCharsets.UTF_8)));
            // %n is the platform line separator and the date is printed by LocalDateTime.toString;
            // a missing cgmnumber appears as the text "null" because String.format prints null
            // that way.
            institution.setRegistrationProtocol(String.format("Registrace instituce %s%nE-mail: %s%nCGM číslo: %s%nLife server: %s%nDatum: %s",
                    registered.getVxinstitutionuid(), email, institution.getCgmnumber(), lifeSdkProperties.getLifeServer(), LocalDateTime.now()));
            return new ResponseEntity<>(institution, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("institutionRegistration - " + e.getMessage());
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Stores a registered institution (the body of institutionRegistration or its summary) in the
     * AIS database named by the headers and writes its config file, listed in [config]. Errors are
     * only logged.
     */
    public void updateRepositoryInstitutionData(Object body, HttpHeaders httpHeaders) {
        try {
            // findAndRegisterModules lets Jackson use modules found on the classpath, such as the
            // Java time module that LocalDateTime fields need; the body may be the Institutions of
            // institutionRegistration or a map with the same property names.
            Institutions institution = new ObjectMapper().findAndRegisterModules().convertValue(body, Institutions.class);
            if (Objects.isNull(institution.getVxinstitutionuid())) {
                logger.error("updateRepositoryInstitutionData - registrace bez UID instituce");
                return;
            }
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpHeaders.getFirst("X-CGM-AISURL"), httpHeaders.getFirst("X-CGM-AISTYPE")));
            // A new UID is inserted as active and Life-registered with the current time; for a
            // known UID only the active status is set to true again, and its other columns stay as
            // stored. In both cases the default config file is then written from the body's
            // values.
            if (repositoryBase.getInstitutionByUID(institution.getVxinstitutionuid()).isEmpty()) {
                institution.setActive(true);
                institution.setLifeRegistered(true);
                institution.setLifeRegistrationDate(LocalDateTime.now());
                repositoryBase.addToInstitutions(institution);
            } else {
                repositoryBase.updateInstitutionStatus(institution.getVxinstitutionuid(), true);
            }
            Config.createInstitutionDefaultConfigFile(institution.getSapid(), institution.getCgmnumber(), institution.getVxinstitutionuid(),
                    institution.getInstitutionkey(), institution.getEmail(), institution.getLanguage(), String.valueOf(institution.isTest()));
        } catch (Exception e) {
            logger.error("updateRepositoryInstitutionData - " + e.getMessage());
        }
    }

    /**
     * The registration summary for the client, from the registration body alone: 503 without a
     * body when there is no body, 400 {error} when it carries an error, else 200 with the values
     * updateRepositoryInstitutionData needs, so that a summary passed in again gives the same.
     */
    public ResponseEntity createRegistrationSummary(Object body) {
        if (Objects.isNull(body)) {
            return new ResponseEntity(HttpStatus.SERVICE_UNAVAILABLE);
        }
        try {
            // A body whose values do not fit the Institutions types, for example text where a
            // boolean is expected, makes convertValue throw, giving 400 with Jackson's message.
            Institutions institution = new ObjectMapper().findAndRegisterModules().convertValue(body, Institutions.class);
            if (Objects.nonNull(institution.getError()) && !institution.getError().isEmpty()) {
                return new ResponseEntity(Collections.singletonMap("error", institution.getError()), HttpStatus.BAD_REQUEST);
            }
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("vxinstitutionuid", institution.getVxinstitutionuid());
            summary.put("institutionkey", institution.getInstitutionkey());
            summary.put("cgmnumber", institution.getCgmnumber());
            summary.put("email", institution.getEmail());
            summary.put("language", institution.getLanguage());
            summary.put("sapid", institution.getSapid());
            summary.put("test", institution.isTest());
            summary.put("registrationMetadata", institution.getRegistrationMetadata());
            summary.put("registrationProtocol", institution.getRegistrationProtocol());
            return new ResponseEntity(summary, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Activates the institution as the scheduler's checkInstitutionStatus does: sets the Life and
     * Clickbox activation flags of its row and pushes the registration form (with the request's
     * values and activationdate) to its Clickbox properties. 200 with the row, 400 {error}, 503
     * when Life or Clickbox cannot be reached.
     */
    public ResponseEntity activateInstitution(Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {
        // Reachability is checked before any database or login work, so an unreachable Life or
        // Clickbox gives 503 without changing any row.
        if (!isLifeAndClickboxAlive()) {
            return new ResponseEntity(Collections.singletonMap("error", "Life/Clickbox není dostupný"), HttpStatus.SERVICE_UNAVAILABLE);
        }
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            // UID and key are read through getValue, so non-text values in the request are turned
            // into text; an unknown UID or a failed login gives 400 here, not 404.
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(getValue(institutionProperties, "vxinstitutionuid"));
            LoggedUserDto user = institutions.isEmpty() ? null : login(createLoginRequest(institutionProperties));
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + getValue(institutionProperties, "vxinstitutionuid")), HttpStatus.BAD_REQUEST);
            }
            Institutions institution = institutions.get(0);
            // Life registration and activation dates are set only on the first activation, so a
            // repeated call keeps the original dates, while superpinCreated is set every time.
            // This first update is saved before the working certificate is checked, so a 400 for a
            // missing certificate still leaves these flags stored.
            if (!institution.isLifeRegistered()) {
                institution.setLifeRegistered(true);
                institution.setLifeRegistrationDate(LocalDateTime.now());
            }
            if (!institution.isLifeActivated()) {
                institution.setLifeActivated(true);
                institution.setLifeActivationDate(LocalDateTime.now());
            }
            institution.setSuperpinCreated(true);
            repositoryBase.updateInstitutions(institution);
            if (Objects.isNull(user.getWorkingCredentials())) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituce nemá pracovní certifikát Clickbox"), HttpStatus.BAD_REQUEST);
            }

            Map<String, Object> metaData = new HashMap<>();
            if (Objects.nonNull(institution.getRegistrationMetadata())) {
                // registrationMetadata holds Base64 of UTF-8 JSON. Gson parses it into an untyped
                // Map, where JSON numbers become Double, so a stored 5 is later written to
                // Clickbox as "5.0".
                metaData.putAll(new Gson().fromJson(new String(Base64.getDecoder().decode(institution.getRegistrationMetadata()), StandardCharsets.UTF_8), Map.class));
            }
            // Clearing metadata and protocol in the second update means a later activation no
            // longer finds the stored form and pushes only the request's values.
            institution.setRegistrationMetadata(null);
            institution.setRegistrationProtocol(null);
            // The Clickbox activation date is set only on the first activation; the
            // activation-link flag is set together with it only when it was not already set.
            if (!institution.isClickboxActivated()) {
                institution.setClickboxActivated(true);
                institution.setClickboxActivationDate(LocalDateTime.now());
                if (!institution.isClickboxActivationLink()) {
                    institution.setClickboxActivationLink(true);
                    institution.setClickboxActivationLinkDate(LocalDateTime.now());
                }
            }
            institution.setActive(true);
            repositoryBase.updateInstitutions(institution);

            // Request values are added after the stored form, so they replace equal keys.
            // activationdate is the Life activation date as ISO text, which stays the same on
            // repeated calls. The map keeps the vxinstitutionuid and institutionkey used for the
            // login, which updateClickboxInstitutionProperties requires.
            metaData.putAll(institutionProperties);
            metaData.put("activationdate", institution.getLifeActivationDate().toString());
            // A failing property update returns its own response, with a JSON text body, after
            // both row updates have already been saved.
            ResponseEntity<String> response = updateClickboxInstitutionProperties(metaData);
            if (!response.getStatusCode().is2xxSuccessful()) {
                return response;
            }
            return new ResponseEntity(institution, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * A new activation link for the institution, which Clickbox also sends to its e-mail: 200
     * {activationLink}, 404 when the login fails.
     */
    public ResponseEntity activationLinkInstitution(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            LoggedUserDto user = login(loginInstitutionRequest);
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            return new ResponseEntity(Collections.singletonMap("activationLink", clickboxRestApiService.createActivationLink(user.getJSessionId())), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * The institution's Clickbox properties as {property: value}; 404 when the login fails.
     */
    public ResponseEntity getClickboxInstitutionProperties(LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        try {
            LoggedUserDto user = login(loginInstitutionRequest);
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + loginInstitutionRequest.getVxinstitutionuid()), HttpStatus.NOT_FOUND);
            }
            Map<String, String> properties = new LinkedHashMap<>();
            // The LinkedHashMap keeps Clickbox's order of properties; a name that appears twice
            // keeps its last value.
            for (ClickboxPropertyDto property : clickboxRestApiService.getClickboxProperties(user.getJSessionId())) {
                properties.put(property.getProperty(), property.getValue());
            }
            return new ResponseEntity(properties, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Every Clickbox institution with a CGM number as participant directory XML, as
     * ParticipantDirectory.createParticipantDirectory builds it. 404 on failure.
     */
    public ResponseEntity getClickboxInstitutionPropertiesAll() {
        try {
            return new ResponseEntity(ParticipantDirectory.createParticipantDirectory(clickboxRestApiService), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Writes the map's values (all but institutionkey; lists as "[a, b]") to the Clickbox
     * properties of the institution vxinstitutionuid/institutionkey. 200 with the properties as
     * JSON {property: value}; 400 {error}; 503 when Life or Clickbox cannot be reached.
     */
    public ResponseEntity<String> updateClickboxInstitutionProperties(Map<String, Object> institutionProperties) {
        Gson gson = new Gson();
        String uid = getValue(institutionProperties, "vxinstitutionuid");
        // Both values are checked before the reachability probe, so a missing key costs no network
        // call. All bodies here are JSON text built by Gson, matching the ResponseEntity<String>
        // return type.
        if (Objects.isNull(uid) || Objects.isNull(getValue(institutionProperties, "institutionkey"))) {
            return new ResponseEntity<>(gson.toJson(Collections.singletonMap("error", "Chybí vxinstitutionuid nebo institutionkey")), HttpStatus.BAD_REQUEST);
        }
        if (!isLifeAndClickboxAlive()) {
            return new ResponseEntity<>(gson.toJson(Collections.singletonMap("error", "Life/Clickbox není dostupný")), HttpStatus.SERVICE_UNAVAILABLE);
        }
        try {
            LoggedUserDto user = login(createLoginRequest(institutionProperties));
            if (Objects.isNull(user)) {
                return new ResponseEntity<>(gson.toJson(Collections.singletonMap("error", "Instituci nelze přihlásit: " + uid)), HttpStatus.BAD_REQUEST);
            }
            // Arrays.asList returns a fixed-size list, so the properties are copied into an
            // ArrayList so that new ones can be appended below.
            List<ClickboxPropertyDto> properties = new ArrayList<>(Arrays.asList(clickboxRestApiService.getClickboxProperties(user.getJSessionId())));
            // Each entry except institutionkey and null values is matched to an existing property
            // by name, ignoring case, so "Language" updates "language"; an unknown key is appended
            // as a new property. String.valueOf turns a list into "[a, b]" and a boolean into
            // "true", and vxinstitutionuid is written as a property like any other key.
            institutionProperties.forEach((key, value) -> {
                if (key.equals("institutionkey") || Objects.isNull(value)) {
                    return;
                }
                ClickboxPropertyDto property = properties.stream().filter(p -> key.equalsIgnoreCase(p.getProperty())).findFirst().orElseGet(() -> {
                    ClickboxPropertyDto p = new ClickboxPropertyDto();
                    p.setProperty(key);
                    properties.add(p);
                    return p;
                });
                property.setValue(String.valueOf(value));
            });
            String language = getValue(institutionProperties, "language");
            if (Objects.isNull(language)) {
                // Without language in the map, the value is read from [institution] of the
                // institution's own config file, whose path [config] of clickbox.config gives
                // relative to the server path.
                language = Config.getConfigVariable(Paths.get(Config.getServerPath(), Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)), "institution", "language");
            }
            ResponseEntity<String> response = clickboxRestApiService.updateClickboxProperties(properties, user.getJSessionId(), language);
            // A non-2xx answer from Clickbox is returned unchanged; on success the body lists
            // every property sent, including those left unchanged.
            if (!response.getStatusCode().is2xxSuccessful()) {
                return response;
            }
            Map<String, String> updated = new LinkedHashMap<>();
            properties.forEach(p -> updated.put(p.getProperty(), p.getValue()));
            return new ResponseEntity<>(gson.toJson(updated), HttpStatus.OK);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            return new ResponseEntity<>(gson.toJson(Collections.singletonMap("error", String.valueOf(e.getMessage()))), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Number of jobs waiting in the queue: 200 {count}, 404 on a database error.
     */
    public ResponseEntity getQueueCount(HttpServletRequest httpServletRequest) {
        try {
            return new ResponseEntity(Collections.singletonMap("count", new RepositoryBase(getDataSource(httpServletRequest)).countQueue()), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Adds or updates the participant in the local participants table; errors are only logged.
     */
    public void updatePD(Participants participants, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(httpServletRequest));
            // A count above 0 for the cgmnumber leads to an update of the stored participant; 0
            // leads to an insert of a new row.
            if (repositoryBase.countParticipantsByCgmnumber(participants.getCgmnumber()) > 0) {
                repositoryBase.updateParticipants(participants);
            } else {
                repositoryBase.addToParticipants(participants);
            }
        } catch (Exception e) {
            logger.error("updatePD - " + e.getMessage());
        }
    }

    /**
     * Export (isImport false) reads the text of the config file of institution id; import writes
     * the given text as <id>.config and lists it in [config]. 200 with the ConfigExchange, 400
     * with its error set.
     */
    public ResponseEntity<ConfigExchange> configExchange(boolean isImport, ConfigExchange configExchange, HttpServletRequest httpServletRequest) {
        try {
            // A blank id such as "  " is refused before any file is read or written; the same
            // ConfigExchange object comes back with its error set.
            if (Objects.isNull(configExchange.getId()) || configExchange.getId().trim().isEmpty()) {
                configExchange.setError("Chybí UID instituce");
                return new ResponseEntity<>(configExchange, HttpStatus.BAD_REQUEST);
            }
            if (isImport) {
                if (Objects.isNull(configExchange.getConfig()) || configExchange.getConfig().isEmpty()) {
                    configExchange.setError("Chybí konfigurace instituce " + configExchange.getId());
                    return new ResponseEntity<>(configExchange, HttpStatus.BAD_REQUEST);
                }
                // The file is written next to clickbox.config as <id>.config and replaces an
                // existing file of that name; only after a successful write is the id listed in
                // [config], so a failed write leaves the listing unchanged.
                Files.write(Config.getClickboxConfigPath().resolveSibling(configExchange.getId() + ".config"),
                        configExchange.getConfig().getBytes(StandardCharsets.UTF_8));
                Config.addInstitutionToClickboxConfigFile(configExchange.getId());
            } else {
                // Export reads the file listed in [config], relative to the server path, and
                // returns its whole content as UTF-8 text in config; an unlisted id gives 400
                // without reading any file.
                String institutionConfig = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", configExchange.getId());
                if (institutionConfig.isEmpty()) {
                    configExchange.setError(String.format("Neplatné UID %s", configExchange.getId()));
                    return new ResponseEntity<>(configExchange, HttpStatus.BAD_REQUEST);
                }
                configExchange.setConfig(new String(Files.readAllBytes(Paths.get(Config.getServerPath(), institutionConfig)), StandardCharsets.UTF_8));
            }
            return new ResponseEntity<>(configExchange, HttpStatus.OK);
        } catch (Exception e) {
            configExchange.setError(e.getMessage());
            return new ResponseEntity<>(configExchange, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Sets the given folders (inbox, outbox, archive, error) in [dir] of the institution's config
     * and creates them. 200 with the resulting [dir] values, 400 {error}.
     */
    public ResponseEntity configDirectoriesChange(ConfigDirectories configDirectories) {
        String institutionConfig = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", configDirectories.getId());
        if (institutionConfig.isEmpty()) {
            return new ResponseEntity(Collections.singletonMap("error", String.format("Neplatné UID %s", configDirectories.getId())), HttpStatus.BAD_REQUEST);
        }
        Path institutionConfigPath = Paths.get(Config.getServerPath(), institutionConfig);
        // Folders are handled in the order inbox, outbox, archive, error, and null or empty values
        // are skipped, so their current [dir] entries stay. Each folder is created, with missing
        // parents, before its entry is written, so a failed creation leaves that entry unchanged
        // while entries written earlier in the loop remain.
        Map<String, String> directories = new LinkedHashMap<>();
        directories.put("inbox", configDirectories.getInbox());
        directories.put("outbox", configDirectories.getOutbox());
        directories.put("archive", configDirectories.getArchive());
        directories.put("error", configDirectories.getError());
        try {
            for (Map.Entry<String, String> directory : directories.entrySet()) {
                if (Objects.nonNull(directory.getValue()) && !directory.getValue().isEmpty()) {
                    Files.createDirectories(Paths.get(directory.getValue()));
                    Config.modifyInstitutionConfigProperty(institutionConfigPath, "dir", directory.getKey(), directory.getValue());
                }
            }
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.BAD_REQUEST);
        }
        // The answer is the whole [dir] section after the change, including entries the request
        // did not name.
        return new ResponseEntity(Config.getConfigVariablesByName(institutionConfigPath, "dir"), HttpStatus.OK);
    }

    /**
     * A random pronounceable e-mail address for a registration form: 200 {email}.
     */
    public ResponseEntity institutionEmailGenerate() {
        String samohlasky = "[aeiouy]";
        String souhlasky = "[bcdfghjklmnpqrstvwxz]";
        // The pattern is consonant-vowel three times, so every nick has six letters, such as
        // "bakuto", with y counted as a vowel.
        Generex generex = new Generex(souhlasky + samohlasky + souhlasky + samohlasky + souhlasky + samohlasky);
        String nick;
        // New nicks are drawn until BlacklistedWords does not reject one; then the fixed domain is
        // appended.
        do {
            nick = generex.random();
        } while (BlacklistedWords.isBlacklisted(nick));
        return new ResponseEntity(Collections.singletonMap("email", nick + "@mail.example"), HttpStatus.OK);
    }

    /**
     * Routes every session need of this class through loginUser with this instance's own Life and
     * Clickbox services.
     */
    private LoggedUserDto login(LoginInstitutionRequest loginInstitutionRequest) {
        return loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
    }

    /**
     * Builds a login request from the vxinstitutionuid and institutionkey entries of any map,
     * converted to text; missing entries stay null.
     */
    private static LoginInstitutionRequest createLoginRequest(Map<String, ?> request) {
        LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
        loginInstitutionRequest.setVxinstitutionuid(getValue(request, "vxinstitutionuid"));
        loginInstitutionRequest.setInstitutionkey(getValue(request, "institutionkey"));
        return loginInstitutionRequest;
    }

    /**
     * Returns the entry as text, or null when the key is absent or maps to null; String.valueOf
     * turns Boolean.TRUE into "true" and a Gson Double 5.0 into "5.0".
     */
    private static String getValue(Map<String, ?> map, String key) {
        return Objects.isNull(map.get(key)) ? null : String.valueOf(map.get(key));
    }

    /**
     * Life (not asked on a node with a central server, which logs in through it) and Clickbox
     * answer.
     */
    private boolean isLifeAndClickboxAlive() {
        try {
            // Without a central server, a new shell asks the Life catalog for its version and is
            // disposed; with a central server this step is skipped. Clickbox counts as alive when
            // getDomainNames returns without exception, and any exception is logged and gives
            // false.
            if (centralServer.equals("")) {
                Shell primaryShell = shellService.newShell(null);
                primaryShell.getCatalogService().getVersion();
                primaryShell.dispose();
            }
            clickboxRestApiService.getDomainNames();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * Mails of the Clickbox box (500 a page until an empty page), decrypted.
     */
    private ResponseEntity getMailbox(Map<String, String> request, EmailBox box) {
        try {
            LoggedUserDto user = login(createLoginRequest(request));
            if (Objects.isNull(user)) {
                return new ResponseEntity(Collections.singletonMap("error", "Instituci nelze přihlásit: " + request.get("vxinstitutionuid")), HttpStatus.NOT_FOUND);
            }
            // The request's timestamp is read as local time and converted to UTC before it is sent
            // to Clickbox as the lower bound.
            LocalDateTime from = Converters.convertToUtc(LocalDateTime.parse(request.getOrDefault("timestamp", ZERO_TIME)));
            List<Map<String, Object>> mails = new ArrayList<>();
            // Paging: startAt grows by 500 after each page and the loop ends after the first empty
            // page, so 1,200 mails take four calls (500, 500, 200, 0) and an empty box takes one.
            int startAt = 0;
            final int maxResults = 500;
            List<SecureMailModel> page;
            do {
                page = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), box.name(), from, startAt, maxResults).getSecureMailModels();
                for (SecureMailModel secureMailModel : page) {
                    SecureMailDto secureMail = secureMailModel.getSecureMail();
                    // The crypted session key comes from the SecureMailModel and the encrypted
                    // metadata from the mail itself; when decryption yields null, the mail is
                    // still listed with null receiver, subject and text and no attachments.
                    MetaDataDto metaData = decryptMail(user, secureMailModel.getSessionKey().getCryptedSessionKey(), secureMail.getMetaData());
                    List<Map<String, String>> attachments = new ArrayList<>();
                    if (Objects.nonNull(metaData)) {
                        // Attachments of Clickbox mails carry their Clickbox reference as fileId
                        // and null as repository, while the cached listings give the eRepository
                        // file id and repository.
                        metaData.getAttachments().forEach(a -> attachments.add(createAttachmentResponse(a.getName(), a.getReference(), null)));
                    }
                    // The receiver is the first address of the metadata's to list, or null when
                    // that list is empty; sendOn is converted from zoned to local time for the
                    // date.
                    mails.add(createMailResponse(secureMail.getReference(), secureMail.getTransaction(), secureMail.getSenderMail(),
                            Objects.isNull(metaData) || metaData.getTo().isEmpty() ? null : metaData.getTo().get(0),
                            Converters.zdtToLocal(secureMail.getSendOn()), metaData, attachments));
                }
                startAt += maxResults;
            } while (page.size() > 0);
            return new ResponseEntity(mails, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * The metadata of a mail, null when it is missing or cannot be decrypted.
     */
    private MetaDataDto decryptMail(LoggedUserDto user, String cryptedSessionKey, String metaData) {
        if (Objects.isNull(cryptedSessionKey) || Objects.isNull(metaData)) {
            return null;
        }
        try {
            return clickboxRestApiService.decryptMail(cryptedSessionKey, metaData, user.getPrivateKey());
        } catch (Exception e) {
            // A decryption error is logged and becomes null, so one undecryptable mail does not
            // fail the whole listing.
            logger.error("decryptMail - " + e.getMessage());
            return null;
        }
    }

    /**
     * Attachment entries of a locally stored mail, built from the name, eRepository file id and
     * eRepository repository returned by getAttachmentsERepo for the reference.
     */
    private static List<Map<String, String>> getAttachments(RepositoryBase repositoryBase, String reference) {
        List<Map<String, String>> attachments = new ArrayList<>();
        repositoryBase.getAttachmentsERepo(reference).forEach(a -> attachments.add(createAttachmentResponse(a.getName(), a.getERepositoryFileId(), a.getERepositoryRepo())));
        return attachments;
    }

    /**
     * One attachment entry with keys in the fixed order name, fileId, repository; null values stay
     * as null entries in the JSON.
     */
    private static Map<String, String> createAttachmentResponse(String name, String fileId, String repository) {
        Map<String, String> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("fileId", fileId);
        attachment.put("repository", repository);
        return attachment;
    }

    /**
     * One mail of a listing: reference, transaction, sender, receiver, date, subject, text and
     * attachments (name, fileId, repository).
     */
    private static Map<String, Object> createMailResponse(String reference, String transaction, String sender, String receiver,
                                                          LocalDateTime date, MetaDataDto metaData, List<Map<String, String>> attachments) {
        // The LinkedHashMap keeps this key order in the JSON. The date is LocalDateTime.toString,
        // which omits zero seconds, so a quarter past ten shows as 10:15 rather than 10:15:00.
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("reference", reference);
        mail.put("transaction", transaction);
        mail.put("sender", sender);
        mail.put("receiver", receiver);
        mail.put("date", Objects.isNull(date) ? null : date.toString());
        mail.put("subject", Objects.isNull(metaData) ? null : metaData.getSubject());
        mail.put("text", Objects.isNull(metaData) ? null : metaData.getBodyHTMLEditor());
        mail.put("attachments", attachments);
        return mail;
    }

    /**
     * E-mail of the participant with this CGM number in the participant directory, "" when it is
     * not there.
     */
    public String getEmailOfParticipant(String cgmNumber) {
        // Only the CGM number is used for the lookup; a participant without Clickbox data and one
        // whose Clickbox e-mail is null both give "".
        Participant participant = ClickboxFileService.getParticipantInfo(cgmNumber, null, null, null);
        if (Objects.isNull(participant) || Objects.isNull(participant.getClickbox())) {
            return "";
        }
        return Objects.toString(participant.getClickbox().getEmail(), "");
    }

    /**
     * The participant found by CGM number, or else by ICO/ICP/ICZ, as XML; "" when there is none.
     */
    public String getParticipant(String cgmNumber, String ico, String icp, String icz) {
        Participant participant = ClickboxFileService.getParticipantInfo(cgmNumber, ico, icp, icz);
        if (Objects.isNull(participant)) {
            return "";
        }
        try {
            // Jackson's XmlMapper writes the Participant as XML; a serialisation error is rethrown
            // as ClickboxException with its message.
            return new XmlMapper().writeValueAsString(participant);
        } catch (JsonProcessingException e) {
            throw new ClickboxException(e.getMessage());
        }
    }
}
