/*
 * Binds one PM entry's nested AS and A elements and three identifier strings.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Unknown properties are skipped instead of failing deserialization.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pm {
    // <PM1_AS/>
    private As as;
    // <PM1_A/>
    private A a;

    //<PM1_ICP>222333</PM1_ICP>
    private String icp;

    //<PM1_ICO>444555</PM1_ICO>
    private String ico;

    //<PM1_ICZ>666777</PM1_ICZ>
    private String icz;
}
