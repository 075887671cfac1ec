/*
 * Checks the ARES lookup in two ways: over HTTP on a random port, and directly through
 * AresService. Over HTTP, /ares returns one flattened JSON record per ICO and /ares-xml returns
 * the register's XML answer. Directly, createDtosFromXml parses the answer bytes and
 * createAresResponse flattens the parsed data for one ICO. An ICO with no record yields only the
 * ICO, with every other field null. A record that lacks an address yields empty strings for its
 * address fields instead.
 */
package com.cz.cgm.clickboxserver.ares;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.ares.exchange.AresResponse;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * /ares and /ares-xml against the ARES stand-in and its companies file.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AresEndpointsTest {

    static final Path ROOT = TestRoot.ROOT;

    /**
     * The mocked scheduler does nothing when called, so no scheduler cycle runs while the
     * endpoints are tested.
     */
    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    @Test
    void companiesAreFlattenedAndAnUnknownIcoGivesOnlyTheIco() {
        assertThat(rest.getForObject("/ares?ico=12345678", String.class)).isEqualTo("{\"ico\":\"12345678\",\"nazev\":\"Zdravotní středisko Modrá s.r.o.\","
                + "\"obec\":\"Praha-Nové Město, Praha 1\",\"ulice\":\"Vodičkova\",\"popisne\":\"681\",\"orientacni\":\"18\",\"psc\":\"11000\"}");
        // When the record has no street or orientation number, those fields come back as empty
        // strings rather than null.
        assertThat(rest.getForObject("/ares?ico=34567890", String.class)).isEqualTo("{\"ico\":\"34567890\",\"nazev\":\"MUDr. Jana Horáková\","
                + "\"obec\":\"Lhota\",\"ulice\":\"\",\"popisne\":\"27\",\"orientacni\":\"\",\"psc\":\"53701\"}");
        // For an ICO missing from the companies file, every field except ico is JSON null.
        assertThat(rest.getForObject("/ares?ico=99999999", String.class)).isEqualTo("{\"ico\":\"99999999\",\"nazev\":null,"
                + "\"obec\":null,\"ulice\":null,\"popisne\":null,\"orientacni\":null,\"psc\":null}");
    }

    @Test
    void answerWithoutRecordOrAddressIsFlattenedToo() {
        AresService aresService = new AresService();
        // An answer reporting zero replies is parsed here without going through the HTTP layer.
        AresResponse noRecord = aresService.createAresResponse("99999999",
                aresService.createDtosFromXml("<Ares_odpovedi odpoved_pocet=\"0\"/>".getBytes(StandardCharsets.UTF_8)));
        assertThat(noRecord.getIco()).isEqualTo("99999999");
        assertThat(noRecord.getNazev()).isNull();
        AresResponse noAddress = aresService.createAresResponse("12345678", aresService.createDtosFromXml(("<Ares_odpovedi><Odpoved><Zaznam>"
                + "<Obchodni_firma>Firma s.r.o.</Obchodni_firma><Identifikace><Osoba>-</Osoba></Identifikace></Zaznam></Odpoved></Ares_odpovedi>")
                .getBytes(StandardCharsets.UTF_8)));
        assertThat(noAddress.getNazev()).isEqualTo("Firma s.r.o.");
        // With a record but no address, obec and psc are empty strings, unlike the nulls of the
        // missing record above.
        assertThat(noAddress.getObec()).isEmpty();
        assertThat(noAddress.getPsc()).isEmpty();
    }

    @Test
    void xmlVariantGivesTheRegisterAnswer() {
        // The byte[] body is decoded as UTF-8, and the namespace prefixes appear as the register
        // sent them.
        assertThat(new String(rest.getForObject("/ares-xml?ico=23456789", byte[].class), StandardCharsets.UTF_8))
                .contains("Ares_odpovedi", "<are:Obchodni_firma>Ordinace Lesní a.s.</are:Obchodni_firma>", "<dtt:PSC>60200</dtt:PSC>");
    }
}
