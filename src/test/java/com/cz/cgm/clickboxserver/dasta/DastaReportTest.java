/*
 * Parses sample DASTA 3 and DASTA 4 files into Report objects, checks that invalid or missing
 * files give an error entry and no report, rewrites sender and receiver in a DS3 file, and renders
 * both samples to HTML through the stylesheets. Each test gets a fresh temp root. The server path
 * points at that root, the module configuration is created, and the example dasta folder is copied
 * in beside the two sample files. The tests edit these copies, so the edits never touch the
 * resources.
 */
package com.cz.cgm.clickboxserver.dasta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import com.cz.cgm.clickboxserver.dasta.parser.DS4Parser;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DastaReportTest {

    @TempDir
    Path root;

    Path ds3;
    Path ds4;

    @BeforeEach
    void serverRoot() throws Exception {
        // The property is set before createConfig and before the dasta folder is copied, so all of
        // them use the same temp root.
        System.setProperty("clickbox.serverPath", root.toString());
        new ModuleConfiguration().createConfig();
        FileUtils.copyDirectory(Paths.get("example/data/clickbox/dasta").toFile(), root.resolve("data/clickbox/dasta").toFile());
        ds3 = Files.copy(Paths.get("src/test/resources/dasta/lab_ds3.xml"), root.resolve("lab_ds3.xml"));
        ds4 = Files.copy(Paths.get("src/test/resources/dasta/report_ds4.xml"), root.resolve("report_ds4.xml"));
    }

    /** ClickboxFileService.parseDasta: DS3 first, DS4 when DS3 gives no report. */
    private static Map<String, Object> parseDasta(Path file) {
        // A report key that is missing or present with a null value both count as "no report", and
        // the DS4 parser's whole result then replaces the DS3 one.
        Map<String, Object> parsed = new DS3Parser().parseXML(file);
        return Objects.isNull(parsed.get("report")) ? new DS4Parser().parseXML(file) : parsed;
    }

    @Test
    void bothVersionsGiveReport() {
        Report lab = (Report) parseDasta(ds3).get("report");
        // The report type tells the versions apart: the DS3 sample is a lab result, the DS4 sample
        // a medical report.
        assertThat(lab.getReportType()).isEqualTo("DaSta3LabResult");
        assertThat(lab.getSender().getCgmNumber()).isEqualTo("100100");
        assertThat(lab.getSender().getJmeno()).isEqualTo("Laboratoř Žďár");
        assertThat(lab.getReceiver().getCgmNumber()).isEqualTo("200200");
        assertThat(lab.getPatient().getPatientLastName()).isEqualTo("Dvořák");
        // Dates of birth come out in ISO form whichever version the file is.
        assertThat(lab.getPatient().getPatientDateOfBirth()).isEqualTo("1980-01-02");

        Report report = (Report) parseDasta(ds4).get("report");
        assertThat(report.getReportType()).isEqualTo("DaSta4MedicalReport");
        assertThat(report.getSender().getCgmNumber()).isEqualTo("300300");
        assertThat(report.getReceiver().getCgmNumber()).isEqualTo("400400");
        assertThat(report.getPatient().getPatientLastName()).isEqualTo("Procházková");
        assertThat(report.getPatient().getPatientDateOfBirth()).isEqualTo("1975-01-01");
    }

    @Test
    void invalidFileGivesErrorAndNoReport() throws Exception {
        // The DS3 sample is encoded in windows-1250, so it is read and written back in that
        // charset to keep its Czech letters intact.
        Charset cp1250 = Charset.forName("windows-1250");
        Files.write(ds3, new String(Files.readAllBytes(ds3), cp1250).replace("<prijmeni>Dvořák</prijmeni>", "").getBytes(cp1250));
        // A day.month.year date no longer matches the ISO date form the DASTA 4 schema expects.
        Files.write(ds4, new String(Files.readAllBytes(ds4), UTF_8).replace("1975-01-01", "1.1.1975").getBytes(UTF_8));
        // DTD check of DASTA 3, XSD check of DASTA 4
        assertThat(new DS3Parser().parseXML(ds3)).containsKey("error").doesNotContainKey("report");
        // Going through the fallback, DS3 finds no report in the DS4 file and DS4 then fails its
        // schema check, so the error comes from DS4.
        assertThat(parseDasta(ds4)).containsKey("error").doesNotContainKey("report");
        // a file that cannot be read
        Path missing = root.resolve("missing.xml");
        // A missing file is reported in the result map instead of being thrown.
        assertThat(new DS3Parser().parseXML(missing)).containsKey("error").doesNotContainKey("report");
        assertThat(new DS4Parser().parseXML(missing)).containsKey("error").doesNotContainKey("report");
    }

    @Test
    void modifyDS3RewritesSenderAndReceiver() throws Exception {
        // Both rewrites must report success; the codes "is" and "pm" select the sender's and the
        // receiver's cgm number, as the parse below confirms.
        assertThat(DSModifier.modifyDS3(ds3, "is", "SENDER1")).isTrue();
        assertThat(DSModifier.modifyDS3(ds3, "pm", "RECEIVER1")).isTrue();
        // The rewrite must keep the windows-1250 declaration and the DOCTYPE, or the DTD check
        // would no longer apply to the file.
        assertThat(new String(Files.readAllBytes(ds3), "windows-1250"))
                .startsWith("<?xml version=\"1.0\" encoding=\"windows-1250\"").contains("<!DOCTYPE dasta SYSTEM");
        Report lab = (Report) new DS3Parser().parseXML(ds3).get("report");
        assertThat(lab.getSender().getCgmNumber()).isEqualTo("SENDER1");
        assertThat(lab.getReceiver().getCgmNumber()).isEqualTo("RECEIVER1");
        assertThat(lab.getPatient().getPatientLastName()).isEqualTo("Dvořák");

        byte[] before = Files.readAllBytes(ds4);
        // modifyDS3 returns true for a DASTA 4 file but leaves its bytes unchanged.
        assertThat(DSModifier.modifyDS3(ds4, "is", "SENDER1")).isTrue();
        assertThat(Files.readAllBytes(ds4)).isEqualTo(before);
    }

    @Test
    void htmlBodyShowsPatientAndResults() {
        // the stylesheet writes HTML entities, so compare the text
        assertThat(Jsoup.parse(new HtmlCreator().createHtmlBodyFromXsl(ds3.toString())).text())
                .contains("Laboratorní výsledky", "Dvořák", "02.01.1980", "Glukóza", "mmol/l");
        // The DS4 sample is rendered through its own stylesheet and must show the heading, the
        // patient and the report text.
        assertThat(Jsoup.parse(new HtmlCreator().createHtmlBodyFromXsl(ds4.toString())).text())
                .contains("Lékařská zpráva", "Procházková", "Pacientka bez obtíží");
    }
}
