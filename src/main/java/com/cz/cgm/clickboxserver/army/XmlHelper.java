/*
 * Parses an XML string into a DOM and evaluates one XPath expression against it as a string.
 * Namespace prefixes in the expression are resolved through an anonymous NamespaceContext that
 * looks them up in the given NsMapping array.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {

	/**
	 * Evaluates the XPath on the XML text and returns its string value ("" when nothing matches).
	 * The prefixes of nss are bound to their namespace URIs for the expression.
	 */
	public static String selectStringValueFromXml(String xml, String xpath, NsMapping[] nss)
			throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With an empty nss the parser is not namespace aware, so the expression cannot rely on
		// namespace URIs.
		factory.setNamespaceAware(nss.length > 0);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				// This is a linear search in array order, so when a prefix appears twice the
				// earlier mapping wins.
				for (NsMapping ns : nss) {
					if (ns.getPrefix().equals(prefix)) return ns.getNsUri();
				}
				// An unknown prefix maps to the empty namespace URI rather than to null.
				return XMLConstants.NULL_NS_URI;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				// Only prefix-to-URI lookup is provided; reverse lookups give null or an empty
				// iterator.
				return null;
			}

			@Override
			public Iterator<String> getPrefixes(String namespaceURI) {
				return Collections.emptyIterator();
			}
		});
		// XPathConstants.STRING yields the string value of the first matching node in document
		// order, so an empty node-set gives "".
		return (String) xPath.evaluate(xpath, document, XPathConstants.STRING);
	}
}
