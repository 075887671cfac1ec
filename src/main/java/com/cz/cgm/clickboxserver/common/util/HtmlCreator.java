/*
 * Builds HTML fragments from DASTA report data. The static createHTMLBodyFromDastaReport joins the
 * receiver, sender, zadatel and patient sections in that order, each produced by its own method.
 * Each section emits a heading and labeled lines, skips null fields and passes field values
 * through escapeHtml. Two static methods render lists of attachment names. The instance method
 * createHtmlBodyFromXsl instead parses a DASTA XML file with DTD validation and transforms it with
 * a dasta.xsl stylesheet found at the code's load location.
 */
package com.cz.cgm.clickboxserver.common.util;

import com.cz.cgm.clickboxserver.dasta.dto.Patient;
import com.cz.cgm.clickboxserver.dasta.dto.Receiver;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.dto.Sender;
import com.cz.cgm.clickboxserver.dasta.dto.Zadatel;
import com.cz.cgm.clickboxserver.dasta.validator.DTDValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A class with helper methods used to serialize to HTML format
 */
public class HtmlCreator {

    public static String addBr() {
        return "<br />";
    }

    /**
     * The label is inserted verbatim, without escaping; every caller in this class passes a fixed
     * literal.
     */
    public static String addLabel(String label) {
        return String.format("<strong>%s: </strong>", label);
    }

    /**
     * Element and value are both inserted verbatim. One caller passes markup (<u>) as the value,
     * which escaping would break.
     */
    private static String addElementWithValue(String element, String value) {
        return String.format("<%s>%s</%s>", element, value, element);
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. "A&B <x>" becomes "A&amp;B
     * &lt;x&gt;". A null value throws NullPointerException, and the field renderers test each
     * value with nonNull before calling.
     */
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Serialize a Dasta report to HTML format
     * @param report Dasta Report object
     * @return Dasta report serialized as a string in HTML format
     */
    public static String createHTMLBodyFromDastaReport(Report report) {
        // A null report yields an empty body instead of an exception.
        if (Objects.isNull(report)) {
            return "";
        }
        String htmlBody = "";

        if (Objects.nonNull(report.getReceiver())) {
            htmlBody = htmlBody.concat(createHtmlFromReceiver(report.getReceiver()));
        }

        if (Objects.nonNull(report.getSender())) {
            // Two breaks go only between sections, never before the first one present. With no
            // receiver, for example, the sender section starts the body directly.
            if(!htmlBody.isEmpty()) {
                htmlBody = htmlBody.concat(addBr()).concat(addBr());
            }

            htmlBody = htmlBody.concat(createHtmlFromSender(report.getSender()));
        }

        if (Objects.nonNull(report.getZadatel())) {
            if(!htmlBody.isEmpty()) {
                htmlBody = htmlBody.concat(addBr()).concat(addBr());
            }

            htmlBody = htmlBody.concat(createHtmlFromZadatel(report.getZadatel()));
        }

        if (Objects.nonNull(report.getPatient())) {
            if(!htmlBody.isEmpty()) {
                htmlBody = htmlBody.concat(addBr()).concat(addBr());
            }

            htmlBody = htmlBody.concat(createHtmlFromPatient(report.getPatient()));
        }

        return htmlBody;
    }

    /**
     * Serialize a Dasta receiver object into an HTML string
     * @param receiver Dasta receiver object
     * @return Dasta receiver object serialized as a string in HTML format
     */
    public static String createHtmlFromReceiver(Receiver receiver) {
        String html = "";

        // The Příjemce heading is emitted only together with the CGM number, so a receiver without
        // one renders its labeled lines with no heading.
        if (Objects.nonNull(receiver.getCgmNumber())) {
            html = html.concat(addElementWithValue("h4","Příjemce:"))
                    .concat(addLabel("CGM Number")).concat(escapeHtml(receiver.getCgmNumber()));
        }

        if (Objects.nonNull(receiver.getIco())) {
            // A break is added only when something comes before it, so the first field present
            // starts the block with no leading break.
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("IČO")).concat(escapeHtml(receiver.getIco()));
        }

        if (Objects.nonNull(receiver.getIcp())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("IČP")).concat(escapeHtml(receiver.getIcp()));
        }

