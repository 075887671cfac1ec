package com.cz.cgm.clickboxserver.ares;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.ares.exchange.AresResponse;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.StandInServer;

/**
 * The /ares and /ares-xml jobs against the ARES stand-in, whose address comes from the host file
 * setting aresUrl of a server-root copy.
 */
class AresServiceTest {

    @TempDir
    static Path root;

    static HttpServer standIns;

    final AresService aresService = new AresService();

    @BeforeAll
    static void serverRootAndStandIns() throws Exception {
        standIns = StandInServer.start(0);
        String hostConfig = Files.readString(Paths.get("example/bin/core/cgm.servercore.exe.config"))
                .replace("127.0.0.1:" + StandInServer.PORT, "127.0.0.1:" + standIns.getAddress().getPort());
        Files.createDirectories(root.resolve("bin/core"));
        Files.writeString(root.resolve("bin/core/cgm.servercore.exe.config"), hostConfig);
        System.setProperty("clickbox.serverPath", root.toString());
        System.setProperty("stubs.store", root.resolve("store").toString());
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop(0);
    }

    @Test
    void knownCompanyIsFlattened() {
        ResponseEntity<AresResponse> response = aresService.getAresResponse("12345678");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        AresResponse company = response.getBody();
        assertThat(company.getIco()).isEqualTo("12345678");
        assertThat(company.getNazev()).isEqualTo("Zdravotní středisko Modrá s.r.o.");
        assertThat(company.getUlice()).isEqualTo("Vodičkova");
        assertThat(company.getPopisne()).isEqualTo("681");
        assertThat(company.getOrientacni()).isEqualTo("18");
        assertThat(company.getObec()).isEqualTo("Praha-Nové Město, Praha 1");
        assertThat(company.getPsc()).isEqualTo("11000");
    }

    @Test
    void companyWithoutStreetGetsEmptyParts() {
        AresResponse company = aresService.getAresResponse("34567890").getBody();
        assertThat(company.getObec()).isEqualTo("Lhota");
        assertThat(company.getUlice()).isEmpty();
        assertThat(company.getOrientacni()).isEmpty();
        assertThat(company.getPsc()).isEqualTo("53701");
    }

    @Test
    void xmlVariantGivesTheRegisterAnswer() {
        ResponseEntity<byte[]> response = aresService.getAresResponseXml("23456789");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(new String(response.getBody(), StandardCharsets.UTF_8))
                .contains("Ares_odpovedi", "<are:Obchodni_firma>Ordinace Lesní a.s.</are:Obchodni_firma>", "<dtt:PSC>60200</dtt:PSC>");
    }

    @Test
    void unknownIcoGivesOnlyTheIco() {
        AresResponse company = aresService.getAresResponse("99999999").getBody();
        assertThat(company.getIco()).isEqualTo("99999999");
        assertThat(company.getNazev()).isNull();
        assertThat(company.getObec()).isNull();
        assertThat(company.getPsc()).isNull();
    }
}
