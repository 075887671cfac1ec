/*
 * Runs a Spring-scheduled loop every 30 seconds that keeps clickbox institutions in step across
 * the AIS databases, the per-institution config files on disk, and the remote Life, Clickbox and
 * NCC services. Each run first makes sure clickbox.config exists and advances per-service cycle
 * counters. When a counter is 1, it triggers response-time logging, module-alive reports, the
 * participant-directory download, mail download or the NCC checks. It then drains the async_data
 * job directories, writing JSON status and response files. For every database with the clickbox
 * schema it reconciles institutions with config files, works through the DB queue, and sends and
 * receives mail. Service objects are built anew per call but share the shells and loggedUsers
 * maps, which destroy() also uses at shutdown.
 */
package com.cz.cgm.clickboxserver.scheduler;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.async.AsyncContractUpload;
import com.cz.cgm.clickboxserver.async.AsyncPropertiesUpdate;
import com.cz.cgm.clickboxserver.async.AsyncRegistration;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.async.FileTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.AisInfoWrapper;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.SAXException;

/**
 * Spring creates this bean once. run() drives the periodic work and destroy() the shutdown, and
 * the private helpers below carry out the individual steps of run().
 */
@Component
public class ClickboxScheduler {

    /**
     * Life SDK shells keyed by a string, handed to every ShellService this class builds for both
     * test and production. Sessions therefore outlive each short-lived service object and carry
     * over between cycles and into destroy().
     */
    public Map<String, Shell> shells = new ConcurrentHashMap<>();
    /**
     * Logged-in users handed to every ClickboxService built by initClickboxService, so the map
     * outlives the individual service objects created per call.
     */
    public Map<String, LoggedUserDto> loggedUsers = new ConcurrentHashMap<>();

    private final static Logger LOGGER = LoggerFactory.getLogger(ClickboxScheduler.class);
    // perioda planovace (30 sekund), prvni spusteni 15 sekund po inicializaci - podle modulu se akce spousti jen v kazdem n-tem cyklu
    private final static long FIXED_RATE = 30 * 1000;
    private final static long INIT_DELAY = 15 * 1000;

    /**
     * Cycle counter for the participant directory, wrapping at getServiceTimer(GRINDER). The
     * related work runs only on the cycle where the value is 1. Being static, it has the same
     * value for every database and institution handled in one run.
     */
    private static Integer runPD = 0;
    /**
     * Counter for the NCC contract and customer-data checks, wrapping at getServiceTimer(NCC).
     * With the default of 15 minutes it runs 1 to 30, so the checks repeat every 15 minutes.
     */
    private static Integer runNCC = 0;
    /**
     * Counter for downloading inbox and outbox mail, wrapping at getServiceTimer(CLICKBOX). The
     * default of 5 minutes gives 10 cycles.
     */
    private static Integer runDownload = 0;
    /**
     * Counter for response-time logging. It wraps at a fixed 10 cycles, so a measurement is taken
     * once every 5 minutes.
     */
    private static Integer runResponseTimeLogger = 0;
    /**
     * Counter for module-alive reports. It wraps at a fixed 120 cycles of 30 seconds, which is
     * once per hour.
     */
    private static Integer runModuleAlive = 0;
    /**
     * HTTPS proxy setting passed to every RestTemplate created in this class.
     */
    private final String proxy;
    /**
     * Base URL of a central server. When it is empty, this instance probes Life, Clickbox and NCC
     * itself. Otherwise health checks and module-alive data come from the central server's
     * /clickbox endpoints.
     */
    private final String centralServer;
    /**
     * When this equals "1", run() returns at once and no scheduled work happens, not even config
     * creation.
     */
    private final String needClientAuth;
    /**
     * Enables the per-receiver outgoing directories in doInstitutionSendAndReceive and is passed
     * on to the inbox download.
     */
    private final boolean standalone;
    /**
     * When set, the one global participant-directory download per grinder cycle is skipped.
     * Per-database caching of participants depends only on runPD and the central check.
     */
    private final boolean noGrinder;
    /**
     * When set, the contract and customer-data checks are skipped for every institution.
     */
    private final boolean noNcc;
    /**
     * When set, module-alive reports are also produced for the test server, before the production
     * one.
     */
    private final boolean enableTest;
    /**
     * Path of clickbox.config captured at construction. run() asks Config.getClickboxConfigPath()
     * again for its own existence check and regeneration.
     */
    private final Path clickboxConfigPath;
    /**
     * Terminates each CSV line written by doLogServerResponseTime.
     */
    private final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Application version. doModuleAlive strips the text after the last hyphen before reporting
     * it.
     */
    private final String version;

