/*
 * Maps a numeric id string to a tariff name: above 10 gives SUPER, exactly "1" gives PLUS, and
 * anything else gives BASIC. For example, "01" gives BASIC, and a non-numeric id throws
 * NumberFormatException.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public enum ContractTarif {
    BASIC,
    PLUS,
    SUPER;

    public static String getTarif(String id){
        if (Integer.parseInt(id)>10)
            return SUPER.name();
        else if (id.equals("1"))
            return PLUS.name();
        else
            return BASIC.name();
    }
}
