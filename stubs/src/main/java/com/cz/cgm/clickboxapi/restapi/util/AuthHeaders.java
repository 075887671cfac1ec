// Stand-in for the companion library's AuthHeaders: the Authorization value this server accepts (security.CheckAuthorization),
// the host-file setting authToken.
package com.cz.cgm.clickboxapi.restapi.util;

import com.cz.cgm.clickboxserver.core.ServerCoreConfig;

public final class AuthHeaders {

    private AuthHeaders() {
    }

    public static String getAuthToken() {
        return ServerCoreConfig.GetCoreConfigVariable("add", "authToken");
    }
}
