/*
 * Parses one AisInfo XML fragment into a DOM element once and answers the text of its child
 * elements by name.
 */
package com.cz.cgm.clickboxserver.core;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads one AIS database entry, <AisInfo><AisUrl>..</AisUrl><AisType>..</AisType>...</AisInfo>,
 * as ServletLookup.readDatabases returns it.
 */
public class AisInfoWrapper {

    private final Element aisInfo;

    public AisInfoWrapper(String xml) throws ParserConfigurationException, SAXException, IOException {
        aisInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public String getAisUrl() {
        return getText("AisUrl");
    }

    public String getAisType() {
        return getText("AisType");
    }

    /**
     * Package-private so ServletLookup can read Repository, which has no getter.
     */
    String getText(String name) {
        NodeList nodes = aisInfo.getElementsByTagName(name);
        // Matches descendants at any depth and takes the first in document order. A missing
        // element gives "", and trimming keeps surrounding whitespace out of ServletLookup's URL
        // comparison.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
