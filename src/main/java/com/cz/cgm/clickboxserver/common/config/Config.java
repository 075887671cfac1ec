package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * clickbox.config and the per-institution <uid>.config files: INI-like UTF-8 text of "[section]"
 * and "key=value" lines (split at the first "="; "#" and ";" start comments). Values are kept as
 * written, so Windows paths with backslashes stay intact. Readers never throw: a missing file,
 * section or key reads as "" (or an empty map).
 */
public class Config {

    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    /**
     * The server root: the system property clickbox.serverPath, else the folder four levels above
     * the classes folder (the host layout <root>/webapps/clickbox/WEB-INF/classes).
     */
    public static String getServerPath() {
        String serverPath = System.getProperty("clickbox.serverPath");
        if (Objects.nonNull(serverPath) && !serverPath.isEmpty()) {
            return serverPath;
        }
        try {
            Path classes = Paths.get(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classes.getParent().getParent().getParent().getParent().toString();
        } catch (Exception e) {
            return Paths.get("").toAbsolutePath().toString();
        }
    }

    /**
     * clickbox.config; its folder also holds the <uid>.config files.
     */
    public static Path getClickboxConfigPath() {
        return Paths.get(getServerPath(), "data", "clickbox", "config", "clickbox.config");
    }

    public static String getConfigVariable(Path file, String section, String key) {
        String value = getConfigVariablesByName(file, section).get(key);
        return Objects.isNull(value) ? "" : value;
    }

    public static Map<String, String> getConfigVariablesByName(Path file, String section) {
        Map<String, String> variables = new LinkedHashMap<>();
        String current = null;
        for (String line : readLines(file)) {
            String text = line.trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                current = text.substring(1, text.length() - 1).trim();
            } else if (section.equals(current) && text.contains("=") && !text.startsWith("#") && !text.startsWith(";")) {
                variables.put(text.substring(0, text.indexOf('=')).trim(), text.substring(text.indexOf('=') + 1).trim());
            }
        }
        return variables;
    }

    /**
     * The folder [dir] box (inbox, outbox) of an institution config.
     */
    public static Path getBoxPath(Path institutionConfig, String box) {
        return Paths.get(getConfigVariable(institutionConfig, "dir", box));
    }

    /**
     * Sets key=value in section, adding the key, the section or the file when missing.
     */
    public static synchronized void modifyInstitutionConfigProperty(Path file, String section, String key, String value) {
        List<String> lines = new ArrayList<>(readLines(file));
        int sectionLine = -1;
        int insertAt = -1;
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                if (sectionLine >= 0) break;
                if (text.substring(1, text.length() - 1).trim().equals(section)) {
                    sectionLine = i;
                    insertAt = i + 1;
                }
            } else if (sectionLine >= 0) {
                if (text.contains("=") && text.substring(0, text.indexOf('=')).trim().equals(key)) {
                    lines.set(i, key + "=" + value);
                    write(file, lines);
                    return;
                }
                if (!text.isEmpty()) insertAt = i + 1;
            }
        }
        if (sectionLine < 0) {
            lines.add("[" + section + "]");
            insertAt = lines.size();
        }
        lines.add(insertAt, key + "=" + value);
        write(file, lines);
    }

    /**
     * Writes <config dir>/<id>.config with the default sections, keeping the values already in
     * an existing file, creates the institution's folders and lists the institution in [config]
     * of clickbox.config. Null arguments are left out.
     */
    public static synchronized void createInstitutionDefaultConfigFile(String sapId, String cgmNumber, String id, String key,
                                                                       String email, String language, String test) {
        Path institutionConfig = getClickboxConfigPath().resolveSibling(id + ".config");
        Path boxes = Paths.get(getServerPath(), "data", "clickbox", "institutions", id).toAbsolutePath();
        Map<String, String[]> defaults = new LinkedHashMap<>();
        defaults.put("institution", new String[]{"vxinstitutionuid", id, "institutionkey", key, "cgmnumber", cgmNumber,
                "sapid", sapId, "email", email, "language", language, "test", test});
        defaults.put("sender", new String[]{"is", ""});
        defaults.put("dir", new String[]{"inbox", boxes.resolve("inbox").toString(), "outbox", boxes.resolve("outbox").toString(),
                "archive", boxes.resolve("archive").toString(), "error", boxes.resolve("error").toString(),
                "outbox_checksums", Paths.get(getServerPath(), "data", "clickbox", "outbox_checksums", id).toAbsolutePath().toString()});
        defaults.forEach((section, pairs) -> {
            Map<String, String> present = getConfigVariablesByName(institutionConfig, section);
            for (int i = 0; i < pairs.length; i += 2) {
                if (Objects.nonNull(pairs[i + 1]) && !present.containsKey(pairs[i])) {
                    modifyInstitutionConfigProperty(institutionConfig, section, pairs[i], pairs[i + 1]);
                }
            }
        });
        for (String dir : new String[]{"inbox", "outbox", "archive", "error", "outbox_checksums"}) {
            try {
                Files.createDirectories(getBoxPath(institutionConfig, dir));
            } catch (IOException e) {
                logger.error("Nelze vytvořit adresář " + getBoxPath(institutionConfig, dir));
            }
        }
        addInstitutionToClickboxConfigFile(id);
    }

    /**
     * Lists uid=<path of its config relative to the server root> in [config] of clickbox.config,
     * once.
     */
    public static void addInstitutionToClickboxConfigFile(String uid) {
        if (getConfigVariable(getClickboxConfigPath(), "config", uid).isEmpty()) {
            Path relative = Paths.get(getServerPath()).toAbsolutePath()
                    .relativize(getClickboxConfigPath().resolveSibling(uid + ".config").toAbsolutePath());
            modifyInstitutionConfigProperty(getClickboxConfigPath(), "config", uid, relative.toString());
        }
    }

    /**
     * Drops the entry uid from [config] of clickbox.config; nothing changes when it is not listed.
     */
    public static synchronized void removeInstitutionFromClickboxConfigFile(String uid) {
        List<String> lines = new ArrayList<>();
        String current = null;
        boolean removed = false;
        for (String line : readLines(getClickboxConfigPath())) {
            String text = line.trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                current = text.substring(1, text.length() - 1).trim();
            } else if ("config".equals(current) && text.contains("=") && text.substring(0, text.indexOf('=')).trim().equals(uid)) {
                removed = true;
                continue;
            }
            lines.add(line);
        }
        if (removed) {
            write(getClickboxConfigPath(), lines);
        }
    }

    private static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Replaces the file at once, so that a reader never sees a half-written file.
     */
    private static void write(Path file, List<String> lines) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "config", ".tmp");
            Files.write(temp, lines, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.error("Nelze zapsat " + file + ": " + e.getMessage());
        }
    }
}
