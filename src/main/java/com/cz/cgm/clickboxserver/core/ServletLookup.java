package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.army.ConfigHelper;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.zaxxer.hikari.HikariDataSource;

import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Looks up the AIS databases listed in the host configuration under
 * /configuration/aisDatabases/AisInfo (AisUrl, AisType and Repository, the JDBC URL of the
 * PostgreSQL database that holds the clickbox schema for that AIS).
 */
public class ServletLookup {

    /**
     * One pool per repository JDBC URL, shared by all lookups.
     */
    private static final Map<String, HikariDataSource> dataSources = new ConcurrentHashMap<>();

    private final Map<String, String> databases = new LinkedHashMap<>();

    public void init() throws SQLException {
        // <root>/webapps/clickbox/WEB-INF/classes is the web application in the host layout
        Path coreConfig = ConfigHelper.getServerCoreConfigPath(Paths.get(Config.getServerPath(), "webapps", "clickbox", "WEB-INF", "classes").toString());
        try {
            NodeList aisInfos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(coreConfig.toFile())
                    .getElementsByTagName("AisInfo");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < aisInfos.getLength(); i++) {
                Element aisInfo = (Element) aisInfos.item(i);
                StringWriter xml = new StringWriter();
                transformer.transform(new DOMSource(aisInfo), new StreamResult(xml));
                databases.put(aisInfo.getAttribute("id").isEmpty() ? String.valueOf(i) : aisInfo.getAttribute("id"), xml.toString());
            }
        } catch (Exception e) {
            throw new SQLException("AIS databases cannot be read from " + coreConfig + ": " + e.getMessage(), e);
        }
    }

    /**
     * The entries by id, as AisInfo XML; the caller's copy outlives destroy().
     */
    public Map<String, String> readDatabases() {
        return new LinkedHashMap<>(databases);
    }

    /**
     * The data source of the entry with this AIS URL (the type is not needed to tell entries
     * apart); a missing URL (null, or the text "null" of an absent header) is the entry without URL;
     * a URL that is itself a JDBC URL is used directly.
     */
    public DataSource getDataSourceFromUrlType(String aisUrl, String aisType) throws SQLException {
        String jdbcUrl = null;
        try {
            for (String xml : databases.values()) {
                AisInfoWrapper aisInfo = new AisInfoWrapper(xml);
                if (aisInfo.getAisUrl().equals(aisUrl == null || aisUrl.equals("null") ? "" : aisUrl)) {
                    jdbcUrl = aisInfo.getText("Repository");
                    break;
                }
            }
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        if (jdbcUrl == null && aisUrl != null && aisUrl.startsWith("jdbc:")) {
            jdbcUrl = aisUrl;
        }
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            throw new SQLException(String.format("No AIS database for %s (%s)", aisUrl, aisType));
        }
        return dataSources.computeIfAbsent(jdbcUrl, url -> {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl(url);
            return dataSource;
        });
    }

    public void destroy() {
        databases.clear();
    }
}
