// Stand-in for the companion library's CheckFileSum: hex SHA-256 of the data (safe as a file name).
package com.cz.cgm.clickboxapi.nevil.util;

import java.security.MessageDigest;
import java.util.HexFormat;

import static com.cz.cgm.clickboxapi.common.util.StubStore.unchecked;

public final class CheckFileSum {

    private CheckFileSum() {
    }

    public static String generateChecksum(byte[] data) {
        return HexFormat.of().formatHex(unchecked(() -> MessageDigest.getInstance("SHA-256").digest(data)));
    }
}
