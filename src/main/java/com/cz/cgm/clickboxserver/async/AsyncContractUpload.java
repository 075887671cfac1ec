/*
 * Uploads a contract PDF to the NCC service and records where it was stored. uploadContract first
 * probes serverStatus, then builds a DepositDataRequest carrying the checksum, content type, file
 * name and Base64-encoded JSON metadata holding the ico, and deposits it. Only after a 2xx deposit
 * does it fetch the stored record by sapid and data type to learn the guid. Only a non-null fetch
 * body leads to a Contracts row, written through the data source chosen by the X-CGM-AISURL and
 * X-CGM-AISTYPE headers. The request map supplies sapid, ico and file; the header map supplies the
 * data-source keys and Invoke.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataDetails;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AsyncContractUpload {

    public ResponseEntity uploadContract (byte[] contract,
                                          Map<String, Object> request,
                                          Map<String, Object> headers,
                                          NevilCCRestApiService nevilCCRestApiService) {

        // Built in advance as the 503 reply for both a non-2xx status check and any exception
        // thrown while checking, so an unreachable server and a failing one get the same answer.
        ResponseEntity response = new ResponseEntity(Collections.singletonMap("error", "Server NCC není dostupný"),
                                                     HttpStatus.SERVICE_UNAVAILABLE);

        try {
            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) return response;
        }
        catch (Exception e) {
            return response;
        }

        DepositDataRequest dataRequest = new DepositDataRequest();

        // String.valueOf turns a missing key into the text "null" instead of failing, so an absent
        // sapid is sent as that literal.
        dataRequest.setSapId(String.valueOf(request.get("sapid")));
        dataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());

        StoredDataDetails dataDetails = new StoredDataDetails();
        dataDetails.setChecksum(CheckFileSum.generateChecksum(contract));
        dataDetails.setContentType("application/pdf");
        dataDetails.setName(String.valueOf(request.get("file")));
        dataDetails.setDescription(DataType.CLICKBOX_CONTRACT.name());
        dataRequest.setDataDetails(dataDetails);

        // The metadata is the JSON object {"ico": value} encoded as Base64; getBytes() uses the
        // platform default charset, while the String is built as UTF-8, which is lossless here
        // because Base64 output is ASCII.
        byte[] metadata = Base64.getEncoder().encode(new Gson().toJson(
                Collections.singletonMap("ico", String.valueOf(request.get("ico")))).getBytes());
        dataRequest.setMetadata(new String(metadata, StandardCharsets.UTF_8));

        HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(dataRequest,
                                                                                         String.valueOf(request.get("file")),
                                                                                         contract);

        ResponseEntity responseEntity = nevilCCRestApiService.deposit(httpEntityForUpload);

        if (responseEntity.getStatusCode().is2xxSuccessful()) {

            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setSapId(String.valueOf(request.get("sapid")));
            fetchDataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            // The fetch is keyed only by sapid and data type, not by anything the deposit
            // returned, and getBody() may be null, which is handled below.
            FetchDataResponse fetchDataResponse = nevilCCRestApiService.fetch(fetchDataRequest).getBody();

            if (Objects.nonNull(fetchDataResponse)) {
                DataSource dataSource = ClickboxService.getDataSource(String.valueOf(headers.get("X-CGM-AISURL")),
                                                                      String.valueOf(headers.get("X-CGM-AISTYPE")));
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                Contracts contractRow = new Contracts();

                contractRow.setSapid(fetchDataRequest.getSapId());
                contractRow.setDatatype(fetchDataRequest.getDataType());
                contractRow.setGuid(fetchDataResponse.getGuid());
                contractRow.setOrdered(LocalDateTime.now());
                // a negative "Invoke" header marks a test call
                contractRow.setTest(Integer.parseInt(String.valueOf(headers.get("Invoke"))) < 0);

                // Integer.parseInt above throws NumberFormatException when Invoke is missing (its
                // text becomes "null") or not numeric, and that exception escapes before this
                // insert, after the deposit has already succeeded.
                repositoryBase.addToContracts(contractRow);
            }

            // Without a fetched body the deposit still stands, and the guid is null.
            return new ResponseEntity(Collections.singletonMap("guid", Objects.nonNull(fetchDataResponse) ? fetchDataResponse.getGuid() : null),
                                      HttpStatus.CREATED);
        }

        // Reached only when the deposit reply is not 2xx; exceptions thrown by deposit or fetch
        // are not caught in this method and propagate to the caller.
        return new ResponseEntity(Collections.singletonMap("error", "Smlouvu se nepodařilo uložit na NCC"),
                                  HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
