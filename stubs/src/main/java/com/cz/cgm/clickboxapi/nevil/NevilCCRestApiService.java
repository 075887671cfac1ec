// Stand-in for the companion library's client of the NCC contract and billing service. Its side is the
// folder store (ncc/stored, ncc/responses, ncc/activation-keys); tariffs are unpaid unless a
// CLICKBOX_TARIF deposit stored one, and Life activation keys are always refused.
package com.cz.cgm.clickboxapi.nevil;

import com.cz.cgm.clickboxapi.common.util.StubStore;
import com.cz.cgm.clickboxapi.nevil.dto.CustomerDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponses;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.LifeActivationKeyDto;
import com.cz.cgm.clickboxapi.nevil.dto.StoredData;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataSnapshots;
import com.google.gson.Gson;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.cz.cgm.clickboxapi.common.util.StubStore.unchecked;

public class NevilCCRestApiService {

    private static final String STORED = "ncc/stored";
    private static final String RESPONSES = "ncc/responses";
    private static final String ACTIVATION_KEYS = "ncc/activation-keys";

    /** A deposit, ncc/stored/&lt;id&gt;.json; its file (if any) is ncc/stored/&lt;id&gt;.bin. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class Deposit {
        private String dataType;
        private StoredData storedData;
    }

    /**
     * This stub ignores all four arguments, so neither the server choice nor the RestTemplate has
     * any effect; every call below works on the local folder store instead of sending a request.
     */
    public NevilCCRestApiService(boolean isTestServer, String centralServer, RestTemplate restTemplate, boolean unused) {
    }

