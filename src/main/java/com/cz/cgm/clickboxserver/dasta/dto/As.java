/*
 * Binds an element whose typ attribute and obsah and vnitrni child elements become three strings,
 * and ignores anything else inside it. Lombok's equals and hashCode compare all three values,
 * nulls included.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class As {
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String typ;
    @Getter
    private String obsah;
    @Getter
    private String vnitrni;

    @JacksonXmlProperty(isAttribute = true)
    public void setTyp(final String typ) {
        this.typ = typ;
    }

    public void setObsah(final String obsah) {
        this.obsah = obsah;
    }

    public void setVnitrni(final String vnitrni) {
        this.vnitrni = vnitrni;
    }
}
