/*
 * Root of the parsed answer, the Ares_odpovedi element. Its repeated Odpoved children fill the
 * list because the mapper turns wrapping off, and with no Odpoved the list stays null.
 */
package com.cz.cgm.clickboxserver.ares.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "Ares_odpovedi")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AresOdpovedi {
    @JacksonXmlProperty(localName = "Odpoved")
    private List<AresOdpoved> ares;

    public List<AresOdpoved> getAres() {
        return ares;
    }

    @JacksonXmlProperty(localName = "Odpoved")
    public void setAres(final List<AresOdpoved> ares) {
        this.ares = ares;
    }
}
