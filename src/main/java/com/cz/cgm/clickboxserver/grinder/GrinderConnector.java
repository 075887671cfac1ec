package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.dasta.dto.Clickbox;
import com.cz.cgm.clickboxserver.grinder.dto.CatalogItems;
import com.cz.cgm.clickboxserver.grinder.dto.CatalogsResponse;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Client of Grinder, the catalog server that distributes the participant directory (PD). Grinder
 * lists its files with a version each at GET {grinderUrl}/catalogs; the PD is the zip archive
 * {grinderUrl}/catalogs/participants/participants.zip holding the directory XML, uploaded with PUT
 * to the same address. grinderUrl is the setting of the host file.
 */
public class GrinderConnector {

    private static final Logger logger = LoggerFactory.getLogger(GrinderConnector.class);
    private static final String CATALOG = "participants";
    private static final String FILE = "participants.zip";

    private final String grinderUrl = ServerCoreConfig.GetCoreConfigVariable("add", "grinderUrl");
    private final String proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");

    /**
     * Downloads the PD into <serverPath>/<[file] participants> when Grinder's version differs from
     * [version] participants of clickbox.config, and records the new version. Failures are logged;
     * the file on disk stays as it was.
     */
    public void downloadParticipantDirectory() {
        try {
            RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
            CatalogsResponse catalogs = restTemplate.getForObject(grinderUrl + "/catalogs", CatalogsResponse.class);
            CatalogItems item = catalogs.getCatalogs().stream().filter(c -> CATALOG.equals(c.getCatalogType()))
                    .flatMap(c -> c.getItems().stream()).findFirst().orElse(null);
            Path clickboxConfig = Config.getClickboxConfigPath();
            if (Objects.isNull(item) || item.getLocalVersion().equals(Config.getConfigVariable(clickboxConfig, "version", "participants"))) {
                return;
            }
            Path participantsFile = participantsFile();
            Path zip = Files.createTempFile("participants", ".zip");
            try {
                Files.write(zip, restTemplate.getForObject(item.getUrl(), byte[].class));
                Files.createDirectories(participantsFile.getParent());
                unzipFile(zip, participantsFile.getParent(), participantsFile.getFileName().toString());
            } finally {
                Files.deleteIfExists(zip);
            }
            Config.modifyInstitutionConfigProperty(clickboxConfig, "version", "participants", item.getLocalVersion());
        } catch (Exception e) {
            logger.error("downloadParticipantDirectory - " + e.getMessage());
        }
    }

    /**
     * Upserts the Clickbox entries of the PD file into clickbox.participants by cgm number; an
     * entry's test flag is its <test> element (absent = production).
     */
    public static void cacheParticipants(RepositoryBase repositoryBase) {
        List<Participants> participants = ClickboxFileService.getParticipants();
        if (Objects.isNull(participants)) {
            return;
        }
        participants.stream().filter(p -> Objects.nonNull(p.getCgmnumber())).forEach(p -> {
            if (repositoryBase.countParticipantsByCgmnumber(p.getCgmnumber()) > 0) {
                repositoryBase.updateParticipants(p);
            } else {
                repositoryBase.addToParticipants(p);
            }
        });
    }

    /**
     * Builds a new PD from the production Clickbox accounts and sends it to Grinder (the database is
     * not needed: every account comes from Clickbox). 2xx with Grinder's answer, 503 when Grinder
     * cannot be reached.
     */
    public ResponseEntity<String> callRefreshParticipantDirectory(RepositoryBase repositoryBase) {
        return sendParticipantDirectory(productionClickbox());
    }

    /**
     * Queue entry "G": true when Grinder took the new PD (the entry is then deleted).
     */
    public boolean refreshParticipantDirectoryFromQueue(RepositoryBase repositoryBase) {
        return callRefreshParticipantDirectory(repositoryBase).getStatusCode().is2xxSuccessful();
    }

