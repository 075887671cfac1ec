package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.army.ConfigHelper;
import com.cz.cgm.clickboxserver.army.IWarPathResolver;
import com.cz.cgm.clickboxserver.army.WarPathResolver;
import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the host configuration <server root>/bin/core/cgm.servercore.exe.config
 * (appSettings of a .NET app config).
 */
public class ServerCoreConfig {

    private static final Logger logger = LoggerFactory.getLogger(ServerCoreConfig.class);

    /**
     * Value of the element section (always "add") with the given key, or "" when the file or the
     * key is missing. Never throws: bean constructors and field initializers call it.
     */
    public static String GetCoreConfigVariable(String section, String key) {
        try {
            // the web application sits at <root>/webapps/clickbox/WEB-INF/classes in the host layout
            IWarPathResolver warPathResolver = new WarPathResolver(Paths.get(Config.getServerPath(), "webapps", "clickbox", "WEB-INF", "classes").toString());
            Path coreConfig = ConfigHelper.getServerCoreConfigPath(warPathResolver.ResolveWarPath());
            if (Files.notExists(coreConfig)) {
                return "";
            }
            String value = ConfigHelper.getConfigValueByParameter(Files.readAllBytes(coreConfig), key);
            return value == null ? "" : value;
        } catch (Exception e) {
            logger.error("ServerCoreConfig - " + key + ": " + e.getMessage());
            return "";
        }
    }
}
