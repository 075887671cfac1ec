// Stand-in for the public ARES register's standard query darv_std.cgi?ico=... (XML answer), which
// ares.AresService calls at the host-file setting aresUrl. It answers from the made-up companies of
// stubs/ares-companies.xml (read from the working directory at each query); an unknown ICO gets an
// answer without a record.
package stubs;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public class AresStandIn {

    private static final String DATA = "stubs/ares-companies.xml";
    private static final String ARE = "http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_answer/v_1.0.1";
    private static final String DTT = "http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_datatypes/v_1.0.4";

    /** Address parts of a company in the order of an ARES address, with the answer's element names. */
    private static final String[][] ADDRESS = {{"obec", "Nazev_obce"}, {"castObce", "Nazev_casti_obce"},
            {"mestskaCast", "Nazev_mestske_casti"}, {"ulice", "Nazev_ulice"}, {"domovni", "Cislo_domovni"},
            {"orientacni", "Cislo_orientacni"}, {"psc", "PSC"}};

    public static void register(HttpServer server) {
        server.createContext("/ares/darv_std.cgi", AresStandIn::query);
    }

    private static void query(HttpExchange exchange) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String ico = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("ico=")) {
                ico = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        Element company;
        try {
            company = company(ico);
        } catch (Exception e) {
            ERepositoryStandIn.answer(exchange, HTTP_INTERNAL_ERROR, "text/plain; charset=utf-8", "company data unreadable: " + e.getMessage());
            return;
        }
        StringBuilder record = new StringBuilder();
        if (company != null) {
            // Every record gets the same fixed Kod_statu, because the company data file holds no
            // state for a company.
            record.append("<are:Zaznam><are:Vyhledano_dle>ICO</are:Vyhledano_dle><are:Obchodni_firma>")
                    .append(ERepositoryStandIn.escape(company.getAttribute("name"))).append("</are:Obchodni_firma><are:ICO>")
                    .append(ico).append("</are:ICO><are:Identifikace><are:Adresa_ARES><dtt:Kod_statu>203</dtt:Kod_statu>");
            for (String[] part : ADDRESS) {
                if (!company.getAttribute(part[0]).isEmpty()) {
                    record.append("<dtt:").append(part[1]).append('>').append(ERepositoryStandIn.escape(company.getAttribute(part[0])))
                            .append("</dtt:").append(part[1]).append('>');
                }
            }
            record.append("</are:Adresa_ARES></are:Identifikace></are:Zaznam>");
        }
        ERepositoryStandIn.answer(exchange, HTTP_OK, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<are:Ares_odpovedi xmlns:are=\"" + ARE + "\" xmlns:dtt=\"" + DTT + "\" odpoved_pocet=\"1\" odpoved_typ=\"Standard\">"
                + "<are:Odpoved><are:Pomocne_ID>0</are:Pomocne_ID><are:Pocet_zaznamu>" + (company == null ? 0 : 1) + "</are:Pocet_zaznamu>"
                + record + "</are:Odpoved></are:Ares_odpovedi>");
    }

    /** The company of the data file with this ICO, or null. */
    private static Element company(String ico) throws Exception {
        NodeList companies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Paths.get(DATA).toFile())
                .getElementsByTagName("company");
        for (int i = 0; i < companies.getLength(); i++) {
            Element company = (Element) companies.item(i);
            if (company.getAttribute("ico").equals(ico)) {
                return company;
            }
        }
        return null;
    }
}
