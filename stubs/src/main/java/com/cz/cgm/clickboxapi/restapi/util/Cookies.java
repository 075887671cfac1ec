// Stand-in for the companion library's cookie parser.
package com.cz.cgm.clickboxapi.restapi.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Cookies {

    private Cookies() {
    }

    /**
     * Cookie names and attribute names of all the header strings mapped to their values
     * (case-insensitive keys); null when there is no cookie.
     */
    public static Map<String, String> createCookiesMap(List<String> cookies) {
        if (cookies == null || cookies.isEmpty()) return null;
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        cookies.forEach(cookie -> {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        });
        return map;
    }
}
