// Stand-in for the remote side of the Life service, the Clickbox mail API and NCC: a folder store
// shared by every server instance on this machine (system property stubs.store).
package com.cz.cgm.clickboxapi.common.util;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import lombok.Data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StubStore {

    public static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** An institution account as the Life service and the mail API know it (institutions/&lt;uid&gt;.json). */
    @Data
    public static class Institution {
        private String uid;
        private String key;
        private String email;
        private String lifeServer;
        /** Base64 X.509 / PKCS#8 of the encryption key pair. */
        private String publicKey;
        private String privateKey;
        /** Base64 X.509 / PKCS#8 of the signing (credential) key pair; the JWT is signed with it. */
        private String credentialPublicKey;
        private String credentialKey;
        private boolean active = true;
        private String activationId;
        private String activationLink;
        private List<ClickboxPropertyDto> properties = new ArrayList<>();
    }

    public interface IoCall<T> {
        T call() throws Exception;
    }

    private StubStore() {
    }

    /** Runs a call whose checked exceptions become ClickboxException. */
    public static <T> T unchecked(IoCall<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ClickboxException(e.toString(), e);
        }
    }

    /** The path of a store entry; its folder is created, so an unreachable store throws here. */
    public static Path path(String... parts) {
        String root = System.getProperty("stubs.store", Paths.get(System.getProperty("java.io.tmpdir"), "clickbox-stubs-store").toString());
        Path path = Paths.get(root, parts);
        unchecked(() -> Files.createDirectories(path.getParent()));
        return path;
    }

    /** The bytes of an entry, or null when it does not exist. */
    public static byte[] readBytes(String... parts) {
        Path path = path(parts);
        return unchecked(() -> Files.exists(path) ? Files.readAllBytes(path) : null);
    }

    /** Writes an entry atomically (temporary file, then move). */
    public static void writeBytes(byte[] data, String... parts) {
        Path path = path(parts);
        unchecked(() -> {
            Path temp = Files.createTempFile(path.getParent(), ".", ".tmp");
            Files.write(temp, data);
            return Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        });
    }

    public static <T> T read(Class<T> type, String... parts) {
        byte[] data = readBytes(parts);
        return data == null ? null : unchecked(() -> JSON.readValue(data, type));
    }

    public static void write(Object value, String... parts) {
        writeBytes(unchecked(() -> JSON.writeValueAsBytes(value)), parts);
    }

    /** All JSON entries of a folder. */
    public static <T> List<T> list(Class<T> type, String folder) {
        Path dir = path(folder, "x").getParent();
        try (Stream<Path> files = unchecked(() -> Files.list(dir))) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                    .map(name -> read(type, folder, name)).collect(Collectors.toList());
        }
    }

    public static Institution institution(String uid) {
        return uid == null ? null : read(Institution.class, "institutions", uid + ".json");
    }

    public static void save(Institution institution) {
        write(institution, "institutions", institution.getUid() + ".json");
    }

    /** A round trip to the store: writes a probe entry, reads it back and removes it. */
    public static String ping() {
        String probe = UUID.randomUUID().toString();
        writeBytes(probe.getBytes(), "ping", probe);
        String answer = new String(readBytes("ping", probe));
        unchecked(() -> Files.deleteIfExists(path("ping", probe)));
        return answer;
    }
}
