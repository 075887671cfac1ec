/*
 * Routes an institution-properties update either to the local ClickboxService or, when a central
 * server address is given, to that server's /clickbox/institution-properties-update endpoint
 * through a RestTemplate built with the given proxy. For the remote path, createHeaders builds a
 * fresh header set: Host from the central URL, an Authorization token from AuthHeaders, JSON
 * Accept and Content-Type, and the Invoke, X-CGM-AISURL and X-CGM-AISTYPE values copied from the
 * incoming header map.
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

public class AsyncPropertiesUpdate {


    public ResponseEntity<String> institutionPropertiesUpdate(Map<String, Object> institutionProperties,
                                                              Map<String, Object> headers,
                                                              ClickboxService clickboxService,
                                                              String proxy,
                                                              String centralServer) {
        // An empty centralServer selects the local path; a null one would throw here, so callers
        // must pass an empty string to mean no central server.
        if (centralServer.isEmpty()) {
            return clickboxService.updateClickboxInstitutionProperties(institutionProperties);
        } else {
        return callCentralInstitutionPropertiesUpdate(institutionProperties,
                                                      createHeaders(headers, centralServer),
                                                      proxy,
                                                      centralServer);
        }
    }

    protected ResponseEntity<String> callCentralInstitutionPropertiesUpdate(Map<String, Object> institutionProperties,
                                                                            HttpHeaders httpHeaders,
                                                                            String proxy,
                                                                            String centralServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);

        // normalize() removes "." and ".." segments from the joined URI before it is sent.
        RequestEntity requestEntity = new RequestEntity(institutionProperties,
                                                        httpHeaders,
                                                        HttpMethod.POST,
                                                        URI.create(centralServer + "/clickbox/institution-properties-update").normalize());

        // The reply body is read as a raw String, so the caller receives the central server's text
        // unparsed.
        return restTemplate.exchange(requestEntity, String.class);
    }

    private HttpHeaders createHeaders(Map<String, Object> headers, String centralServer) {
        HttpHeaders httpHeaders = new HttpHeaders();

        // Host is derived from the central URL itself, so the header names the same server the
        // request is sent to.
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());

        httpHeaders.set("Accept", "application/json");

        httpHeaders.set("Content-Type", "application/json");

        // String.valueOf turns a missing incoming header into the text "null" rather than omitting
        // it.
        httpHeaders.set("Invoke", String.valueOf(headers.get("Invoke")));

        httpHeaders.set("X-CGM-AISURL", String.valueOf(headers.get("X-CGM-AISURL")));
        httpHeaders.set("X-CGM-AISTYPE", String.valueOf(headers.get("X-CGM-AISTYPE")));

        return httpHeaders;
    }

}
