package com.cz.cgm.clickboxserver.dasta.modifier;

import java.nio.file.Path;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NodeList;

/**
 * Rewrites fields of a DASTA 3 file in place.
 */
public class DSModifier {

    private static final Logger logger = LoggerFactory.getLogger(DSModifier.class);

    /**
     * Sets the internal code (as/vnitrni) of the sender ("is") or receiver ("pm") of a DASTA 3 file,
     * the field DS3Parser reads as cgmNumber. The file keeps its encoding and DOCTYPE.
     *
     * @param file    soubor
     * @param element "is" nebo "pm"
     * @param value   nový kód
     * @return false if the file could not be rewritten; a file that is not DASTA 3 or has no such
     * element is left untouched and gives true
     */
    public static boolean modifyDS3(Path file, String element, String value) {
        Document document;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = dbf.newDocumentBuilder().parse(file.toFile());
        } catch (Exception e) {
            // not XML, so not DASTA 3
            return true;
        }
        String version = document.getDocumentElement().getAttribute("verze_ds");
        if (!document.getDocumentElement().getNodeName().equals("dasta") || version.length() < 2 || version.charAt(1) != '3') {
            return true;
        }
        try {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(String.format("/dasta/%s/as/vnitrni", element), document, XPathConstants.NODESET);
            if (nodes.getLength() == 0) {
                return true;
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                nodes.item(i).setTextContent(value);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, Objects.nonNull(document.getXmlEncoding()) ? document.getXmlEncoding() : "UTF-8");
            DocumentType doctype = document.getDoctype();
            if (Objects.nonNull(doctype)) {
                if (Objects.nonNull(doctype.getPublicId())) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                }
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            // no standalone="no" in the declaration, which stays on its own line
            document.setXmlStandalone(true);
            transformer.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file.toFile()));
            return true;
        } catch (Exception e) {
            logger.error(String.format("Soubor %s nelze modifikovat: %s", file, e.getMessage()));
            return false;
        }
    }
}