        if (Objects.nonNull(receiver.getIcz())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("IČZ")).concat(escapeHtml(receiver.getIcz()));
        }

        return html;
    }

    /**
     * Serialize a Dasta sender object into an HTML string
     * @param sender Dasta sender object
     * @return Dasta sender object serialized as a string in HTML format
     */
    public static String createHtmlFromSender(Sender sender) {
        String html = "";

        if (Objects.nonNull(sender.getCgmNumber())) {
            // Like the receiver, the Odesílatel heading depends on the CGM number being present.
            html = html.concat(addElementWithValue("h4","Odesílatel:"))
                    .concat(addLabel("CGM Number")).concat(escapeHtml(sender.getCgmNumber()));
        }

        if (Objects.nonNull(sender.getJmeno())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Jméno")).concat(escapeHtml(sender.getJmeno()));
        }

        if (Objects.nonNull(sender.getAdresa())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Adresa")).concat(escapeHtml(sender.getAdresa()));

            // The extra address part is appended after a comma only when it is non-empty, e.g.
            // "Street 1, Floor 2".
            if (Objects.nonNull(sender.getAdresaDop()) && !sender.getAdresaDop().isEmpty()) {
                html = html.concat(", " + escapeHtml(sender.getAdresaDop()));
            }
        }

        if (Objects.nonNull(sender.getMesto())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Město")).concat(escapeHtml(sender.getMesto()));
        }

        if (Objects.nonNull(sender.getPsc())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("PSČ")).concat(escapeHtml(sender.getPsc()));
        }

        return html;
    }

    /**
     * Serialize a Dasta zadatel object into an HTML string
     * @param zadatel Dasta zadatel object
     * @return Dasta zadatel object serialized as a string in HTML format
     */
    public static String createHtmlFromZadatel(Zadatel zadatel) {
        // The heading is always emitted, so html is never empty. Every later field that tests
        // isEmpty therefore gets a break, even when it is the first field after the heading.
        String html = addElementWithValue("h4","Žadatel:");

        if (Objects.nonNull(zadatel.getJmeno())) {
            html = html.concat(addLabel("Jméno")).concat(escapeHtml(zadatel.getJmeno()));
        }

        if (Objects.nonNull(zadatel.getAdresa())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Adresa")).concat(escapeHtml(zadatel.getAdresa()));

            // Unlike the sender, only null is checked here, so an empty adresaDop still appends a
            // trailing ", ".
            if (Objects.nonNull(zadatel.getAdresaDop())) {
                html = html.concat(", " + escapeHtml(zadatel.getAdresaDop()));
            }
        }

        if (Objects.nonNull(zadatel.getMesto())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Město")).concat(escapeHtml(zadatel.getMesto()));
        }

        if (Objects.nonNull(zadatel.getPsc())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("PSČ")).concat(escapeHtml(zadatel.getPsc()));
        }

        return html;
    }

    /**
     * Serialize a Dasta patient object into an HTML string
     * @param patient Dasta patient object
     * @return Dasta patient object serialized as a string in HTML format
     */
    public static String createHtmlFromPatient(Patient patient) {
        // As in the zadatel section, the unconditional heading makes every isEmpty test below
        // false.
        String html = addElementWithValue("h4","Pacient:");

        if (Objects.nonNull(patient.getPatientLastName())) {
            // When the last name equals the placeholder "více pacientů...", the Příjmení label is
            // dropped and only the text is shown.
            html = html.concat(patient.getPatientLastName().equals("více pacientů...") ?
                    "" : addLabel("Příjmení")).concat(escapeHtml(patient.getPatientLastName()));
        }

        if (Objects.nonNull(patient.getPatientFirstName())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Jméno")).concat(escapeHtml(patient.getPatientFirstName()));
        }

        // Prefix and suffix share one Titul line: with both present it reads "prefix, suffix";
        // with only a suffix, the next block prints it alone; with neither, nothing is printed.
        if (Objects.nonNull(patient.getPatientPrefix())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Titul")).concat(escapeHtml(patient.getPatientPrefix()));
            if (Objects.nonNull(patient.getPatientSuffix())) {
                html = html.concat(", ").concat(escapeHtml(patient.getPatientSuffix()));
            }
        }

        if (Objects.isNull(patient.getPatientPrefix()) && Objects.nonNull(patient.getPatientSuffix())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Titul")).concat(escapeHtml(patient.getPatientSuffix()));
        }

        if (Objects.nonNull(patient.getPatientDateOfBirth())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }

            try {
                // Reformats yyyy-MM-dd to dd.MM.yyyy, e.g. 1980-03-07 becomes 07.03.1980.
                // SimpleDateFormat is lenient by default, so 1980-13-01 rolls over to 01.01.1981
                // instead of failing. Only a value that cannot be parsed falls back to the raw
                // escaped text.
                Date birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(patient.getPatientDateOfBirth());
                html = html.concat(addLabel("Datum narození"))
                        .concat(new SimpleDateFormat("dd.MM.yyyy").format(birthDate));
            } catch (ParseException e) {
                html = html.concat(addLabel("Datum narození")).concat(escapeHtml(patient.getPatientDateOfBirth()));
            }
        }

        if (Objects.nonNull(patient.getPatientSex())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            // The stored value is never printed. Any value other than "M" or "m", including an
            // empty string, is shown as žena.
            html = html.concat(addLabel("Pohlaví"))
                    .concat(patient.getPatientSex().equalsIgnoreCase("M") ? "muž" : "žena");
        }

        if (Objects.nonNull(patient.getPatientSSN())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Rodné číslo")).concat(escapeHtml(patient.getPatientSSN()));
        }

        if (Objects.nonNull(patient.getPatientISC())) {
            if (!html.isEmpty()) {
                html = html.concat(addBr());
            }
            html = html.concat(addLabel("Pojišťovna")).concat(escapeHtml(patient.getPatientISC()));
        }

        return html;
    }

    /**
     * Serialize a list of attachment file names into HTML format
     * @param fileNames A list of file names
     * @return A list of file names in an HTML string
     */
    public static String createHtmlListOfAttachments(List<String> fileNames) {
        // A one-element array lets the lambda reassign the growing string, because lambdas can
        // only capture effectively final locals.
        String[] html = {""};

        // The first name opens a <p> with an h5 heading, and later names follow a break. For
        // ["a","b"] the result is <p><h5><u>PŘÍLOHY</u></h5>a<br />b</p>.
        fileNames.forEach(fileName -> html[0] =
                html[0].isEmpty() ? html[0].concat("<p>")
                        .concat(addElementWithValue("h5", "<u>PŘÍLOHY</u>"))
                        .concat(escapeHtml(fileName)) : html[0].concat(addBr()).concat(escapeHtml(fileName)));

        // The paragraph is closed only if one was opened, so an empty list returns an empty
        // string. Escaping keeps a file name from supplying "<p>" itself.
        if (html[0].contains("<p>")) {
            html[0] = html[0].concat("</p>");
        }

        return html[0];
    }

    /**
     * Serialize a list of attachment file names into HTML format
     * @param fileNames A list of file names
     * @return A list of file names in an HTML string
     */
    public static String createHtmlFromFileNames(List<String> fileNames) {
        String[] html = {""};

        // Same accumulation as createHtmlListOfAttachments, but with an h4 Přílohy heading and no
        // paragraph wrapper; an empty list returns "".
        fileNames.forEach(fileName -> html[0] =
                html[0].isEmpty() ? html[0].concat(addElementWithValue("h4","Přílohy:"))
                        .concat(escapeHtml(fileName)) : html[0].concat(addBr()).concat(escapeHtml(fileName)));

        return html[0];
    }

    /**
     * Serialize Dasta file object to HTML format
     * @param filePath FIle path to the Dasta file
     * @return Dasta file object in HTML format
     */
    public String createHtmlBodyFromXsl(String filePath) {
        Path dastaFile = Paths.get(filePath);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // No ErrorHandler is set, so under JAXP defaults validation errors are reported but do
            // not stop the parse.
            dbf.setValidating(true);

            DocumentBuilder db = dbf.newDocumentBuilder();
            // external DTD references are resolved to the local DTD files
            db.setEntityResolver((publicId, systemId) -> {
                // Only the last path segment of the system id is kept, e.g. "a/b/x.dtd" becomes
                // "x.dtd", and DTDValidator.getDTDPath maps it to a local file. Returning null for
                // a blank id leaves resolution to the parser's default.
                if (systemId != null && !systemId.trim().equals("")) {
                    return new InputSource(new FileReader(DTDValidator.getDTDPath(systemId.substring(systemId.lastIndexOf("/") + 1))));
                }
                return null;
            });
            Document document = db.parse(new InputSource(new FileInputStream(dastaFile.toString())));

            Source src = new DOMSource(document);

            // dasta.xsl is looked up directly inside the location this class was loaded from, such
            // as a classes directory.
            String resourcePath = new File(getClass().getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getPath();

            TransformerFactory factory = TransformerFactory.newInstance();
            Source xslt = new StreamSource(Paths.get(resourcePath, "dasta.xsl").toFile());
            Transformer transformer = factory.newTransformer(xslt);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outputStream);

            transformer.transform(src, result);

            // The output bytes are decoded as UTF-8 whatever encoding the stylesheet declares.
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);

        } catch (Exception e) {
            // Any failure, such as a missing file, a parse error or a transform error, is printed,
            // and the method then returns null, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }
}
