/*
 * Holds the same address fields as Sender without its identifiers; it is built the same way and
 * omits nulls when serialized.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Zadatel {
    private String jmeno;
    private String adresa;
    private String adresaDop;
    private String psc;
    private String mesto;
}
