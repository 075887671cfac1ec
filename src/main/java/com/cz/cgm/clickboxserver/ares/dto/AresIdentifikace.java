/*
 * Holds the Adresa_ARES element of a record. When it is missing, AresService uses an empty
 * AresAdresa, so every address field becomes "".
 */
package com.cz.cgm.clickboxserver.ares.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AresIdentifikace {
    @JacksonXmlProperty(localName = "Adresa_ARES")
    private AresAdresa adresa;

    public AresAdresa getAdresa() {
        return adresa;
    }

    @JacksonXmlProperty(localName = "Adresa_ARES")
    public void setAdresa(final AresAdresa adresa) {
        this.adresa = adresa;
    }
}
