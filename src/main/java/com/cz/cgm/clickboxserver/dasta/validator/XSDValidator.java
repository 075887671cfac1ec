package com.cz.cgm.clickboxserver.dasta.validator;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class for validate against a XSD
 */
public class XSDValidator {

    /**
     * Validate against a XSD
     *
     * @param inputSource    XML
     * @param schemaLocation target XSD definition
     */
    public static List<String> validateWithXSD(InputSource inputSource, String schemaLocation) {
        // Empty list means valid. With no error handler set, the validator throws on the first
        // error, so at most one message is recorded.
        List<String> errorList = new ArrayList<>();

        try {

            //Creating SchemaFactory
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            //Creating Schema
            String schemaVersionDasta = StringUtils.substringBetween(schemaLocation, "ds_dasta-", ".xsd");
            // Versions are taken from between the prefix and ".xsd", e.g. "ds_dasta-1.2.xsd
            // ds_ip-3.4.xsd" gives "1.2" and "3.4". If a prefix is missing, the result is null,
            // the file name becomes "...-null.xsd", and the FileReader failure is reported as an
            // IOException.
            String schemaVersionIp = StringUtils.substringBetween(schemaLocation, "ds_ip-", ".xsd");
            // An empty file name yields the XSD directory itself, which the resolver uses as its
            // base for relative includes.
            schemaFactory.setResourceResolver(new ResourceResolver(getXSDPath("")));
            Source[] source = new Source[]{new StreamSource(new FileReader(getXSDPath("ds_dasta-" + schemaVersionDasta + ".xsd"))),
                    new StreamSource(new FileReader(getXSDPath("ds_ip-" + schemaVersionIp + ".xsd")))};
            // Both schemas are combined into one Schema, so a document may use elements from
            // either.
            Schema schema = schemaFactory.newSchema(source);
            //Validator
            Validator validator = schema.newValidator();
            // the document may not load external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            // Only the InputSource's byte stream is validated.
            validator.validate(new StreamSource(inputSource.getByteStream()));

        } catch (SAXException | IOException e) {
            errorList.add(e.getMessage());
        }

        return errorList;
    }

    /**
     * Get absolute path of a XSD file
     *
     * @param schemaFile file XSD
     * @return absolute path of a XSD file
     */
    private static String getXSDPath(String schemaFile) {
        // The XSD directory comes from "dir"/"xsd", the counterpart of "dir"/"dtd", and is
        // resolved against the server path.
        String schemaPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "xsd");
        return Paths.get(Config.getServerPath(), schemaPath, schemaFile).toAbsolutePath().normalize().toString();
    }


}
