// Stand-in for the companion library's AuthHeaders: the Authorization value this server accepts (security.CheckAuthorization).
package com.cz.cgm.clickboxapi.restapi.util;

public final class AuthHeaders {

    private AuthHeaders() {
    }

    public static String getAuthToken() {
        return "Y2fhIcUtjMSbWg07TnF4pBI8i9cfKcB=";
    }
}
