/*
 * Maps one Odpoved element to its Zaznam record, and other child elements are skipped. AresService
 * reads the Zaznam of the first Odpoved only.
 */
package com.cz.cgm.clickboxserver.ares.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AresOdpoved {
    @JacksonXmlProperty(localName = "Zaznam")
    private AresZaznam zaznam;

    public AresZaznam getZaznam() {
        return zaznam;
    }

    @JacksonXmlProperty(localName = "Zaznam")
    public void setZaznam(final AresZaznam zaznam) {
        this.zaznam = zaznam;
    }
}
