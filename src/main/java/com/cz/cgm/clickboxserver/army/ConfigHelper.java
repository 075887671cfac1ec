/*
 * Two static helpers: one derives the server core config file path from the war path, the other
 * reads an appSettings value from that config's XML bytes with XPath.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class ConfigHelper {
	public static Path getServerCoreConfigPath(final String warPathText) {
		Path warPath = Paths.get(warPathText);
		// Example: /a/b/c/d/app.war climbs to /a and gives /a/bin/core/cgm.servercore.exe.config.
		// With fewer than four parents, getParent returns null and the chain throws
		// NullPointerException.
		return warPath
			.getParent()
			.getParent()
			.getParent()
			.getParent()
			.resolve("bin")
			.resolve("core")
			.resolve("cgm.servercore.exe.config");
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static String getConfigValueByParameter(byte[] configContent, String configKey) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		String result;
		// Null content gives null without parsing; a missing key is left to XmlHelper.
		if (null != configContent) {
			String configText = new String(configContent, StandardCharsets.UTF_8);
			// The expression uses no prefixes, so no namespace mappings are passed.
			NsMapping[] nss = {};
			final String XPATH = "/configuration/appSettings/add[@key=\"" + configKey + "\"]/@value";
			result = XmlHelper.selectStringValueFromXml(configText, XPATH, nss);
		}
		else
			result = null;

		return result;
	}

}
