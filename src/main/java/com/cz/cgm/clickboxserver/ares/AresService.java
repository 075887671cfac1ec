/*
 * Looks up a company by its ico in an external registry over HTTP and flattens the XML answer into
 * an AresResponse. getAresInfo builds a GET request with an Accept text/xml header, and
 * createRestTemplate supplies a client with timeouts and an optional proxy. getAresResponseXml
 * hands back the raw bytes. getAresResponse parses them through createDtosFromXml into the
 * AresOdpovedi tree, which createAresResponse flattens with createObec's merged place name. A
 * failed fetch or parse returns null inside the class, so the caller gets a response holding only
 * the ico.
 */
package com.cz.cgm.clickboxserver.ares;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.ares.dto.AresAdresa;
import com.cz.cgm.clickboxserver.ares.dto.AresIdentifikace;
import com.cz.cgm.clickboxserver.ares.dto.AresOdpoved;
import com.cz.cgm.clickboxserver.ares.dto.AresOdpovedi;
import com.cz.cgm.clickboxserver.ares.dto.AresZaznam;
import com.cz.cgm.clickboxserver.ares.exchange.AresResponse;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class AresService {

    /**
     * String.format puts the ico in place of %s; a configured aresUrl replaces this template and
     * needs its own %s for the ico to reach the request.
     */
    private static final String ARES_URL = "http://wwwinfo.mfcr.cz/cgi-bin/ares/darv_std.cgi?ico=%s";
    private static final Logger logger = LoggerFactory.getLogger(AresService.class);

    /**
     * Returns null, not an error status, whenever getAresInfo caught an exception.
     */
    public ResponseEntity<byte[]> getAresResponseXml(String ico) {
        return getAresInfo(ico);
    }

    /**
     * The status is always 200; on a failed fetch or parse the body carries only the ico, so
     * missing fields are the only sign of failure.
     */
    public ResponseEntity<AresResponse> getAresResponse(String ico) {
        AresResponse aresResponse = new AresResponse();
        aresResponse.setIco(ico);
        ResponseEntity<byte[]> response = getAresInfo(ico);
        // hasBody is false for a null body, so an empty answer skips parsing as well as a failed
        // request.
        if (Objects.nonNull(response) && response.hasBody()) {
            AresOdpovedi aresOdpovedi = createDtosFromXml(response.getBody());
            if (Objects.nonNull(aresOdpovedi)) {
                aresResponse = createAresResponse(ico, aresOdpovedi);
            }
        }
        return new ResponseEntity<>(aresResponse, HttpStatus.OK);
    }

    /**
     * Reads only the first Odpoved record. Address fields that are missing, or a missing address,
     * become "", while nazev keeps whatever firma holds. An answer without Odpoved gives only the
     * ico.
     */
    public AresResponse createAresResponse(String ico, AresOdpovedi aresOdpovedi) {
        AresResponse aresResponse = new AresResponse();
        aresResponse.setIco(ico);

        List<AresOdpoved> ares = aresOdpovedi.getAres();
        if (Objects.nonNull(ares) && !ares.isEmpty()) {
            AresZaznam zaznam = ares.get(0).getZaznam();
            if (Objects.nonNull(zaznam)) {
                aresResponse.setNazev(zaznam.getFirma());
                AresIdentifikace identifikace = zaznam.getIdentifikace();
                if (Objects.nonNull(identifikace)) {
                    AresAdresa adresa = Objects.nonNull(identifikace.getAdresa()) ? identifikace.getAdresa() : new AresAdresa();

                    aresResponse.setObec(createObec(adresa));
                    aresResponse.setUlice(Objects.nonNull(adresa.getUlice()) ? adresa.getUlice() : "");
                    aresResponse.setOrientacni(Objects.nonNull(adresa.getCisloOrientacni()) ? adresa.getCisloOrientacni() : "");
                    aresResponse.setPopisne(Objects.nonNull(adresa.getCisloPopisne()) ? adresa.getCisloPopisne() : "");
                    aresResponse.setPsc(Objects.nonNull(adresa.getPsc()) ? adresa.getPsc() : "");
                }
            }
        }
        return aresResponse;
    }

    private ResponseEntity<byte[]> getAresInfo(String ico) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.ACCEPT, "text/xml");
            // defaultIfEmpty falls back to ARES_URL when the setting is null or "". The ico goes
            // into the URI unescaped, so a character that is illegal in a URI makes URI.create
            // throw, and the catch below returns null.
            RequestEntity<byte[]> requestEntity = new RequestEntity<>(null, headers, HttpMethod.GET, URI.create(String.format(StringUtils.defaultIfEmpty(ServerCoreConfig.GetCoreConfigVariable("add", "aresUrl"), ARES_URL), ico)));
            // A new client is built for every call, so a change to the httpsProxy setting applies
            // to the next request; it is closed when the call ends.
            RestTemplate restTemplate = createRestTemplate(ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy"));
            try {
                // Destroying the request factory in finally closes the client built for this one
                // call, on success and on failure alike.
                return restTemplate.exchange(requestEntity, byte[].class);
            } finally {
                ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).destroy();
            }
        } catch (Exception e) {
            // Catches every failure, including a bad URI, a proxy setup error, a timeout and a
            // non-2xx status (which RestTemplate's default error handler throws), and returns null
            // without logging it.
            return null;
        }
    }

    private RestTemplate createRestTemplate(String proxyConfig) {
        try {
            RequestConfig requestConfig;

            // An empty setting means a direct connection; both branches use a 10000 ms connect
            // timeout and a 15000 ms socket read timeout.
            if (proxyConfig.equals("")) {
                requestConfig = RequestConfig.custom()
                        .setConnectTimeout(10000)
                        .setSocketTimeout(15000)
                        .build();
            } else {
                // The proxy setting is read as a URI, and only its host and port are used. Without
                // a port, getPort gives -1, which HttpHost takes as the scheme's default port.
                URI uri = new URI(proxyConfig);
                HttpHost proxyHost = new HttpHost(uri.getHost(), uri.getPort());
                requestConfig = RequestConfig.custom()
                        .setConnectTimeout(10000)
                        .setSocketTimeout(15000)
                        .setProxy(proxyHost)
                        .build();
            }

            HttpClientBuilder clientBuilder = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .useSystemProperties();
            CloseableHttpClient httpClient = clientBuilder.build();
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setHttpClient(httpClient);
            return new RestTemplate(requestFactory);
        } catch (Exception e) {
            // A malformed proxy URI ends up here as a ClickboxException carrying only the message,
            // and getAresInfo turns it into null.
            throw new ClickboxException(e.getMessage());
        }
    }

    public AresOdpovedi createDtosFromXml(byte[] xml) {
        XmlMapper xmlMapper = new XmlMapper();
        // Without wrappers, Odpoved elements that repeat directly under the root fill the ares
        // list one by one.
        xmlMapper.setDefaultUseWrapper(false);
        try {
            return xmlMapper.readValue(xml, AresOdpovedi.class);
        } catch (IOException e) {
            // Only the message is logged; the null makes getAresResponse keep the ico-only
            // response.
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Joins the municipality, its part and the city district: "Praha", "Vinohrady" and "Praha 2"
     * give "Praha-Vinohrady, Praha 2". A part equal to the municipality, as in "Brno" and "Brno",
     * or an empty part leaves just "Brno". A district alone is used as it is.
     */
    private String createObec(AresAdresa adresa) {
        String obec = Objects.nonNull(adresa.getObec()) ? adresa.getObec() : "";
        if (Objects.nonNull(adresa.getCastObce()) && !obec.equals(adresa.getCastObce())) {
            obec = adresa.getCastObce().isEmpty() ? obec : obec.concat("-")
                        .concat(adresa.getCastObce())
                        .trim();
        }
        if (Objects.nonNull(adresa.getNazevMestskeCasti()) && !adresa.getNazevMestskeCasti().isEmpty()) {
            obec = obec.isEmpty() ?
                    adresa.getNazevMestskeCasti() : obec.concat(", ")
                    .concat(adresa.getNazevMestskeCasti());
        }
        return obec.trim();
    }
}
