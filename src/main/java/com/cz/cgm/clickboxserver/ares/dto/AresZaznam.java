/*
 * Holds one record's Identifikace subtree and its Obchodni_firma text, while other record elements
 * are ignored. AresService copies firma into nazev unchanged, null included, and reads the address
 * through identifikace.
 */
package com.cz.cgm.clickboxserver.ares.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AresZaznam {
    @JacksonXmlProperty(localName = "Identifikace")
    private AresIdentifikace identifikace;
    @JacksonXmlProperty(localName = "Obchodni_firma")
    private String firma;

    public AresIdentifikace getIdentifikace() {
        return identifikace;
    }

    public String getFirma() {
        return firma;
    }

    @JacksonXmlProperty(localName = "Identifikace")
    public void setIdentifikace(final AresIdentifikace identifikace) {
        this.identifikace = identifikace;
    }

    @JacksonXmlProperty(localName = "Obchodni_firma")
    public void setFirma(final String firma) {
        this.firma = firma;
    }
}
