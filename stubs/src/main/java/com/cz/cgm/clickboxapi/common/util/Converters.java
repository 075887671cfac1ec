// Stand-in for the companion library's Converters: JSON, time-zone, JWT and cookie-date helpers.
package com.cz.cgm.clickboxapi.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

public final class Converters {

    private Converters() {
    }

    /** Gson JSON of any object; null gives "null". */
    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }

    /** An ISO date-time with offset or zone, as local time of this server. */
    public static LocalDateTime zdtToLocal(String zonedDateTime) {
        return ZonedDateTime.parse(zonedDateTime).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /** A local time of this server as the same instant in UTC. */
    public static LocalDateTime convertToUtc(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    /** The exp claim (seconds) of a JWT, in epoch milliseconds; the signature is not checked. */
    public static long getJwtExpiryEpochMilis(String jwt) {
        String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong() * 1000;
    }

    /** A cookie Expires date (RFC 1123, also with dashes as in "21-Oct-2026") in epoch milliseconds. */
    public static long getExpiryEpochMilis(String expires) {
        return ZonedDateTime.parse(expires.replace('-', ' '), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
}
