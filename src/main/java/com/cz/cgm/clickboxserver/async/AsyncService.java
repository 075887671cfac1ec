/*
 * Accepts contract, registration, properties and participants requests without processing them,
 * spooling each into its own directory at <server path>/data/clickbox/async/<uuid>/<DataTypes
 * name>. Each store method writes a STATUS file with a type-specific first code, then HEADERS and
 * the request payload (plus the raw upload as CONTRACT for contracts), then rewrites STATUS with a
 * second code and returns that status map with the uid. No method here writes RESPONSE.
 * getAsyncResponse polls by uid: it returns RESPONSE once and deletes the whole uid directory,
 * otherwise returns the current STATUS, or a uid map with status 0 when neither file exists.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class AsyncService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncService.class);

    /**
     * Resolved once at class load from Config.getServerPath(), so a later change of the server
     * path does not move the spool directory used by the instance methods.
     */
    private static final Path asyncDir = getAsyncDir();

    /**
     * No validation of uid happens in these path helpers; only getAsyncResponse checks it, with
     * isAsyncUidDir, before using them.
     */
    public Path getUidDir(String uid) {
        return Paths.get(asyncDir.toString(), uid);
    }

    public Path getDir(String uid, String dir) {
        return Paths.get(getUidDir(uid).toString(), dir);
    }

    public Path getFile(String uid, String dir, String file) {
        return Paths.get(getDir(uid, dir).toString(), file);
    }

    /**
     * Recomputes the path on every call, whereas asyncDir keeps the value taken at class load.
     */
    public static Path getAsyncDir() {
        return Paths.get(Config.getServerPath(),
                         "data",
                         "clickbox",
                         "async");
    }

    /**
     * Creates the async directory with its parents when missing. On IOException the error is only
     * logged, and the return is null if the failure came before the UUID was generated.
     */
    private String createAsyncSubDir(DataTypes dataTypes) {
        String uid = null;

        try {
            if (!Files.exists(asyncDir)) { Files.createDirectories(asyncDir); }

            // A failure after this point still returns the uid even though its directories may be
            // incomplete; the callers' later file writes then throw and they answer 500.
            uid = UUID.randomUUID().toString();

            Path asyncDirUid = Paths.get(asyncDir.toString(), uid);
            if (!Files.exists(asyncDirUid)) { Files.createDirectory(asyncDirUid); }

            Path asyncSubDir = Paths.get(asyncDirUid.toString(), dataTypes.name());
            if (!Files.exists(asyncSubDir)) { Files.createDirectory(asyncSubDir); }
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }

        return uid;
    }

    public ResponseEntity storeContract(MultipartFile multipartFile,
                                        String sapId,
                                        String ico,
                                        HttpHeaders httpHeaders,
                                        HttpServletRequest httpServletRequest) {

        String requestUid = createAsyncSubDir(DataTypes.CONTRACT);

        Path headersFile = getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.HEADERS.name());
        Path contractFile = getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name());
        Path metadataFile = getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.REQUEST.name());
        Path statusFile = getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.STATUS.name());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        // The first status is written before any payload, so a poll during the writes sees it; the
        // second value is written only after every payload file exists.
        status.put("status", "199");

        try {
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));

            // toSingleValueMap keeps only the first value of each header name.
            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(contractFile, multipartFile.getBytes());

            Map<String, String> metadata = new HashMap<>();
            // The keys sapid, ico and file are the ones uploadContract reads from its request map.
            metadata.put("sapid", sapId);
            metadata.put("ico", ico);
            metadata.put("file", multipartFile.getOriginalFilename());
            Files.write(metadataFile, new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8));

            status.put("status", "101");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return new ResponseEntity(status, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // The reply carries whichever status was set last; if a write threw, it stays at 199 and
        // the reply is 500.
        return new ResponseEntity(status, HttpStatus.OK);
    }

    public ResponseEntity institutionRegisterAsync(Map<String, Object> institutionProperties,
                                                   HttpHeaders httpHeaders,
                                                   HttpServletRequest httpServletRequest) {

        // collect names of properties whose values exceed the allowed length
        String[] items = {""};
        // items is a one-element array because a lambda cannot reassign a local variable; it
        // collects matching keys joined by ", ". Example: values of length 300 under keys a and b
        // give "a, b"; a null value counts as the 4-character text "null".
        institutionProperties.forEach((k, v) -> {
            if (String.valueOf(v).length() > 256) {
                items[0] = items[0].isEmpty() ? items[0].concat(k) : items[0].concat(", ").concat(k);
            }
        });

        // The length check runs before any directory is created, so a rejected request leaves
        // nothing on disk.
        if (!items[0].isEmpty()) return new ResponseEntity(Collections.singletonMap("error",
                                     String.format("Překročena povolená velikost u položek: %s", items[0])),
                                     HttpStatus.BAD_REQUEST);

        String requestUid = createAsyncSubDir(DataTypes.REGISTRATION);

        Path headersFile = getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name());
        Path registrationFile = getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name());
        Path statusFile = getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.STATUS.name());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "299");

        try {
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));

            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(registrationFile, new Gson().toJson(institutionProperties).getBytes(StandardCharsets.UTF_8));

            status.put("status", "201");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return new ResponseEntity(status, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(status, HttpStatus.OK);
    }

    public ResponseEntity getAsyncResponse(String uid, DataTypes dataTypes) {
        // Rejects any uid whose resolved directory is not a direct child of the async directory,
        // before any file is read or deleted.
        if (!isAsyncUidDir(uid)) return new ResponseEntity(HttpStatus.BAD_REQUEST);

        try {
            Path responseFile = getFile(uid, dataTypes.name(), FileTypes.RESPONSE.name());

            if (Files.exists(responseFile)) {
                String response = new String(Files.readAllBytes(responseFile), StandardCharsets.UTF_8);

                // The directory is deleted before the reply is built, so a RESPONSE can be read by
                // only one poll; the next poll for the same uid finds neither file and gets the
                // status-0 map.
                FileUtils.deleteDirectory(getUidDir(uid).toFile());

                // Any occurrence of the text error anywhere in the stored response, including
                // inside a value, turns the reply into 400.
                if (response.contains("error")) return new ResponseEntity(response, HttpStatus.BAD_REQUEST);

                return new ResponseEntity(response, HttpStatus.CREATED);
            }
            else {
                responseFile = getFile(uid, dataTypes.name(), FileTypes.STATUS.name());

                String response;

                if (Files.exists(responseFile)) {
                    response = new String(Files.readAllBytes(responseFile), StandardCharsets.UTF_8);
                }
                else {
                    // A uid whose directory never existed also lands here, because the path check
                    // does not test existence.
                    response = createExpiredResponse(uid);
                }

                return new ResponseEntity(response, HttpStatus.OK);
            }
        }
        catch (IOException e) {
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Example: uid "abc" resolves to async/abc, whose parent is async, so it passes; "../x"
     * normalizes to a sibling of async and "a/b" to a grandchild, so both fail; an empty uid
     * resolves to async itself, whose parent differs.
     */
    private boolean isAsyncUidDir(String uid) {
        Path base = asyncDir.toAbsolutePath().normalize();
        Path target = getUidDir(uid).toAbsolutePath().normalize();

        return base.equals(target.getParent());
    }

    private String createExpiredResponse(String uid) {
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put("uid", uid);
        responseMap.put("status", "0");

        return new Gson().toJson(responseMap);
    }

    /**
     * Returns the raw bytes of a file under data/clickbox/logger chosen by isTestServer; any read
     * failure, including a missing file, becomes 404.
     */
    public ResponseEntity moduleAliveAsync(boolean isTestServer) {
        Path logsDir = Paths.get(Config.getServerPath(),
                                 "data",
                                 "clickbox",
                                 "logger");

        Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ? "module-alive-test" : "module-alive");

        byte[] response;

        try {
            response = Files.readAllBytes(moduleAliveLogFile);
        }
        catch (IOException e) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    public ResponseEntity<String> institutionPropertiesUpdateAsync(HttpHeaders httpHeaders,
                                                                   Map<String, Object> institutionProperties) {
        // Same spool sequence as registration, with codes 399 then 301, but no length check is
        // applied to these properties.
        String requestUid = createAsyncSubDir(DataTypes.PROPERTIES);

        Path headersFile = getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.HEADERS.name());
        Path propertiesFile = getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.REQUEST.name());
        Path statusFile = getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.STATUS.name());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "399");

        try {
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));

            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(propertiesFile, new Gson().toJson(institutionProperties).getBytes(StandardCharsets.UTF_8));

            status.put("status", "301");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return new ResponseEntity(status, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(status, HttpStatus.OK);
    }

    public ResponseEntity<String> participantsRefreshAsync(HttpHeaders httpHeaders) {
        String requestUid = createAsyncSubDir(DataTypes.PARTICIPANTS);

        Path headersFile = getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name());
        Path requestFile = getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name());
        Path statusFile = getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "499");

        try {
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));

            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            // The request file holds only a fixed marker text, because a participants refresh
            // carries no payload.
            Files.write(requestFile, "Participants refresh request".getBytes(StandardCharsets.UTF_8));

            status.put("status", "401");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return new ResponseEntity(status, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(status, HttpStatus.OK);
    }

}
