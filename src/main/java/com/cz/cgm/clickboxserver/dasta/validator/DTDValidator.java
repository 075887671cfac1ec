/*
 * Validates an XML document against the DTD it declares and returns the problems as text, with an
 * empty list meaning none were found. The parser is set to validate. Its entity resolver redirects
 * each DTD reference to a file of the same name in the configured DTD directory, whose path
 * getDTDPath builds from the configuration and the server path. Warnings, errors and fatal errors
 * from parsing, and exceptions from building or running the parser, all go into the one returned
 * list.
 */
package com.cz.cgm.clickboxserver.dasta.validator;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class for validate against a DTD
 */

public class DTDValidator {


    /**
     * Validate against a DTD
     *
     * @param inputSource XML
     */
    public static List<String> validateWithDTD(InputSource inputSource) {

        // The error handler below adds to this same list, so its entries and any caught exception
        // end up together in the returned result.
        List<String> errorList = new ArrayList<>();
        try {
            //Get DocumentBuilder
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setValidating(true);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setXIncludeAware(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            //set target DTD file
            documentBuilder.setEntityResolver((publicId, systemId) -> {
                // Only the last path segment of the system id is kept, so "a/b/c.dtd" maps to
                // "c.dtd" in the DTD directory; an id with no "/" is used whole. A null or blank
                // id returns null, which leaves resolution to the parser's default.
                if (systemId != null && !systemId.trim().equals(""))
                    return new InputSource(new FileReader(getDTDPath(systemId.substring(systemId.lastIndexOf("/") + 1))));
                return null;
            });

            //create error handler
            documentBuilder.setErrorHandler(new ErrorHandler() {

                @Override
                public void warning(SAXParseException exception) {
                    errorList.add("Řádek: " + exception.getLineNumber() + " - " + exception.getMessage());
                }

                @Override
                public void error(SAXParseException exception) {
                    errorList.add("Řádek: " + exception.getLineNumber() + " - " + exception.getMessage());
                }

                @Override
                public void fatalError(SAXParseException exception) {
                    errorList.add("Řádek: " + exception.getLineNumber() + " - " + exception.getMessage());
                }
            });

            documentBuilder.parse(inputSource);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Exceptions are reported through the list instead of being thrown, so callers only
            // need to check whether it is empty.
            errorList.add(e.toString());
        }
        return errorList;
    }

    /**
     * Get absolute path of a DTD file
     *
     * @param schemaFile file DTD
     * @return absolute path of a DTD file
     */
    public static String getDTDPath(String schemaFile) {
        String schemaPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "dtd");
        return Paths.get(Config.getServerPath(), schemaPath, schemaFile).toAbsolutePath().normalize().toString();
    }


}
