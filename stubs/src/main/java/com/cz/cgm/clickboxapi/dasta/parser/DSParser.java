// Stand-in for the companion library's DASTA parser: renders through the server's own HtmlCreator.
package com.cz.cgm.clickboxapi.dasta.parser;

import com.cz.cgm.clickboxserver.common.util.HtmlCreator;

import java.nio.file.Path;
import java.util.Objects;

public class DSParser {

    /** "" when the file gives no report (HtmlCreator answers null). */
    public String createDastaHtmlReport(Path dastaFile) {
        return Objects.toString(new HtmlCreator().createHtmlBodyFromXsl(dastaFile.toString()), "");
    }

    /** Same rule as the scheduler: an empty body becomes the report, otherwise two line breaks separate them. */
    public String addDastaHtmlReportToBodyText(String bodyText, String dastaReport) {
        if (dastaReport.isEmpty()) return bodyText;
        return bodyText.isEmpty() ? dastaReport : bodyText + HtmlCreator.addBr() + HtmlCreator.addBr() + dastaReport;
    }
}
