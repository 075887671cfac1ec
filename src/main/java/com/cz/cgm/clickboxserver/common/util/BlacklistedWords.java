package com.cz.cgm.clickboxserver.common.util;

/**
 * Class used to filter out unwanted words
 */
public class BlacklistedWords {

    /**
     * Filter out the words
     * @param word Word to be filtered
     * @return True if the word contains a blacklisted substring
     */
    public static boolean isBlacklisted(String word) {
        return word.contains("pic") ||
                word.contains("ser") ||
                word.contains("deva") ||
                word.contains("cura") ||
                word.contains("suka") ||
                word.contains("jeba") ||
                word.contains("debil") ||
                word.contains("lulan") ||
                word.contains("lulin") ||
                word.contains("sulin") ||
                word.contains("penis") ||
                word.contains("kokot") ||
                word.contains("kozat") ||
                word.contains("semen") ||
                word.contains("syfil") ||
                word.contains("vemen") ||
                word.contains("deloh") ||
                word.contains("cicin") ||
                word.contains("vagin") ||
                word.contains("hovad") ||
                word.contains("pipin") ||
                word.contains("cecik") ||
                word.contains("cecek");
    }
}
