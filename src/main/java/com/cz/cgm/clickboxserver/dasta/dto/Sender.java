/*
 * Carries sender identity and address strings, created through the Lombok builder; Jackson leaves
 * null fields out when writing, so unset values do not appear.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sender {
    private String cgmNumber;
    private String ico;
    private String icp;
    private String icz;
    private String jmeno;
    private String adresa;
    private String adresaDop;
    private String psc;
    private String mesto;
}