    /**
     * Each call creates a new ShellService over the shared shells map, so the service object may
     * be recreated freely while the sessions it works on persist. The flag is passed through to
     * select test or production.
     */
    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(shells, isTestServer);
    }

    /**
     * Builds a ClickboxService with its own ShellService plus the proxy, the central server and
     * the shared loggedUsers map. Every login and institution-properties update in this class goes
     * through such an instance.
     */
    private ClickboxService initClickboxService(boolean isTestServer) {
        return new ClickboxService(
                initShellService(isTestServer),
                isTestServer,
                proxy,
                centralServer,
                loggedUsers
        );
    }

    /**
     * Builds the Clickbox REST client. A new proxy-aware RestTemplate is created on every call.
     */
    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer) {
        return new ClickboxRestApiService(
                initShellService(isTestServer),
                isTestServer,
                centralServer,
                ClickboxService.createRestTemplate(proxy)
        );
    }

    /**
     * Builds the NCC REST client for test or production with a fresh proxy-aware RestTemplate. The
     * last argument is false for every client made here.
     */
    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(isTestServer, centralServer, ClickboxService.createRestTemplate(proxy), false);
    }

    /**
     * Reads the proxy, central server and client-auth settings from the core config. The mode
     * flags come from the [mode] section of clickbox.config, and each is enabled only by the exact
     * text "1". If the file is absent at startup, all four flags are false. Because the fields are
     * final, they keep the values read here even after run() later creates or regenerates the
     * file, so mode changes take effect only when a new bean is constructed.
     */
    @Autowired
    public ClickboxScheduler(@Value("${app.version}") final String appVersion) {
        this.version = appVersion;

        this.proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
        this.centralServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        this.clickboxConfigPath = Config.getClickboxConfigPath();
        this.needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");

        if (Files.exists(clickboxConfigPath)) {
            this.standalone = Config.getConfigVariable(clickboxConfigPath, "mode", "standalone").equals("1");
            this.noGrinder = Config.getConfigVariable(clickboxConfigPath, "mode", "noGrinder").equals("1");
            this.noNcc = Config.getConfigVariable(clickboxConfigPath, "mode", "noNcc").equals("1");
            this.enableTest = Config.getConfigVariable(clickboxConfigPath, "mode", "enableTest").equals("1");
        } else {
            this.standalone = false;
            this.noGrinder = false;
            this.noNcc = false;
            this.enableTest = false;

        }
    }

    //called when server is shutdown
    @PreDestroy
    public void destroy() {
        //Clean shutdown of shell sessions
        ShellService shellService = initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();

        ShellService shellServiceTest = initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();

    }

    /**
     * Spouští se poprvé po INIT_DELAY a poté každých FIXED_RATE milisekund.
     */
    @Scheduled(fixedRate = FIXED_RATE, initialDelay = INIT_DELAY)
    public void run() {
        if (needClientAuth.equals("1")) return;

        try {
            // A config file with no line containing "configuration" is treated as damaged, deleted
            // and regenerated. Resetting runPD to 0 makes the increment below yield 1, so the
            // participant directory is downloaded in this same cycle after a new config is
            // created.
            if (Files.exists(Config.getClickboxConfigPath())) {
                if (Files.readAllLines(Config.getClickboxConfigPath()).stream().noneMatch(s -> s.contains("configuration"))) {
                    Files.deleteIfExists(Config.getClickboxConfigPath());
                    new ModuleConfiguration().createConfig();
                    runPD = 0;
                }
            } else {
                new ModuleConfiguration().createConfig();
                runPD = 0;
            }
        } catch (Exception ignored) {
            // If the config cannot be checked or created, the rest of the cycle is skipped. runPD
            // is still reset, so the download happens on the first later cycle that succeeds.
            LOGGER.error("Nelze vytvořit clickbox.config!");
            runPD = 0;
            return;
        }

        // Each counter is incremented until it reaches its limit and then restarts at 1. Example
        // with NCC timer 15: getServiceTimer returns 30, so runNCC goes 1, 2, ..., 30, 1, ... and
        // NCC work happens once every 30 cycles of 30 s. The limit is reread on every cycle, so
        // lowering it below the current value makes the next cycle reset to 1.
        runNCC = (runNCC < getServiceTimer(ServiceTypes.NCC)) ? ++runNCC : 1;
        runPD = (runPD < getServiceTimer(ServiceTypes.GRINDER)) ? ++runPD : 1;
        runDownload = (runDownload < getServiceTimer(ServiceTypes.CLICKBOX)) ? ++runDownload : 1;
        runResponseTimeLogger = (runResponseTimeLogger < 10) ? ++runResponseTimeLogger : 1;

        // On every tenth cycle, including the first, each server whose [logger] switch is "1" gets
        // one response-time line. The probes run in sequence, and an exception in one skips those
        // after it.
        if (runResponseTimeLogger == 1) {
            try {
                if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "life").equals("1"))
                    doLogServerResponseTime("life");
                if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "clickbox").equals("1"))
                    doLogServerResponseTime("clickbox");
                if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "ncc").equals("1"))
                    doLogServerResponseTime("ncc");
            } catch (Exception ignored) {
                // ignore
            }
        }

        // Once per 120 cycles, first on the very first run, module-alive data is written. The test
        // report comes first when enabled, and an exception in it also prevents the production
        // report in that cycle.
        runModuleAlive = (runModuleAlive < 120) ? ++runModuleAlive : 1;
        if (runModuleAlive == 1) {
            try {
                //pokud je povoleny test server
                if (enableTest)
                    doModuleAlive(true);
                //vzdy
                doModuleAlive(false);

            } catch (Exception ignored) {
                // ignore
            }
        }

        // pokud neexistuje config soubor pro clickbox
        try {
            // The async jobs and database work below run only when clickbox.config exists at the
            // path read in the constructor.
            if (!Files.exists(this.clickboxConfigPath)) {
                LOGGER.error("Konfigurační soubor clickbox.config nenalezen");
            } else {
                //Zpracovani asynchronnich operaci
                try {
                    // Each async job type runs in its own try, so a failure in one does not stop
                    // the others. All four scan the same async_data directory one after another.
                    doAsyncContractUpload();
                } catch (Exception ignore) {
                    // ignore
                }
                try {
                    doAsyncInstitutionRegistration();
                } catch (Exception ignore) {
                    // ignore
                }
                try {
                    doAsyncInstitutionPropertiesUpdate();
                } catch (Exception ignore) {
                    // ignore
                }
                try {
                    doAsyncParticipantsRefresh();
                } catch (Exception ignore) {
                    // ignore
                }
                //v kazdem n-tem cyklu (podle timeru grinder) se stahne adresar ucastniku, pokud neni modul vypnuty v config souboru (noGrinder)
                if (!noGrinder && runPD == 1) {
                    // In central mode the download happens only when the central server answers
                    // central-alive. In local mode this check always passes.
                    if (checkCentralServerIfNeeded())
                        new GrinderConnector().downloadParticipantDirectory();
                }

                // The lookup is opened only to read the configured databases and is destroyed
                // right away. Each later getDataSource call opens its own lookup. The map keys are
                // not used; each value is parsed by AisInfoWrapper into an AIS URL and type.
                ServletLookup servletLookup = new ServletLookup();
                try {
                    servletLookup.init();
                    Map<String, String> databases = servletLookup.readDatabases();
                    servletLookup.destroy();

                    if (Objects.nonNull(databases)) {
                        //Oprava probehne jen pokud existuje clickbox schema prave na jedne databazi (jinak by id klienta a konfiguracni soubory nebyly jednoznacne)
                        if (isOnlyOneDBWithCB(databases)) {
                            //Kontrola dostupnosti konfigu na disku oproti klientum v DB a oprava
                            databases.forEach((key, value) -> {
                                // A failure here is printed and the loop continues with the next
                                // database. The main loop below behaves differently: it stops at
                                // the first failure.
                                try {
                                    AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                                    DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                                    checkIfConfigIsAvailable(new RepositoryBase(dataSource));
                                } catch (SQLException | ParserConfigurationException | IOException | SAXException exception) {
                                    exception.printStackTrace();
                                }
                            });
                        }

                        //Cyklus pres vsechna data source v ISu
                        databases.forEach((key, value) -> {
                            // For each database, a RepositoryBase and an AisInfoDto are built. The
                            // dto bundles URL, type, data source and repository so that the later
                            // send/receive steps share one data source.
                            try {
                                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                                AisInfoDto aisInfoDto = new AisInfoDto();
                                aisInfoDto.setAisUrl(aisInfoWrapper.getAisUrl());
                                aisInfoDto.setAisType(aisInfoWrapper.getAisType());
                                aisInfoDto.setDataSource(dataSource);
                                aisInfoDto.setRepositoryBase(repositoryBase);
                                /* process
                                 * 1. - pokud neexistuje clickbox schema nebo tabulka institutions, nic nedelej
                                 * 2. - CGM Grinder, nacti ucastniky do cache
                                 * 3. - porovnej instituce v DB s konfiguracnimi soubory na disku
                                 * 4. - zpracuj queue ('sendMessage', refresh adresare ucastniku, zmena tarifu)
                                 * 5. - odesli zpravy z outboxu a stahni zpravy z inboxu
                                 */
                                if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) {
                                    // Participant caching follows the grinder counter. It is
                                    // skipped for databases without institutions and when the
                                    // central server cannot be reached.
                                    if (runPD == 1) {
                                        if (repositoryBase.countInstitutions() > 0) {
                                            if (checkCentralServerIfNeeded())
                                                GrinderConnector.cacheParticipants(repositoryBase);
                                        }
                                    }

                                    //Kontrola dostupnosti klientu na disku oproti klientum v DB a oprava
                                    checkStatusOfInstitutionsWithConfig(repositoryBase);

                                    //Zpracuj queue cache
                                    doQueue(repositoryBase);

                                    // For MEDICUS databases, a Firebird connection is opened and
                                    // closed as a probe. When it comes back null, send and receive
                                    // are skipped for this database in this cycle. Other AIS types
                                    // go straight to send and receive.
                                    if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                                        //Otestuj zda funguje spojeni medicusu
                                        MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                                        Connection medConnection = medicusConnector.getFBConnection();
                                        if (Objects.nonNull(medConnection)) {
                                            medConnection.close();
                                            doSendAndReceive(aisInfoDto);
                                        }
                                    } else {
                                        doSendAndReceive(aisInfoDto);
                                    }
                                }
                            } catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
                                e.printStackTrace();
                                // Rethrowing ends the forEach, so databases after a failing one
                                // are not processed in this cycle. The outer catch swallows the
                                // exception.
                                throw new RuntimeException(e.getMessage());
                            }
                        });
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }
        } catch (Exception ignored) {
            // ignore
        }

    }

    /**
     * Counts the databases on which the clickbox schema check returns 1. Databases that cannot be
     * reached or checked are simply not counted. Example: three databases, one with the schema and
     * one failing to connect, give a count of 1 and so true. Two databases with the schema give
     * false, which skips the config repair.
     */
    private boolean isOnlyOneDBWithCB(Map<String, String> databases) {
        // AtomicInteger is used because a lambda cannot reassign a captured local int.
        AtomicInteger numOfDB = new AtomicInteger(0);
        databases.forEach((key, value) -> {
            try {
                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1)
                    numOfDB.addAndGet(1);
            } catch (ParserConfigurationException | IOException | SAXException | SQLException e) {
                // ignore
            }
        });
        return numOfDB.get() == 1;
    }

    /**
     * Projde adresare v async_data a cekajici kontrakty (podadresar CONTRACT) odesle pres NCC.
     */
    private void doAsyncContractUpload() {
        AsyncService asyncService = new AsyncService();
        AsyncContractUpload asyncContractUpload = new AsyncContractUpload();
        //Projdi adresare v async_data
        Path asyncDir = AsyncService.getAsyncDir();
        // Each job lives in async_data/<dir>/CONTRACT, with files named after FileTypes and
        // resolved through asyncService.getFile. Only the presence of the RESPONSE file marks a
        // job finished. The status value is written but never read here, so jobs left at 102, 103
        // or 199 are tried again on every cycle.
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            // pouze adresare s podadresarem CONTRACT, ktere jeste nemaji soubor odpovedi
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.CONTRACT.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.HEADERS.name());
                                    Path contractPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name());
                                    //pokud existuji uvedene soubory
                                    //odesli request na NCC a podle navratoveho kodu zmen status v status souboru
                                    if (Files.exists(requestPath) && Files.exists(headersPath) && Files.exists(contractPath)) {
                                        //Zpracuj odesilani contractu
                                        byte[] requestFile = Files.readAllBytes(requestPath);
                                        byte[] headersFile = Files.readAllBytes(headersPath);
                                        byte[] contractFile = Files.readAllBytes(contractPath);
                                        String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        // Gson reads the request as a plain Map and the headers
                                        // into a LinkedCaseInsensitiveMap, so a header such as
                                        // "Invoke" is found whatever its letter case.
                                        Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, LinkedCaseInsensitiveMap.class);
                                        // The STATUS file must already exist. If it is missing,
                                        // readAllBytes throws an IOException and the directory is
                                        // skipped without any change.
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        //Nastav ve status souboru, ze kontrakt je uz zpracovavan
                                        statusMap.put("status", "102");
                                        // Status codes follow one scheme across the four async
                                        // jobs. The hundreds digit names the job: 1 contract, 2
                                        // registration, 3 properties, 4 participants. The last two
                                        // digits give the state: 02 in progress, 00 done, 03
                                        // service unavailable, 99 other failure, 98 database
                                        // lookup failed.
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));

                                        // Odeslani
                                        ResponseEntity response = asyncContractUpload.uploadContract(contractFile, requestMap, headersMap, initNevilCCRestApiService(Integer.parseInt(String.valueOf(headersMap.get("Invoke"))) < 0));
                                        // The response body is serialised by Gson before saving.
                                        // The response file written here is what stops the job
                                        // from being picked up again.
                                        if (response.getStatusCode().is2xxSuccessful()) {
                                            String responseJson = new Gson().toJson(response.getBody());
                                            Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                            //Nastav ve status souboru, ze kontrakt je odeslan
                                            statusMap.put("status", "100");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                            //Kontakt zatim nelze poslat
                                            //Nastav ve status souboru, ze kontrakt bude muset byt zpracovavan znovu
                                            statusMap.put("status", "103");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            //Zjevna chyba (problem s kontraktem apod.)
                                            //Nastav ve status souboru, ze kontrakt byl zpracovan, ale musi od uzivatele prijit oprava
                                            statusMap.put("status", "199");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                            //ignored
                        }
                    });
        } catch (IOException ignored) {
            //ignored
        }
    }

    /**
     * Works like the contract upload but on REGISTRATION jobs, which have no contract file. It
     * uses a ClickboxService for test or production chosen by the Invoke header, plus the proxy
     * and central server. Statuses are 202 in progress, 200 done, 203 retry later and 299 failure.
     */
    private void doAsyncInstitutionRegistration() {
        AsyncService asyncService = new AsyncService();
        AsyncRegistration asyncRegistration = new AsyncRegistration();
        //Projdi adresare v async_data
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.REGISTRATION.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        //Zpracuj registraci instituce do clickboxu
                                        byte[] requestFile = Files.readAllBytes(requestPath);
                                        byte[] headersFile = Files.readAllBytes(headersPath);
                                        String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, LinkedCaseInsensitiveMap.class);
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        //Nastav ve status souboru, ze registrace je uz zpracovavana
                                        statusMap.put("status", "202");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));

                                        ResponseEntity response = asyncRegistration.institutionRegistration(requestMap, headersMap, initClickboxService(Integer.parseInt(String.valueOf(headersMap.get("Invoke"))) < 0), proxy, centralServer);
                                        // A 400 response is stored and finished exactly like a
                                        // success, so a rejected registration is not resent. The
                                        // stored body carries the server's answer.
                                        if (response.getStatusCode().is2xxSuccessful() || response.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                                            //Registrace klienta v clickboxu je zpracovana, uloz odpoved
                                            String responseJson = new Gson().toJson(response.getBody());
                                            Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                            //Nastav ve status souboru, ze registrace je zpracovana
                                            statusMap.put("status", "200");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                            //Registraci zatim neni mozne provest
                                            //Nastav ve status souboru, ze registrace bude muset byt zpracovavana znovu
                                            statusMap.put("status", "203");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            //Zjevna chyba (problem s registraci apod.)
                                            //Nastav ve status souboru, ze registrace byla zpracovana, ale musi od uzivatele prijit oprava
                                            statusMap.put("status", "299");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                            //ignored
                        }
                    });
        } catch (IOException ignored) {
            //ignored
        }
    }

    /**
     * Processes PROPERTIES jobs like the other async jobs, with two differences. Success also
     * needs a non-null body, which is written to the response file as-is rather than through Gson.
     * For production institutions, a successful update also queues a "G" row in that institution's
     * database, so doQueue later refreshes the participant directory.
     */
    private void doAsyncInstitutionPropertiesUpdate() {
        AsyncService asyncService = new AsyncService();
        AsyncPropertiesUpdate asyncPropertiesUpdate = new AsyncPropertiesUpdate();
        //Projdi adresare v async_data
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            // pouze adresare s podadresarem PROPERTIES, ktere jeste nemaji soubor odpovedi
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.PROPERTIES.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        //Zpracuj update dat instituce v clickboxu
                                        byte[] requestFile = Files.readAllBytes(requestPath);
                                        byte[] headersFile = Files.readAllBytes(headersPath);
                                        String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, LinkedCaseInsensitiveMap.class);
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        //Nastav ve status souboru, ze update je uz zpracovavan
                                        statusMap.put("status", "302");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));

                                        // Computed once because the flag chooses both the
                                        // ClickboxService and whether the grinder refresh is
                                        // queued.
                                        boolean isTestServer = Integer.parseInt(String.valueOf(headersMap.get("Invoke"))) < 0;

                                        ResponseEntity<String> response = asyncPropertiesUpdate.institutionPropertiesUpdate(requestMap, headersMap, initClickboxService(isTestServer), proxy, centralServer);
                                        if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {
                                            //Update dat klienta v clickboxu se povedl, uloz odpoved
                                            Files.write(responseFile, response.getBody().getBytes(StandardCharsets.UTF_8));
                                            //Nastav ve status souboru, ze update je hotov
                                            statusMap.put("status", "300");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            //pro produkcni server pridej do queue pozadavek na refresh adresare ucastniku
                                            try {
                                                // The database is located from the X-CGM-AISURL and
                                                // X-CGM-AISTYPE headers. If that lookup throws
                                                // SQLException, the 300 already written is replaced
                                                // by 398. The response file stays, so the job still
                                                // counts as finished.
                                                RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                                if (!isTestServer) {
                                                    Queue grinderQueue = new Queue();
                                                    grinderQueue.setType("G");
                                                    // A Queue with only its type set is enough for
                                                    // doQueue, which dispatches "G" rows to
                                                    // GrinderConnector.refreshParticipantDirectoryFromQueue.
                                                    repositoryBase.addToQueue(grinderQueue);
                                                }
                                            } catch (SQLException e) {
                                                statusMap.put("status", "398");
                                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            }
                                        } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                            //Update dat klienta v clickboxu zatim neni mozny
                                            //Nastav ve status souboru, ze update bude muset byt zpracovavan znovu
                                            statusMap.put("status", "303");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            //Zjevna chyba (problem s update klienta dat apod.)
                                            //Nastav ve status souboru, ze update byl zpracovan, ale musi od uzivatele prijit oprava
                                            statusMap.put("status", "399");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                            //ignored
                        }
                    });
        } catch (IOException ignored) {
            //ignored
        }
    }

    /**
     * Handles PARTICIPANTS jobs. A REQUEST file must exist, but only the headers are read; they
     * locate the AIS database whose participant directory GrinderConnector refreshes. Statuses
     * 402, 400, 403 and 499 follow the common scheme, and 498 marks a database lookup failure.
     * Only 400 writes a response file, so every other outcome is retried next cycle.
     */
    private void doAsyncParticipantsRefresh() {
        AsyncService asyncService = new AsyncService();
        //Projdi adresare v async_data
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.PARTICIPANTS.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        //Zpracuj refresh adresare ucastniku
                                        byte[] headersFile = Files.readAllBytes(headersPath);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, LinkedCaseInsensitiveMap.class);
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        //Nastav ve status souboru, ze refresh je uz zpracovavan
                                        statusMap.put("status", "402");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));

                                        try {
                                            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));

                                            // Success requires both a 2xx status and a non-null
                                            // body, which is stored unchanged as the response
                                            // file.
                                            ResponseEntity<String> response = new GrinderConnector().callRefreshParticipantDirectory(repositoryBase);
                                            if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {
                                                Files.write(responseFile, response.getBody().getBytes(StandardCharsets.UTF_8));
                                                //Nastav ve status souboru, ze refresh je hotov
                                                statusMap.put("status", "400");
                                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                                //Nastav ve status souboru, ze refresh bude muset byt zpracovavan znovu
                                                statusMap.put("status", "403");
                                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            } else {
                                                statusMap.put("status", "499");
                                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            }
                                        } catch (SQLException e) {
                                            statusMap.put("status", "498");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                            //ignored
                        }
                    });
        } catch (IOException ignored) {
            //ignored
        }
    }

    /**
     * Produces a JSON health report and overwrites module-alive or module-alive-test under
     * <server>/data/clickbox/logger. With a central server, the body of its module-alive POST is
     * stored. Otherwise the report is built here from probes of Life, Clickbox and NCC, each
     * recorded with a success flag and its duration in milliseconds.
     */
    private void doModuleAlive(boolean isTestServer) {
        String json = "";
        if (!centralServer.isEmpty()) {
            ResponseEntity<String> response = callCentralModuleAlive(isTestServer);
            json = response.getBody();
        } else {
            Map<String, Object> responseMap = new HashMap<>();
            ShellService shellService = initShellService(isTestServer);
            // Life counts as up when a fresh shell can read the catalog version. The time covers
            // the version call and dispose but not shell creation, because start is taken after
            // newShell.
            Shell primaryShell = shellService.newShell(null);
            Instant start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                primaryShell.dispose();
                responseMap.put("life", true);
            } catch (Exception e) {
                e.printStackTrace();
                responseMap.put("life", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }

            // Clickbox counts as up when the domain names can be fetched without an exception. The
            // timer starts after the client is built.
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            start = Instant.now();
            try {
                clickboxRestApiService.getDomainNames();
                responseMap.put("clickbox", true);
            } catch (Exception e) {
                e.printStackTrace();
                responseMap.put("clickbox", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("clickbox-time", time);
            }

            // Records the clickbox.config path, or an empty string when it cannot be resolved.
            try {
                responseMap.put("config", Objects.requireNonNull(Config.getClickboxConfigPath()).toString());
            } catch (Exception ignored) {
                responseMap.put("config", "");
            }

            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            start = Instant.now();
            try {
                // NCC counts as up only on a 2xx status. Any other status or an exception records
                // false.
                ResponseEntity<String> serverStatusNKC = nevilCCRestApiService.serverStatus();
                if (serverStatusNKC.getStatusCode().is2xxSuccessful()) {
                    responseMap.put("nevilcc", true);
                } else {
                    responseMap.put("nevilcc", false);
                }
            } catch (Exception ignored) {
                responseMap.put("nevilcc", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("nevilcc-time", time);
            }

            //Doplnkove pro server
            responseMap.put("timestamp", LocalDateTime.now().toString());
            // The profile field is "dev" for the test server and "prod" otherwise.
            responseMap.put("profile", isTestServer ? "dev" : "prod");
            // Keeps the text before the last hyphen, so "abc-def-x" becomes "abc-def". A value
            // with no hyphen, or with one only at index 0, is kept whole.
            responseMap.put("version", this.version.lastIndexOf("-") > 0 ? this.version.substring(0, this.version.lastIndexOf("-")) : this.version);

            json = new Gson().toJson(responseMap);
        }
        //Log na disk
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        // createDirectory makes only the last level, so <server>/data/clickbox must already exist.
        // Any failure here is ignored and this report is not saved.
        try {
            if (!Files.exists(logsDir)) {
                Files.createDirectory(logsDir);
            }
            Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ? "module-alive-test" : "module-alive");
            Files.write(moduleAliveLogFile, json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Appends one "dd/MM/yyyy HH:mm:ss;millis" line to
     * <server>/data/clickbox/logger/<yyyyMMdd>.<server>.csv, giving each server one file per day.
     * Only production services are probed. "life" and "clickbox" select their own probes, and any
     * other value probes NCC. The timer brackets just the remote call. A call that throws leaves
     * finish null, so no line is written for it.
     */
    private void doLogServerResponseTime(String server) {
        String fileName = String.format("%s.%s.csv", DateTime.now().toString("yyyyMMdd"), server);
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        Path logFile = Paths.get(logsDir.toString(), fileName);
        if (!Files.exists(logsDir)) {
            try {
                Files.createDirectory(logsDir);
            } catch (IOException e) {
                // Wrapping in RuntimeException makes the failure leave this method. run() catches
                // it and skips the remaining probes for this cycle.
                throw new RuntimeException(e);
            }
        }
        Instant start = null;
        Instant finish = null;
        try {
            if (server.equalsIgnoreCase("life")) {
                try {
                    ShellService shellService = initShellService(false);
                    Shell primaryShell = shellService.newShell(null);
                    start = Instant.now();
                    primaryShell.getCatalogService().getVersion();
                    finish = Instant.now();
                    primaryShell.dispose();
                } catch (Exception ignored) {
                    //ignored
                }
            } else if (server.equalsIgnoreCase("clickbox")) {
                try {
                    ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(false);
                    start = Instant.now();
                    clickboxRestApiService.getDomainNames();
                    finish = Instant.now();
                } catch (Exception ignored) {
                    //ignored
                }
            } else {
                try {
                    NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(false);
                    start = Instant.now();
                    nevilCCRestApiService.serverStatus();
                    finish = Instant.now();
                } catch (Exception ignored) {
                    //ignored
                }
            }
        } catch (Exception ignored) {
            // ignored
        } finally {
            // Both instants are set only when the probed call itself returned normally. A failure
            // in the later shell dispose still logs the measured time.
            if (Objects.nonNull(start) && Objects.nonNull(finish)) {
                long time = Duration.between(start, finish).toMillis();
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                String content = df.format(date) + ";" + time;
                try {
                    // CREATE with APPEND starts the day's file on its first line and adds to it
                    // afterwards. Bytes use the platform default charset.
                    Files.write(logFile, (content + LINE_SEPARATOR).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ignored) {
                    // ignored
                }
            }
        }
    }

    /**
     * Opens a ServletLookup, resolves the data source for the AIS URL and type, and destroys the
     * lookup before returning. Every call repeats this, including once per database inside the
     * loops of run(). SQLException from init or lookup propagates to the caller.
     */
    private DataSource getDataSource(String aisUrl, String aisType) throws SQLException {
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        DataSource dataSource = servletLookup.getDataSourceFromUrlType(aisUrl, aisType);
        servletLookup.destroy();
        return dataSource;
    }

    /**
     * Reads minutes from the [timer] section under the lower-case service name and turns them into
     * 30-second cycles. Empty or non-numeric values use defaults of 5 (CLICKBOX), 15 (NCC) or 60
     * (GRINDER). Any other service type ignores the setting and uses 60. The result is clamped to
     * 1..120 minutes and doubled: "5" gives 10 cycles, "0" gives 2, and "500" gives 240.
     */
    private Integer getServiceTimer(ServiceTypes serviceType) {
        String timer = Config.getConfigVariable(clickboxConfigPath, "timer", serviceType.name().toLowerCase());
        int rate;
        if (serviceType.equals(ServiceTypes.CLICKBOX)) {
            try {
                rate = timer.equals("") ? 5 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 5;
            }
        } else if (serviceType.equals(ServiceTypes.NCC)) {
            try {
                rate = timer.equals("") ? 15 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 15;
            }
        } else if (serviceType.equals(ServiceTypes.GRINDER)) {
            try {
                rate = timer.equals("") ? 60 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 60;
            }
        } else {
            rate = 60;
        }
        if (rate < 1) rate = 1;
        if (rate > 120) rate = 120;
        //plati FIXED_RATE=30 (30 sekund), tedy 2 cykly za minutu
        rate = rate * 2;
        return rate;
    }

    /**
     * Builds an Institutions object from the [institution] section of one institution config. The
     * test flag is true only for the text "true" in any letter case, so a missing or empty value
     * gives false.
     */
    private Institutions createInstitutionFromConfig(Path institutionConfig) {
        Institutions institution = new Institutions();
        institution.setCgmnumber(Config.getConfigVariable(institutionConfig, "institution", "cgmnumber"));
        institution.setVxinstitutionuid(Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid"));
        institution.setInstitutionkey(Config.getConfigVariable(institutionConfig, "institution", "institutionkey"));
        institution.setEmail(Config.getConfigVariable(institutionConfig, "institution", "email"));
        institution.setLanguage(Config.getConfigVariable(institutionConfig, "institution", "language"));
        institution.setTest(Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test")));
        return institution;
    }

    /**
     * Without a central server, it opens a shell, reads the catalog version, disposes the shell
     * and lists Clickbox domain names; any exception is logged and gives false. With a central
     * server, it relies on the 2xx status of life-clickbox-alive for test or production.
     * Exceptions from that call are not caught here.
     */
    private boolean isLifeAndClickboxAlive(ShellService shellService, ClickboxRestApiService clickboxRestApiService, boolean isTestServer) {
        if (centralServer.equals("")) {
            try {
                Shell primaryShell = shellService.newShell(null);
                primaryShell.getCatalogService().getVersion();
                primaryShell.dispose();

                clickboxRestApiService.getDomainNames();
                return true;
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                return false;
            }
        } else {
            return callCentralLifeClickboxAlive(isTestServer).getStatusCode().is2xxSuccessful();
        }
    }

    /**
     * Repairs the link between DB institutions and institution config files; run() calls it only
     * when exactly one database has the clickbox schema. The expected list holds active DB
     * institutions that have an entry in the [config] section. Each <uid>.config next to
     * clickbox.config that is not on the list and has a key and an email gets a default config
     * written, and its institution is reactivated or inserted. Whatever stays on the list had no
     * file and is deactivated and cleaned.
     */
    private void checkIfConfigIsAvailable(RepositoryBase repositoryBase) {
        try {
            repositoryBase.updateInstitutionsNullTest();

            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            List<String> activeInstitutions = new ArrayList<>();
            if (institutions.size() > 0) {
                institutions.forEach(institution -> {
                    if (!Config.getConfigVariable(Config.getClickboxConfigPath(), "config", institution.getVxinstitutionuid()).isEmpty()) {
                        activeInstitutions.add(institution.getVxinstitutionuid());
                    }
                });
            }
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            // File base names are compared with institution UIDs, so a config file
                            // must be named <vxinstitutionuid>.config to match.
                            String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
                                if (!activeInstitutions.contains(fileName)) {
                                    Map<String, String> variablesByName = Config.getConfigVariablesByName(file, "institution");
                                    String cgmNumber = variablesByName.get("cgmnumber");
                                    String id = variablesByName.get("vxinstitutionuid");
                                    String key = variablesByName.get("institutionkey");
                                    String email = variablesByName.get("email");
                                    String test = variablesByName.get("test");
                                    String sapId = variablesByName.get("sapid");
                                    // A missing test value defaults to "true", and a missing
                                    // language to the JVM's user.language property.
                                    if (Objects.isNull(test))
                                        test = "true";
                                    // Instituce, ktera neni mezi aktivnimi, a ma v configu klic i email
                                    if (Objects.nonNull(key) && Objects.nonNull(email)) {
                                        String language = variablesByName.get("language");
                                        if (Objects.isNull(language)) {
                                            language = System.getProperty("user.language");
                                        }
                                        Config.createInstitutionDefaultConfigFile(sapId, cgmNumber, id, key, email, language, test);

                                        // An existing DB row is only reactivated. Otherwise a new
                                        // active row is inserted with the SAP id, CGM number, key,
                                        // email, language and test flag read from the file.
                                        if (repositoryBase.getInstitutionByUID(id).size() > 0) {
                                            repositoryBase.updateInstitutionStatus(id, true);
                                        } else {
                                            Institutions institution = new Institutions();
                                            institution.setSapid(sapId);
                                            institution.setCgmnumber(cgmNumber);
                                            institution.setVxinstitutionuid(id);
                                            institution.setInstitutionkey(key);
                                            institution.setEmail(email);
                                            institution.setLanguage(language);
                                            institution.setActive(true);
                                            institution.setTest(Boolean.parseBoolean(test));
                                            repositoryBase.addToInstitutions(institution);
                                        }

                                    } else {
                                        LOGGER.error("Nenalezen institutionKey/Email v configu instituce " + id);
                                    }
                                }
                                // Every file name is removed, so the names left afterwards are
                                // active institutions with no config file. An
                                // IllegalArgumentException from the repair branch skips just that
                                // file.
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignored) {
                                // ignore
                            }
                        });
            }
            // The DB row is deactivated before ClickboxService.cleanInstitution runs. A non-null
            // return from the clean is logged as an error.
            if (activeInstitutions.size() > 0) {
                //Zbyvajici aktivni instituce nemaji config soubor na disku -> deaktivovat
                activeInstitutions.forEach((id) -> {
                    //Prvne uprav DB
                    repositoryBase.updateInstitutionStatus(id, false);
                    //Nakonec udelej clean klienta
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) {
                        LOGGER.error(cleanStatus);
                    }
                });
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Runs for every database with the clickbox schema. Unlike checkIfConfigIsAvailable, it takes
     * all active institutions as the expected list. Any other <uid>.config file is registered in
     * clickbox.config and reactivated when its UID is already in the DB; new rows are never
     * inserted. Active institutions without a config file are deactivated and cleaned.
     */
    private void checkStatusOfInstitutionsWithConfig(RepositoryBase repositoryBase) {
        try {
            repositoryBase.updateInstitutionsNullTest();

            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            List<String> activeInstitutions = new ArrayList<>();
            if (institutions.size() > 0) {
                institutions.forEach(institution -> activeInstitutions.add(institution.getVxinstitutionuid()));
            }
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
                                if (!activeInstitutions.contains(fileName)) {
                                    Map<String, String> variablesByName = Config.getConfigVariablesByName(file, "institution");
                                    // The UID registered comes from inside the file, not from its
                                    // name. A file whose name and vxinstitutionuid differ is
                                    // therefore registered under the inner UID.
                                    String uid = variablesByName.get("vxinstitutionuid");
                                    Config.addInstitutionToClickboxConfigFile(uid);
                                    if (repositoryBase.getInstitutionByUID(uid).size() > 0) {
                                        repositoryBase.updateInstitutionStatus(uid, true);
                                    }
                                }
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignored) {
                                // ignore
                            }
                        });
            }
            if (activeInstitutions.size() > 0) {
                //Zbyvajici aktivni instituce nemaji config soubor na disku -> deaktivovat
                activeInstitutions.forEach((id) -> {
                    //Prvne uprav DB
                    repositoryBase.updateInstitutionStatus(id, false);
                    //Nakonec udelej clean klienta
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) {
                        LOGGER.error(cleanStatus);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the institution in and returns the user for send and receive. It returns null when the
     * institution must be skipped this cycle: inactive, login failed, no JWT, no working
     * credentials, or any exception. Institutions already activated in Clickbox return right after
     * login. Otherwise the Life flags are set, the row is saved, Clickbox activation is recorded,
     * and any stored registration metadata is decoded, cleared and sent as a properties update.
     */
    private LoggedUserDto checkInstitutionStatus(RepositoryBase repositoryBase, Institutions institution, String institutionId) {
        try {
            if (!institution.isActive()) return null;

            ShellService shellService = initShellService(institution.isTest());
            InstitutionService institutionService = new InstitutionService(shellService);
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(institution.isTest());
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
            ClickboxService clickboxService = initClickboxService(institution.isTest());

            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(institutionId);
            loginInstitutionRequest.setInstitutionkey(institution.getInstitutionkey());
            LoggedUserDto user = clickboxService.loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);

            if (Objects.isNull(user)) {
                return null;
            }

            // This early return means the activation bookkeeping below runs only until the
            // Clickbox activated flag has been saved once.
            if (institution.isClickboxActivated()) {
                return user;
            } else {
                if (!institution.isLifeRegistered()) {
                    institution.setLifeRegistered(true);
                    institution.setLifeRegistrationDate(LocalDateTime.now());
                }
                if (!institution.isLifeActivated()) {
                    institution.setLifeActivated(true);
                    institution.setLifeActivationDate(LocalDateTime.now());
                }
                institution.setSuperpinCreated(true);
            }

            // A null or empty JWT ends the check before anything is saved, so the flags set just
            // above stay only in memory.
            if (Objects.isNull(user.getJwtToken())) return null;
            if (user.getJwtToken().equals("")) return null;

            // This first save keeps the Life flags even if the working-credentials check next
            // fails. The second save below adds the Clickbox activation.
            repositoryBase.updateInstitutions(institution);

            if (Objects.isNull(user.getWorkingCredentials())) {
                return null;
            }

            // The metadata is Base64-encoded JSON, decoded with the platform default charset. It
            // is read before the fields are cleared, so it can still be sent after the row is
            // saved without it.
            String registrationMetadata = "";
            if (Objects.nonNull(institution.getRegistrationMetadata())) {
                registrationMetadata = new String(Base64.getDecoder().decode(institution.getRegistrationMetadata()));
            }
            institution.setRegistrationMetadata(null);
            institution.setRegistrationProtocol(null);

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

            if (!registrationMetadata.equals("")) {
                //Instituce se prave aktivovala, updatuj data o klientovi dle registracniho formulare
                Map<String, Object> metaData = new Gson().fromJson(registrationMetadata, Map.class);
                metaData.put("vxinstitutionuid", institutionId);
                metaData.put("institutionkey", institution.getInstitutionkey());
                // activationdate comes from the Life activation date, which the branch above sets
                // when it was not yet activated.
                metaData.put("activationdate", institution.getLifeActivationDate().toString());
                clickboxService.updateClickboxInstitutionProperties(metaData);
            }

            return user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Processes every queue row of the database, but only when the central server, if one is
     * configured, is reachable. "M" rows go to sendMessage, which deletes them itself. "G" and "T"
     * rows are deleted only after a successful participant refresh or tariff change, so failures
     * retry next cycle. Rows of any other type are deleted without action.
     */
    private void doQueue(RepositoryBase repositoryBase) {
        List<Queue> queueList = repositoryBase.getQueueAll();
        if (!queueList.isEmpty()) {
            if (checkCentralServerIfNeeded()) {
                queueList.forEach(queue -> {
                    switch (queue.getType()) {
                        case "M":
                            sendMessage(repositoryBase, queue.getId(), queue.getRequest());
                            break;
                        case "G":
                            if (new GrinderConnector().refreshParticipantDirectoryFromQueue(repositoryBase))
                                repositoryBase.deleteFromQueue(queue.getId());
                            break;
                        case "T":
                            if (createOrUpdateTarif(queue.getRequest()))
                                repositoryBase.deleteFromQueue(queue.getId());
                            break;
                        default:
                            repositoryBase.deleteFromQueue(queue.getId());
                            break;
                    }
                });
            }
        }
    }

    /**
     * Reads a DataStorageRequest and finds the institution's config file through the [config]
     * entry for its Life UID, relative to the server path. The key and test flag are taken from
     * that file. Returns false, which keeps the queue row, when Life, Clickbox or NCC is down,
     * when login fails or NCC rejects the change, and on any exception. Otherwise the request is
     * stamped with the current time and sent to NCC.
     */
    private boolean createOrUpdateTarif(byte[] request) {
        try {
            DataStorageRequest dataStorageRequest = new Gson().fromJson(new String(request), DataStorageRequest.class);
            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", dataStorageRequest.getLifeInstitutionUid());
            Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            String institutionKey = Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));

            ShellService shellService = initShellService(isTestServer);
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer))
                return false;

            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            ResponseEntity<String> serverStatusNKC = nevilCCRestApiService.serverStatus();
            if (!serverStatusNKC.getStatusCode().is2xxSuccessful()) {
                return false;
            }

            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(isTestServer);
            InstitutionService institutionService = new InstitutionService(shellService);

            ContractService contractService = new ContractService();

            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(dataStorageRequest.getLifeInstitutionUid());
            loginInstitutionRequest.setInstitutionkey(institutionKey);

            // Login is required before the change is sent, but the returned user is only
            // null-checked; the change itself goes through ContractService with the NCC client.
            LoggedUserDto user = initClickboxService(isTestServer).loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);

            if (Objects.nonNull(user)) {
                //Poslat na NCC zmenu
                dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
                if (contractService.changeTarif(nevilCCRestApiService, dataStorageRequest)) {
                    return true;
                } else {
                    LOGGER.error(String.format("changeTarif - Nepodařilo se odeslat změnu tarifu na NCC pro %s", dataStorageRequest.getLifeInstitutionUid()));
                    return false;
                }
            } else {
                LOGGER.error(String.format("changeTarif - Instituci %s nelze přihlásit", dataStorageRequest.getLifeInstitutionUid()));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Iterates the [config] section of clickbox.config, where each key is an institution UID and
     * each value a config path relative to the server path. An institution is processed only when
     * its config passes checkConfigProperties, it exists in this database, and
     * checkInstitutionStatus returns a logged-in user. The first matching DB row is used.
     */
    private void doSendAndReceive(AisInfoDto aisInfoDto) {
        Map<String, String> institutionConfigs = Config.getConfigVariablesByName(clickboxConfigPath, "config");
        if (!institutionConfigs.isEmpty()) {
            if (checkCentralServerIfNeeded()) {
                institutionConfigs.forEach((institutionId, configPath) -> {
                    Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                    if (checkConfigProperties(institutionConfig)) {

                        //Kontrola konfiguracnich souboru oproti ais db instituce
                        List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                        if (!institutions.isEmpty()) {
                            LoggedUserDto loggedUser = checkInstitutionStatus(aisInfoDto.getRepositoryBase(), institutions.get(0), institutionId);
                            if (Objects.nonNull(loggedUser)) {
                                doInstitutionSendAndReceive(aisInfoDto, institutions.get(0), institutionId, institutionConfig, loggedUser);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends one "M" queue row as a Clickbox mail. The row is left for a later cycle when the
     * sender or receiver has no "@", the institution is unknown, the services are down, or login
     * fails; a failed login also marks the outbox entry ERROR. A NullPointerException, for example
     * from a missing sender, deletes the row as incomplete. After a 2xx send the row is deleted
     * and attachment and DASTA rows are stored.
     */
    private void sendMessage(RepositoryBase repositoryBase, long id, byte[] request) {
        try {
            AtomicBoolean isDasta = new AtomicBoolean(false);
            try {
                SendMailRequest sendMailRequest = new Gson().fromJson(new String(request), SendMailRequest.class);

                if (!sendMailRequest.getSender().contains("@")) {
                    LOGGER.error("Zpráva ID: " + id + " - Neplatný odesílatel: " + sendMailRequest.getSender());
                    //zaznam v queue zustava
                    return;
                }

                if (!sendMailRequest.getReceiver().contains("@")) {
                    LOGGER.error("Zpráva ID: " + id + " - Neplatný příjemce: " + sendMailRequest.getReceiver());
                    //zaznam v queue zustava
                    return;
                }

                List<Institutions> institutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
                if (institutions.size() < 1) {
                    LOGGER.error("Zpráva ID: " + id + " - Neplatná instituce: " + sendMailRequest.getVxinstitutionuid());
                    //zaznam v queue zustava
                    return;
                }

                Institutions institution = institutions.get(0);

                ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
                ShellService shellService = initShellService(institution.isTest());
                LifeSdkService lifeSdkService = new LifeSdkService(shellService);
                LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(institution.isTest());
                InstitutionService institutionService = new InstitutionService(shellService);
                if (isLifeAndClickboxAlive(shellService, clickboxRestApiService, institution.isTest())) {

                    LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
                    loginInstitutionRequest.setVxinstitutionuid(sendMailRequest.getVxinstitutionuid());
                    loginInstitutionRequest.setInstitutionkey(sendMailRequest.getInstitutionkey());
                    LoggedUserDto user = initClickboxService(institution.isTest()).loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);

                    if (Objects.isNull(user)) {
                        LOGGER.error(String.format("Zpráva ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena na %s", id, sendMailRequest.getVxinstitutionuid(), lifeSdkProperties.getLifeServer()));
                        repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
                        return;
                    }

                    // The sender's names and address from the request replace those of the
                    // logged-in user for this mail.
                    user.setFirstName(sendMailRequest.getSenderfirstname());
                    user.setLastName(sendMailRequest.getSenderlastname());
                    user.setEmail(sendMailRequest.getSender());

                    AtomicReference<String> bodyText = new AtomicReference<>(sendMailRequest.getText());
                    Map<String, Map<String, Object>> parsedDastaMap = new HashMap<>();

                    List<String> attachmentFileNames = new ArrayList<>();
                    if (Objects.nonNull(sendMailRequest.getAttachments())) {
                        sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                            attachmentFileNames.add(attachmentsRequest.getFilename());
                            // Every attachment is parsed as DASTA and kept by file id for the
                            // bookkeeping after sending. Those with a "report" switch the mail
                            // type to dasta and get their XSL-rendered HTML appended. Two line
                            // breaks separate the report from existing text: body "Hi" becomes
                            // "Hi" + br + br + report, while an empty body gets the report alone.
                            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get(attachmentsRequest.getFilepath()));
                            parsedDastaMap.put(attachmentsRequest.getFileid(), parsedDasta);
                            if (Objects.nonNull(parsedDasta.get("report"))) {
                                isDasta.getAndSet(true);
                                String htmlReport = new HtmlCreator().createHtmlBodyFromXsl(attachmentsRequest.getFilepath());
                                if (!htmlReport.isEmpty())
                                    bodyText.getAndSet(bodyText.get().isEmpty() ? bodyText.get().concat(htmlReport) : bodyText.get().concat(HtmlCreator.addBr()).concat(HtmlCreator.addBr()).concat(htmlReport));
                            }
                        });
                    }
                    if (!attachmentFileNames.isEmpty()) {
                        // The list of attachment file names is appended last, after any report
                        // HTML.
                        bodyText.getAndSet(bodyText.get().concat(HtmlCreator.createHtmlListOfAttachments(attachmentFileNames)));
                    }

                    sendMailRequest.setText(bodyText.get());
                    if (isDasta.get()) {
                        sendMailRequest.setType("dasta");
                    }

                    // Deleting the row right after a 2xx send keeps the mail from going out twice,
                    // even if storing attachments below fails.
                    if (clickboxRestApiService.sendMail(sendMailRequest, user).getStatusCode().is2xxSuccessful()) {
                        repositoryBase.deleteFromQueue(id);
                        //uloz do attachments
                        //uloz do dasta
                        LocalDateTime actDate = LocalDateTime.now();
                        if (Objects.nonNull(sendMailRequest.getAttachments())) {
                            sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                try {
                                    Attachments attachments = new Attachments();
                                    attachments.setReference(sendMailRequest.getReference());
                                    attachments.setAttachmentReference(attachmentsRequest.getFileid());
                                    attachments.setDate(actDate);
                                    attachments.setName(attachmentsRequest.getFilename());
                                    // The repository link of each attachment is looked up by its
                                    // file id in attachtoerepolinks.
                                    attachments.setERepositoryFileId(sendMailRequest.getAttachtoerepolinks().get(attachmentsRequest.getFileid()));
                                    attachments.setERepositoryRepo(attachmentsRequest.getRepository());
                                    repositoryBase.addToAttachments(attachments);

                                    //add to dasta table
                                    Map<String, Object> parsedDasta = parsedDastaMap.get(attachmentsRequest.getFileid());
                                    if (Objects.nonNull(parsedDasta.get("report"))) {
                                        Dasta dasta = new Dasta();
                                        Report report = new Gson().fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                        dasta.setSender(report.getSender().getCgmNumber());
                                        dasta.setReceiver(report.getReceiver().getCgmNumber());
                                        dasta.setFileName(report.getFileName());
                                        dasta.setPriority(report.getPriority());
                                        dasta.setReportNumber(report.getReportNumber());
                                        dasta.setReportType(report.getReportType());
                                        dasta.setVersion(report.getVersion());
                                        dasta.setAttachmentReference(attachmentsRequest.getFileid());
                                        dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
                                        dasta.setPatientLastName(report.getPatient().getPatientLastName());
                                        dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
                                        dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
                                        dasta.setPatientSsn(report.getPatient().getPatientSSN());
                                        dasta.setPatientSex(report.getPatient().getPatientSex());
                                        dasta.setPatientDateOfBirth(null);
                                        // The birth date is parsed as yyyy-MM-dd. A missing or
                                        // unparsable value stays null.
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            if (Objects.nonNull(report.getPatient().getPatientDateOfBirth()))
                                                dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                                        } catch (ParseException e) {
                                            dasta.setPatientDateOfBirth(null);
                                        }
                                        repositoryBase.addToDasta(dasta);
                                    }
                                    // Temporary attachment files are removed only after their rows
                                    // are stored. An IOException is logged per attachment and the
                                    // others continue.
                                    if (attachmentsRequest.isTemporary())
                                        Files.deleteIfExists(Paths.get(attachmentsRequest.getFilepath()));
                                } catch (IOException e) {
                                    LOGGER.error(e.getMessage());
                                }
                            });
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                //Neuplna data zpravy - smaz ji z queue
                repositoryBase.deleteFromQueue(id);
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Handles one logged-in institution. It sends every regular file in the outbox and, in
     * standalone mode, the per-receiver directories from the [outgoing] section. It then runs the
     * Medicus step, and on matching counter cycles downloads mail and runs the NCC checks.
     * Institutions without an email are skipped with an error.
     */
    private void doInstitutionSendAndReceive(AisInfoDto aisInfoDto, Institutions institution, String institutionId, Path institutionConfig, LoggedUserDto user) {
        if (Objects.isNull(institution.getEmail())) {
            LOGGER.error("Instituce " + institutionId + " nemá email");
            return;
        }

        try {
            ClickboxService clickboxService = initClickboxService(institution.isTest());
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
            ClickboxFileService clickboxFileService = new ClickboxFileService(aisInfoDto, clickboxRestApiService);

            if (Objects.nonNull(user)) {
                Path inboxPath = Config.getBoxPath(institutionConfig, "inbox");
                Path outboxPath = Config.getBoxPath(institutionConfig, "outbox");

                //zpracuj zpravy v OUTBOXU
                if (Files.exists(outboxPath)) {
                    try (Stream<Path> outboxPaths = Files.list(outboxPath)) {
                        // Only regular files directly in the outbox are sent, and subdirectories
                        // are left alone. The receiver argument is null here, unlike the outgoing
                        // directories below.
                        outboxPaths.filter(path -> Files.isRegularFile(path))
                                // OUTBOX/xxxxx.txt
                                .forEach(filePath -> clickboxFileService.sendOutboxFile(outboxPath, aisInfoDto, institutionConfig, filePath, user, null, institution.isTest()));
                    }
                } else {
                    LOGGER.error(String.format("Adresář %s pro OUTBOX neexistuje", outboxPath));
                }

                if (standalone) {
                    //zpracuj presmerovane OUTBOXy pro jednotlive prijemce (sekce outgoing)
                    Map<String, String> outgoing = Config.getConfigVariablesByName(institutionConfig, "outgoing");
                    if (!outgoing.isEmpty()) {
                        // Each [outgoing] entry maps a receiver to its own directory, and files
                        // there are sent with that receiver. A failing directory is logged and the
                        // next entry continues.
                        outgoing.forEach((receiver, outbox) -> {
                            Path outboxPathOverride = Paths.get(outbox);
                            if (Files.exists(outboxPathOverride)) {
                                try (Stream<Path> outboxOverrides = Files.list(outboxPathOverride)) {
                                    outboxOverrides.filter(path -> Files.isRegularFile(path))
                                            // OUTBOX/receiver/xxxx.txt
                                            .forEach(filePath -> clickboxFileService.sendOutboxFile(outboxPathOverride, aisInfoDto, institutionConfig, filePath, user, receiver, institution.isTest()));
                                } catch (IOException e) {
                                    LOGGER.error(e.getMessage());
                                }
                            } else {
                                LOGGER.error(String.format("Adresář %s pro forward-OUTBOX neexistuje", outboxPathOverride));
                            }
                        });
                    }
                }

                //Email uzivatele se nastavi na email instituce
                user.setEmail(institution.getEmail());

                // Everything from here on sees the institution's email on the user, while the
                // outbox files above were sent with the email as returned by login.
                if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    clickboxFileService.doMedicus(institution, aisInfoDto, null, null, null, null, clickboxService, clickboxRestApiService);
                }

                // runDownload and runNCC are shared by all institutions, so on a matching cycle
                // every institution downloads or checks in the same run.
                if (runDownload == 1) {
                    clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user, outboxPath, institutionConfig);
                    clickboxFileService.downloadInbox(institution, aisInfoDto, clickboxService, user, inboxPath, institutionConfig, standalone);
                }

                if (!noNcc) {
                    if (runNCC == 1) {
                        checkContracts(aisInfoDto, institution);
                        checkCustomerData(clickboxRestApiService, institution, user);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Returns true at once in local mode. Otherwise it POSTs to <central>/clickbox/central-alive
     * with Host taken from the URL, the AuthHeaders token and a JSON content type, and reports
     * whether the status is 2xx. Any exception is logged and gives false. It is called separately
     * by each step that needs the central server, so one cycle may contact it several times.
     */
    private boolean checkCentralServerIfNeeded() {
        if (centralServer.equals("")) {
            return true;
        }
        try {
            RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.set("Host", URI.create(centralServer).getHost());
            httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
            httpHeaders.set("Content-Type", "application/json");
            // normalize() removes "." and ".." path segments from the joined URL before the
            // request is built.
            RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.POST, URI.create(centralServer + "/clickbox/central-alive").normalize());
            return restTemplate.exchange(requestEntity, String.class).getStatusCode().is2xxSuccessful();
        } catch (Exception exception) {
            LOGGER.error("Nelze se připojit na centrální server");
        }
        return false;
    }

    /**
     * GET <central>/clickbox/life-clickbox-alive. Invoke "-1" asks about the test environment and
     * "1" about production. Nothing is caught here, so failures reach the caller.
     */
    protected ResponseEntity<String> callCentralLifeClickboxAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.GET, URI.create(centralServer + "/clickbox/life-clickbox-alive").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * GET <central>/clickbox/central-reset-sessions with the same Host, token and content-type
     * headers as the other central calls, without Invoke.
     */
    protected ResponseEntity<String> callCentralReset() {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.GET, URI.create(centralServer + "/clickbox/central-reset-sessions").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * POST <central>/clickbox/module-alive with Invoke for test or production. doModuleAlive
     * stores the returned body as the module-alive report.
     */
    protected ResponseEntity<String> callCentralModuleAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.POST, URI.create(centralServer + "/clickbox/module-alive").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * Validates an institution config and prepares its directories. UID and key must be set, and
     * archive, error, outbox and inbox must be configured; each directory is created when missing.
     * A missing outbox_checksums entry is filled in and written back to the config. Returns true
     * only when no entry was missing; missing items are logged together, for example [dir-error,
     * dir-inbox].
     */
    private boolean checkConfigProperties(Path institutionConfig) {
        if (Files.notExists(institutionConfig)) {
            LOGGER.error(institutionConfig.toAbsolutePath().normalize() + " nenalezen");
            return false;
        }

        List<String> errors = new ArrayList<>();
        try {
            if (Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid").equals("")) {
                errors.add("institution-vxinstitutionuid");
            }
            if (Config.getConfigVariable(institutionConfig, "institution", "institutionkey").equals("")) {
                errors.add("institution-institutionkey");
            }

            String clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "archive");
            if (!clickboxDataDirectory.equals("")) {
                if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                    // createDirectory makes only the last path element, so the parent of each
                    // configured directory must already exist.
                    Files.createDirectory(Paths.get(clickboxDataDirectory));
                }
            } else {
                errors.add("dir-archive");
            }

            clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "error");
            if (!clickboxDataDirectory.equals("")) {
                if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                    Files.createDirectory(Paths.get(clickboxDataDirectory));
                }
            } else {
                errors.add("dir-error");
            }

            clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "outbox");
            if (!clickboxDataDirectory.equals("")) {
                if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                    Files.createDirectory(Paths.get(clickboxDataDirectory));
                }
            } else {
                errors.add("dir-outbox");
            }

            //pokud je nazev outbox_checksums prazdny (pro aktualni instituci) dopln data
            clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "outbox_checksums");
            if (clickboxDataDirectory.equals("")) {
                String vxinstitutionuid = Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid");
                Path chksPath = Paths.get(Config.getServerPath(), "data", "clickbox", "outbox_checksums", vxinstitutionuid);
                // The path written to the config is data/clickbox/outbox_checksums/<uid> under the
                // server path; the directory is created below.
                Config.modifyInstitutionConfigProperty(institutionConfig, "dir", "outbox_checksums", chksPath.toAbsolutePath().toString());
                // Using the new value lets the creation step below make the checksum directory in
                // this same call.
                clickboxDataDirectory = chksPath.toAbsolutePath().toString();
            }
            //pri neexistenci vytvor adresar odkazovany v configu
            if (!clickboxDataDirectory.equals("")) {
                if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                    Files.createDirectory(Paths.get(clickboxDataDirectory));
                }
            } else {
                errors.add("dir-outbox_checksums");
            }

            clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "inbox");
            if (!clickboxDataDirectory.equals("")) {
                if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                    Files.createDirectory(Paths.get(clickboxDataDirectory));
                }
            } else {
                errors.add("dir-inbox");
            }

        } catch (IOException exception) {
            LOGGER.error("CheckConfig - nelze vytvořit adresář " + exception.getMessage());
        }

        if (errors.isEmpty()) {
            return true;
        } else {
            LOGGER.error("Chybějící údaje v configu " + institutionConfig.toAbsolutePath() + ": " + errors);
            return false;
        }

    }

    private void doOverrides(Path institutionConfigPath) {
        Map<String, String> inboxOverrides = Config.getConfigVariablesByName(institutionConfigPath, "inbox");
        Map<String, String> forwardOverrides = Config.getConfigVariablesByName(institutionConfigPath, "forward");
        if (inboxOverrides.size() > 0) {
            inboxOverrides.forEach((sender, inbox) -> {
            });
        }
        if (forwardOverrides.size() > 0) {
            forwardOverrides.forEach((outbox, receiver) -> {
            });
        }
    }

    /**
     * Only institutions with a SAP id are checked. The fetch asks NCC for the CLICKBOX_CONTRACT
     * data type for that id, on test or production according to the institution.
     */
    private void checkContracts(AisInfoDto aisInfoDto, Institutions institution) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setSapId(institution.getSapid());
            fetchDataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            contractService.fetchContract(aisInfoDto, initNevilCCRestApiService(institution.isTest()), fetchDataRequest, institution.isTest());
        }
    }

    /**
     * Also requires a SAP id. It passes the logged-in user and the institution's language to the
     * customer-data check against NCC.
     */
    private void checkCustomerData(ClickboxRestApiService clickboxRestApiService, Institutions institution, LoggedUserDto user) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            contractService.checkCustomerData(clickboxRestApiService, initNevilCCRestApiService(institution.isTest()), user, institution.getSapid(), institution.getLanguage());
        }
    }

    /**
     * Math.random() lies in [0, 1), so the scaled value lies in [min, max) and the cast truncates
     * it. For example, min 5 and max 10 give 5 to 9.
     */
    private int getRandomInt(int min, int max) {
        return (int) (Math.random() * (max - min) + min);
    }

    /**
     * Same scaling for longs: leftLimit 100 and rightLimit 200 give 100 to 199.
     */
    private long getRandomLong(long leftLimit, long rightLimit) {
        return leftLimit + (long) (Math.random() * (rightLimit - leftLimit));
    }

}