    /**
     * POST /participants-refresh: as callRefreshParticipantDirectory.
     */
    public ResponseEntity<String> refreshParticipantDirectory(HttpServletRequest httpServletRequest) {
        return ParticipantDirectory.refreshParticipantDirectory(productionClickbox(), httpServletRequest);
    }

    /**
     * Downloads the PD now if Grinder has a new version: 200 with {"version": ..}, 404 when there
     * is still no PD file.
     */
    public ResponseEntity grinderRefresh() {
        downloadParticipantDirectory();
        if (!Files.exists(participantsFile())) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity(Collections.singletonMap("version",
                Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants")), HttpStatus.OK);
    }

    /**
     * The Clickbox entries of the PD that have no vxinstitutionuid (no Life identity yet); 404 when
     * there is no PD file.
     */
    public ResponseEntity grinderGet() {
        List<Clickbox> participants = ParticipantDirectory.readClickboxEntries();
        if (Objects.isNull(participants)) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity(participants.stream().filter(c -> Objects.isNull(c.getVxinstitutionuid()) || c.getVxinstitutionuid().isEmpty())
                .collect(Collectors.toList()), HttpStatus.OK);
    }

    /**
     * The institutions of this server ([config] of clickbox.config) whose vxinstitutionuid the PD
     * does not list yet, as cgmnumber and vxinstitutionuid (no institution keys leave the server).
     */
    public ResponseEntity grinderAsk() {
        List<Clickbox> participants = ParticipantDirectory.readClickboxEntries();
        List<String> known = Objects.isNull(participants) ? Collections.emptyList()
                : participants.stream().map(Clickbox::getVxinstitutionuid).collect(Collectors.toList());
        List<Map<String, String>> institutions = Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config").keySet().stream()
                .filter(uid -> !known.contains(uid))
                .map(uid -> Map.of("vxinstitutionuid", uid, "cgmnumber", Config.getConfigVariable(Paths.get(Config.getServerPath(),
                        Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)), "institution", "cgmnumber")))
                .collect(Collectors.toList());
        return new ResponseEntity(institutions, HttpStatus.OK);
    }

    /**
     * Extracts the files of a zip archive into targetDir; with a file name, every file is written
     * under that name (an archive of one file), otherwise under its entry name.
     */
    public static void unzipFile(Path zip, Path targetDir, String fileName) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zipIn = new ZipInputStream(in)) {
            for (ZipEntry entry = zipIn.getNextEntry(); Objects.nonNull(entry); entry = zipIn.getNextEntry()) {
                if (!entry.isDirectory()) {
                    Path target = targetDir.resolve(Objects.isNull(fileName) ? entry.getName() : fileName);
                    Files.createDirectories(target.getParent());
                    Files.copy(zipIn, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Builds the PD from the accounts of this Clickbox service and uploads it zipped to Grinder.
     */
    ResponseEntity<String> sendParticipantDirectory(ClickboxRestApiService clickboxRestApiService) {
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
                zipOut.putNextEntry(new ZipEntry(participantsFile().getFileName().toString()));
                zipOut.write(ParticipantDirectory.createParticipantDirectory(clickboxRestApiService));
            }
            URI uri = URI.create(grinderUrl + "/catalogs/" + CATALOG + "/" + FILE);
            return ClickboxService.createRestTemplate(proxy).exchange(RequestEntity.put(uri).body(zip.toByteArray()), String.class);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (ResourceAccessException e) {
            logger.error("sendParticipantDirectory - " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        } catch (Exception e) {
            logger.error("sendParticipantDirectory - " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    static Path participantsFile() {
        return Paths.get(Config.getServerPath(), Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants"));
    }

    private ClickboxRestApiService productionClickbox() {
        return new ClickboxRestApiService(new ShellService(new ConcurrentHashMap<>(), false), false,
                ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl"), ClickboxService.createRestTemplate(proxy));
    }
}
