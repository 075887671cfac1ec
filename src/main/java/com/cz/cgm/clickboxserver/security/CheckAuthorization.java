package com.cz.cgm.clickboxserver.security;

import com.cz.cgm.clickboxserver.core.ServerCoreConfig;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * Class to hold methods for checking authorization of call received via REST interface.
 *
 */
@Service
public class CheckAuthorization {

    // the tokens are the host-file settings ePnAuthToken and authToken; an empty one authorises nobody
    private static final String ePnAuthToken = ServerCoreConfig.GetCoreConfigVariable("add", "ePnAuthToken");
    private static final String errUnauthorized = "Neautorizovany pristup";

    private static final String CBAuthToken = ServerCoreConfig.GetCoreConfigVariable("add", "authToken");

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

        if (!CBAuthToken.isEmpty() && Authorization.get(0).equals(CBAuthToken)) {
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
