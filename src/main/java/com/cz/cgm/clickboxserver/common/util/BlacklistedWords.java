package com.cz.cgm.clickboxserver.common.util;

/**
 * Class used to filter out unwanted words
 */
public class BlacklistedWords {

    /**
     * Filter out the words
     * @param w Word to be filtered
     * @return True if the word contains a blacklisted substring
     */
    public static boolean isBlacklisted(String w) {
        return w.contains("pic") ||
                w.contains("ser") ||
                w.contains("deva") ||
                w.contains("cura") ||
                w.contains("suka") ||
                w.contains("jeba") ||
                w.contains("debil") ||
                w.contains("lulan") ||
                w.contains("lulin") ||
                w.contains("sulin") ||
                w.contains("penis") ||
                w.contains("kokot") ||
                w.contains("kozat") ||
                w.contains("semen") ||
                w.contains("syfil") ||
                w.contains("vemen") ||
                w.contains("deloh") ||
                w.contains("cicin") ||
                w.contains("vagin") ||
                w.contains("hovad") ||
                w.contains("pipin") ||
                w.contains("cecik") ||
                w.contains("cecek");
    }
}
