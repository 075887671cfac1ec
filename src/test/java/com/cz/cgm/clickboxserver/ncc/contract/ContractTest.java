/*
 * Drives the contract and tariff endpoints of the application on a random port, with the
 * ClickboxScheduler bean mocked so no cycle runs on its own. Before all tests, one institution is
 * registered under a random ICO. TestRoot.firstCycle returns a scheduler that tests run by hand,
 * so each cycle's effects happen at a known point. The tests check the generated PDF with PDFBox,
 * stored contracts and queue rows through RepositoryBase and direct SQL, and the answers of the
 * fetch, async upload and tariff endpoints. Tests share the registered institution and its
 * scheduler, so one test's cycles may also process another test's queued work.
 */
package com.cz.cgm.clickboxserver.ncc.contract;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.xmpbox.xml.DomXmpParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Contracts and tariffs through the endpoints: the contract PDF/A, deposits with NCC (directly and
 * through the scheduler's async folder), the queued tariff change and the tariff checks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ContractTest {

    static final Path ROOT = TestRoot.ROOT;

    /**
     * Mocked so Spring's timer never runs cycles; they happen only through run calls on the static
     * scheduler.
     */
    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    static ClickboxScheduler scheduler;
    static Map<String, Object> institution;
    /**
     * A random eight-digit ICO: Math.random() * 80000000 truncates to 0 through 79999999, so the
     * value lies between 10000000 and 89999999.
     */
    static final String ICO = String.valueOf(10000000 + (int) (Math.random() * 80000000));

    /**
     * The same data source the application uses, so the tests can read the rows the endpoints
     * write.
     */
    final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource("", ""));

    /**
     * Headers that every request here sends; uploadedContractIsStoredAndFetched removes
     * X-CGM-AISTYPE to show what changes without it.
     */
    static HttpHeaders headers(MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        headers.set("Invoke", "-1");
        headers.set("X-CGM-AISTYPE", "CLICKBOX");
        return headers;
    }

    @BeforeAll
    static void institution(@Autowired TestRestTemplate rest) {
        // Written to the Clickbox config before the first cycle runs, so the NCC step counts from
        // this setting.
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "ncc", "1");
        Map<String, Object> form = new HashMap<>();
        // Random parts in e-mail and sapid make every run register a new institution.
        form.put("email", "smlouva-" + UUID.randomUUID() + "@clickbox.example");
        form.put("cgmnumber", "300300");
        form.put("sapid", "SAP-" + UUID.randomUUID());
        form.put("ico", ICO);
        // a tariff of its own that NCC does not hold
        form.put("tarif", "2");
        form.put("zarizeni", "Ordinace");
        form.put("language", "cs");
        // The response body supplies the sapid and vxinstitutionuid that the NCC and tariff tests
        // use.
        institution = rest.postForEntity("/institution-register", new HttpEntity<>(form, headers(MediaType.APPLICATION_JSON)), Map.class).getBody();
        // the first cycle's NCC step resets the tariff that NCC does not hold
        scheduler = TestRoot.firstCycle(rest);
    }

    /**
     * A complete form for /contract-new; newContractIsPdfAWithTheFormData removes cena to get the
     * blank contract.
     */
    static Map<String, String> contractForm() {
        Map<String, String> form = new HashMap<>();
        form.put("ico", ICO);
        form.put("nazev", "Zubní ordinace Šťastná s.r.o.");
        form.put("sidlo", "Údolní 5, Brno");
        form.put("emailRegistracni", "ordinace@clickbox.example");
        // The PDF test expects tariff 11 to appear as the text SUPER.
        form.put("tarif", "11");
        form.put("cena", "490 Kč");
        form.put("podpisUzivatelCN", "MUDr. Jiří Šťastný");
        form.put("podpisUzivatelSN", "0A1B2C");
        return form;
    }

    /**
     * Asserts 201 Created before returning the bytes, so every caller fails here if generation
     * fails.
     */
    byte[] contractPdf(Map<String, String> form) {
        ResponseEntity<byte[]> pdf = rest.postForEntity("/contract-new", new HttpEntity<>(form, headers(MediaType.APPLICATION_JSON)), byte[].class);
        assertThat(pdf.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        return pdf.getBody();
    }

    @Test
    void newContractIsPdfAWithTheFormData() throws Exception {
        try (PDDocument doc = PDDocument.load(contractPdf(contractForm()))) {
            // Text extraction must find the Czech diacritics intact, as well as the ICO and price.
            assertThat(new PDFTextStripper().getText(doc)).contains("Zubní ordinace Šťastná s.r.o.", ICO, "SUPER", "490 Kč", "MUDr. Jiří Šťastný");
            // The XMP identification schema's part is 1, meaning PDF/A-1; that standard also needs
            // an output intent and embedded fonts, which are checked next.
            assertThat(new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray()).getPDFIdentificationSchema().getPart()).isEqualTo(1);
            assertThat(doc.getDocumentCatalog().getOutputIntents()).hasSize(1);
            PDResources resources = doc.getPage(0).getResources();
            // Only the fonts in page 0's resources are checked.
            for (COSName font : resources.getFontNames()) {
                assertThat(resources.getFont(font).isEmbedded()).isTrue();
            }
        }
        // a missing field gives the contract without data
        Map<String, String> form = contractForm();
        form.remove("cena");
        try (PDDocument doc = PDDocument.load(contractPdf(form))) {
            // The template heading is there, but none of the form values, such as the name or ICO,
            // is filled in.
            assertThat(new PDFTextStripper().getText(doc)).contains("Smlouva o poskytování služby").doesNotContain("Šťastná", ICO);
        }
    }

    /**
     * Multipart body for both upload endpoints; each call generates a new contract PDF through
     * contractPdf.
     */
    MultiValueMap<String, Object> upload(String sapId) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("sapid", sapId);
        body.add("ico", ICO);
        // The anonymous subclass gives the resource a file name, because a ByteArrayResource has
        // none and Spring then sends the part as a plain field instead of a file.
        body.add("file", new ByteArrayResource(contractPdf(contractForm())) {
            @Override
            public String getFilename() {
                return "smlouva.pdf";
            }
        });
        return body;
    }

    @Test
    void uploadedContractIsStoredAndFetched() {
        String sapId = "SAP-" + UUID.randomUUID();
        ResponseEntity<Map> stored = rest.exchange("/contract-upload", HttpMethod.PUT, new HttpEntity<>(upload(sapId), headers(MediaType.MULTIPART_FORM_DATA)), Map.class);
        assertThat(stored.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        // Right after upload the stored contract has no snapshot yet; the fetch below fills it.
        assertThat(repositoryBase.getContractsBySapId(sapId)).singleElement().satisfies(contract -> assertThat(contract.getSnapshot()).isNull());

        Map<String, String> fetch = new HashMap<>();
        fetch.put("sapId", sapId);
        // without the AIS type the attachment is not stored, and the contract is fetched again
        HttpHeaders noAisType = headers(MediaType.APPLICATION_JSON);
        noAisType.remove("X-CGM-AISTYPE");
        assertThat(rest.postForObject("/contract-fetch", new HttpEntity<>(fetch, noAisType), Map.class)).containsEntry("contracts", List.of());
        ResponseEntity<Map> fetched = rest.postForEntity("/contract-fetch", new HttpEntity<>(fetch, headers(MediaType.APPLICATION_JSON)), Map.class);
        assertThat(fetched.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((List<Map<String, Object>>) fetched.getBody().get("contracts")).singleElement().satisfies(attachment -> {
            assertThat(attachment.get("ico")).isEqualTo(ICO);
            assertThat(attachment.get("fileid")).isNotNull();
            assertThat(attachment.get("date")).isNotNull();
        });
        // After the fetch, the snapshot holds the contract's GUID and the file name smlouva.pdf.
        assertThat(repositoryBase.getContractsBySapId(sapId)).singleElement().satisfies(contract ->
                assertThat(new String(contract.getSnapshot())).contains(contract.getGuid(), "smlouva.pdf"));
        // Read with plain SQL because the check needs the delivered column of the contract row.
        assertThat(new JdbcTemplate(ClickboxService.getDataSource("", "")).queryForObject("SELECT delivered FROM clickbox.contracts WHERE sapid = ?", Timestamp.class, sapId))
                .isNotNull();
    }

    @Test
    void nccCycleFetchesTheInstitutionsContract() {
        // Uses the institution from @BeforeAll, whose sapid the NCC cycle can find, instead of a
        // fresh sapid.
        String sapId = (String) institution.get("sapid");
        assertThat(rest.exchange("/contract-upload", HttpMethod.PUT, new HttpEntity<>(upload(sapId), headers(MediaType.MULTIPART_FORM_DATA)), Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.CREATED);

        // [timer] ncc=1: one of two cycles is an NCC cycle
        scheduler.run();
        scheduler.run();

        // One attachment with a file id is stored for the sapid.
        assertThat(repositoryBase.getContractsAttachmentsBySapId(sapId)).singleElement().satisfies(attachment -> assertThat(attachment.getFileid()).isNotNull());
        assertThat(new JdbcTemplate(ClickboxService.getDataSource("", "")).queryForObject("SELECT delivered FROM clickbox.contracts WHERE sapid = ?", Timestamp.class, sapId))
                .isNotNull();
    }

    @Test
    void asyncUploadIsSentByTheSchedulerCycle() {
        String sapId = "SAP-" + UUID.randomUUID();
        ResponseEntity<Map> queued = rest.exchange("/contract-upload-async", HttpMethod.PUT, new HttpEntity<>(upload(sapId), headers(MediaType.MULTIPART_FORM_DATA)), Map.class);
        // The PUT answers status 101 with a uid, and the GET twin keeps answering 101 until a
        // cycle has run.
        assertThat(queued.getBody()).containsEntry("status", "101");
        String uid = (String) queued.getBody().get("uid");
        assertThat(rest.getForObject("/contract-upload-async?uid=" + uid, Map.class)).containsEntry("status", "101");

        // One cycle sends the queued upload; afterwards the GET twin answers 201 Created with the
        // stored contract's GUID.
        scheduler.run();

        ResponseEntity<Map> answer = rest.getForEntity("/contract-upload-async?uid=" + uid, Map.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(repositoryBase.getContractsBySapId(sapId)).singleElement().extracting(Contracts::getGuid).isEqualTo(answer.getBody().get("guid"));
    }

    /**
     * True while any queue row has type T, whichever institution it belongs to.
     */
    boolean tarifQueued() {
        return repositoryBase.getQueueAll().stream().anyMatch(queue -> queue.getType().equals("T"));
    }

    @Test
    void tarifChangeIsQueuedAndSentToNcc() {
        String sapId = (String) institution.get("sapid");
        String customerData = "/customer-data?corporateAccountSapId=" + sapId;
        // Before the change, customer-data lists no tenants for the sapid.
        assertThat(rest.getForObject(customerData, String.class)).isEqualTo("{\"tenants\":[]}");
        Map<String, String> change = new HashMap<>();
        change.put("action", "UPDATE");
        change.put("corporateAccountSapId", sapId);
        change.put("tarif", "1");
        // without a UID, one job for each institution that is not a test institution: none here
        assertThat(rest.postForEntity("/contract-tarif", new HttpEntity<>(change, headers(MediaType.APPLICATION_JSON)), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(tarifQueued()).isFalse();
        // With the institution's Life UID, the same request queues a T job.
        change.put("lifeInstitutionUid", (String) institution.get("vxinstitutionuid"));
        assertThat(rest.postForEntity("/contract-tarif", new HttpEntity<>(change, headers(MediaType.APPLICATION_JSON)), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(tarifQueued()).isTrue();

        // The cycle takes the T job off the queue, and customer-data then lists the UID with
        // tariff value 1.
        scheduler.run();

        assertThat(tarifQueued()).isFalse();
        assertThat(rest.getForObject(customerData, String.class)).contains(change.get("lifeInstitutionUid"), "{\"value\":\"1\"}");
    }

    @Test
    void institutionWithoutStoredTarifIsUnpaid() throws Exception {
        // The refresh runs first, before a MedicalNet participant is added and the checks read the
        // directory.
        rest.getForObject("/grinder-refresh", Map.class);
        // a participant without Clickbox data has no tarif
        TestRoot.addMedicalNetParticipant("MNET02");
        assertThat(rest.getForObject("/institution-tarif-check?institutionUid=" + institution.get("vxinstitutionuid"), Map.class))
                .containsEntry("tarif", List.of("11"));
        // Collections.singletonList(null) is used because List.of rejects null elements; the
        // expected answer is one entry whose tariff is null.
        assertThat(rest.getForObject("/ico-tarif-check?ico=" + ICO, Map.class)).containsEntry("tarif", Collections.singletonList(null));
    }

    @Test
    void activationKeyIsRefused() {
        // Given an institution UID, the endpoint answers 403 Forbidden.
        assertThat(rest.postForEntity("/ackey", new HttpEntity<>(Map.of("institutionUid", "x"), headers(MediaType.APPLICATION_JSON)), String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }
}