    /** 200 when the store answers, 503 otherwise. */
    public ResponseEntity<String> serverStatus() {
        try {
            StubStore.ping();
            return ResponseEntity.ok("UP");
        } catch (RuntimeException e) {
            return new ResponseEntity<>("DOWN: " + e.getMessage(), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    public ResponseEntity<String> moduleAlive() {
        return serverStatus();
    }

    /** Multipart body: part "request" (JSON) and, when content is given, part "file". */
    public HttpEntity<MultiValueMap<String, HttpEntity<?>>> createHttpEntityForUpload(DepositDataRequest request, String fileName, byte[] content) {
        MultiValueMap<String, HttpEntity<?>> parts = new LinkedMultiValueMap<>();
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        parts.add("request", new HttpEntity<>(request, json));
        if (content != null) {
            HttpHeaders file = new HttpHeaders();
            file.setContentDispositionFormData("file", fileName);
            parts.add("file", new HttpEntity<>(new ByteArrayResource(content), file));
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(parts, headers);
    }

    /** Stores the deposit (and its file); answers 201 with the new StoredData id. */
    @SuppressWarnings("unchecked")
    public ResponseEntity<String> deposit(HttpEntity<?> entity) {
        MultiValueMap<String, HttpEntity<?>> parts = (MultiValueMap<String, HttpEntity<?>>) entity.getBody();
        DepositDataRequest request = (DepositDataRequest) parts.getFirst("request").getBody();
        StoredData data = new StoredData();
        data.setId(UUID.randomUUID().toString());
        data.setSapId(request.getSapId());
        data.setCreatedAt(LocalDateTime.now());
        data.setMetadata(request.getMetadata());
        data.setAttachment(request.getDataDetails());
        HttpEntity<?> file = parts.getFirst("file");
        if (file != null) {
            StubStore.writeBytes(unchecked(() -> ((Resource) file.getBody()).getInputStream().readAllBytes()), STORED, data.getId() + ".bin");
        }
        StubStore.write(new Deposit(request.getDataType(), data), STORED, data.getId() + ".json");
        return new ResponseEntity<>(data.getId(), HttpStatus.CREATED);
    }

    /** A data request over the stored data of sapId and data type, fulfilled at once; 404 when nothing is stored. */
    public ResponseEntity<FetchDataResponse> fetch(FetchDataRequest request) {
        List<StoredData> stored = stored(request.getSapId(), request.getDataType());
        if (stored.isEmpty()) return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        DataResponse response = new DataResponse();
        response.setGuid(UUID.randomUUID().toString());
        response.setSapId(request.getSapId());
        response.setRequestedAt(LocalDateTime.now());
        response.setObtainedAt(response.getRequestedAt());
        response.setStoredData(stored);
        StubStore.write(response, RESPONSES, response.getGuid() + ".json");
        return ResponseEntity.ok(new FetchDataResponse(response.getGuid()));
    }

    public ResponseEntity<StoredDataSnapshots> fetchSnapshots(String sapId, String dataType) {
        return ResponseEntity.ok(new StoredDataSnapshots(stored(sapId, dataType)));
    }

    public ResponseEntity<DataResponses> dataResponses(String sapId) {
        return ResponseEntity.ok(new DataResponses(StubStore.list(DataResponse.class, RESPONSES).stream()
                .filter(response -> Objects.equals(sapId, response.getSapId()))
                .sorted(Comparator.comparing(DataResponse::getRequestedAt)).collect(Collectors.toList())));
    }

    /** ZIP of the files of a data response, each entry named by its StoredData id (filter is unused). */
    public ResponseEntity<Resource> attachmentFiles(String filter, String guid) {
        DataResponse response = StubStore.read(DataResponse.class, RESPONSES, guid + ".json");
        if (response == null) return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        unchecked(() -> {
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (StoredData data : response.getStoredData()) {
                    byte[] file = StubStore.readBytes(STORED, data.getId() + ".bin");
                    if (file == null) continue;
                    out.putNextEntry(new ZipEntry(data.getId()));
                    out.write(file);
                    out.closeEntry();
                }
            }
            return zip;
        });
        return ResponseEntity.ok(new ByteArrayResource(zip.toByteArray()));
    }

    /**
     * The tariffs of the Life institutions of a sapId, as the latest CLICKBOX_TARIF deposit of each
     * set them (metadata = Base64 of the DataStorageRequest JSON); no deposit means no tariff (unpaid).
     */
    public ResponseEntity<String> customerData(String corporateAccountSapId, String[] types) {
        Map<String, String> tariffs = new LinkedHashMap<>();
        stored(corporateAccountSapId, "CLICKBOX_TARIF").forEach(data -> {
            DataStorageRequest request = new Gson().fromJson(new String(Base64.getDecoder().decode(data.getMetadata())), DataStorageRequest.class);
            if (request.getLifeInstitutionUid() != null && request.getTarif() != null) tariffs.put(request.getLifeInstitutionUid(), request.getTarif());
        });
        CustomerDataResponse response = new CustomerDataResponse();
        if (!tariffs.isEmpty()) {
            CustomerDataResponse.Tenant tenant = new CustomerDataResponse.Tenant();
            tariffs.forEach((uid, value) -> tenant.getLifeInstitutions().add(new CustomerDataResponse.LifeInstitution(uid, new CustomerDataResponse.Tarif(value))));
            response.getTenants().add(tenant);
        }
        return ResponseEntity.ok(new Gson().toJson(response));
    }

    /** The recorded activation key requests with their state (always REFUSED). */
    public ResponseEntity<List<Map>> getActivationKeyStatusReport() {
        return ResponseEntity.ok(StubStore.list(Map.class, ACTIVATION_KEYS));
    }

    /** Records the request and refuses it (403). */
    public ResponseEntity<Map<String, String>> getActivationKey(LifeActivationKeyDto request) {
        StubStore.write(Map.of("requestedAt", LocalDateTime.now().toString(), "status", "REFUSED", "request", request.getProperties()),
                ACTIVATION_KEYS, UUID.randomUUID() + ".json");
        return new ResponseEntity<>(Collections.singletonMap("error", "Life activation key refused"), HttpStatus.FORBIDDEN);
    }

    private static List<StoredData> stored(String sapId, String dataType) {
        return StubStore.list(Deposit.class, STORED).stream()
                .filter(deposit -> Objects.equals(sapId, deposit.getStoredData().getSapId()) && Objects.equals(dataType, deposit.getDataType()))
                .map(Deposit::getStoredData).sorted(Comparator.comparing(StoredData::getCreatedAt)).collect(Collectors.toList());
    }
}
