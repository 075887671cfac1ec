package com.cz.cgm.clickboxserver.security;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * Class to hold methods for checking authorization of call received via REST interface.
 *
 */
@Service
public class CheckAuthorization {

    private static final String ePnAuthToken = "Y2bjDfHWHPJmsA1iYS7iOToOmO9ibjUrVER3";
    private static final String errUnauthorized = "Neautorizovany pristup";

    private static final String CBAuthToken = "Y2fhIcUtjMSbWg07TnF4pBI8i9cfKcB=";

    /**
     * Checks for Authorization header in headers
     *
     * @param headers Http headers
     * @return Result of check as String. Empty in case of success or error message in case of failure
     */
    public static String CheckAuthHeader(HttpHeaders headers) {
        List<String> Authorization = headers.getValuesAsList("Authorization");
        if (Authorization.size() < 1) {
            return errUnauthorized;
        }

        if (Authorization.get(0).equals(CBAuthToken)) {
            return "";
        } else {
            return errUnauthorized;
        }

    }

    /**
     * Returns user ID parsed from HTTP headers
     *
     * @param headers Http headers
     * @return String with extracted user ID or "0" if header is not present
     */
    public static String GetAisUserIdHeader(HttpHeaders headers) {
        List<String> IdHeader = headers.getValuesAsList("X-CGM-AISUSERID");
        if (IdHeader.size() < 1) {
            return "0";
        }

        return IdHeader.get(0);
    }

}
