/*
 * Registers an institution either locally through ClickboxService or on the central server's
 * /clickbox/institution-register endpoint. On a 2xx reply it passes the response body to
 * updateRepositoryInstitutionData, and in every case it ends by building a registration summary
 * from that body. Unlike the properties update, the local path also receives headers, built by the
 * same createHeaders used for the remote call.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.net.URI;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class AsyncRegistration {

    public ResponseEntity institutionRegistration(Map<String, Object> institutionProperties,
                                                  Map<String, Object> headers,
                                                  ClickboxService clickboxService,
                                                  String proxy,
                                                  String centralServer) {
        ResponseEntity response;

        if (centralServer.isEmpty()) {
            // createHeaders runs even when centralServer is empty; URI.create("").getHost()
            // returns null, so the Host header then carries null.
            response = clickboxService.institutionRegistration(institutionProperties, createHeaders(headers, centralServer));
        } else {
            response = callCentralRegisterInstitution(institutionProperties,
                                                      createHeaders(headers, centralServer),
                                                      proxy,
                                                      centralServer);
        }

        // The repository is updated only for a 2xx reply, but the summary below is built for every
        // reply, including the body of a failed call.
        if (response.getStatusCode().is2xxSuccessful()) {
            // A new header object is built here instead of reusing the one sent above, so
            // AuthHeaders.getAuthToken is called again.
            clickboxService.updateRepositoryInstitutionData(response.getBody(), createHeaders(headers, centralServer));
        }

        return clickboxService.createRegistrationSummary(response.getBody());
    }

    protected ResponseEntity<Object> callCentralRegisterInstitution(Map<String, Object> institutionProperties,
                                                                    HttpHeaders httpHeaders,
                                                                    String proxy,
                                                                    String centralServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);

        RequestEntity requestEntity = new RequestEntity(institutionProperties,
                                                        httpHeaders,
                                                        HttpMethod.POST,
                                                        URI.create(centralServer + "/clickbox/institution-register").normalize());

        // The body is read as a generic Object, so the repository update and the summary receive
        // whatever structure the central server returns.
        return restTemplate.exchange(requestEntity, Object.class);
    }

    private HttpHeaders createHeaders(Map<String, Object> headers, String centralServer) {
        HttpHeaders httpHeaders = new HttpHeaders();

        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());

        httpHeaders.set("Accept", "application/json");

        httpHeaders.set("Content-Type", "application/json");

        httpHeaders.set("Invoke", String.valueOf(headers.get("Invoke")));

        httpHeaders.set("X-CGM-AISURL", String.valueOf(headers.get("X-CGM-AISURL")));
        httpHeaders.set("X-CGM-AISTYPE", String.valueOf(headers.get("X-CGM-AISTYPE")));

        return httpHeaders;
    }
}
