/*
 * Maps the root dasta element. Six attributes become strings, repeated is children fill a list,
 * and zdroj_is and pm are single nested objects. Unknown attributes and elements at this level are
 * dropped rather than failing the read. No equals or hashCode is generated.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Getter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "dasta")
public class Dasta {
    /**
     * Only a local name is given, with no namespace, so the attribute is matched by that name. The
     * setter repeats the same name so both accessors stay on one property.
     */
    @Getter
    @JacksonXmlProperty(isAttribute = true, localName = "schemaLocation")
    private String schemaLocation;

    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String id_soubor;

    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String ozn_soub;

    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String verze_ds;

    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String verze_nclp;

    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String ur;

    /**
     * Unlike the lists in Clickbox and Is, this list has no initial value, so a file with no is
     * element leaves it null and callers must check before iterating.
     */
    @Getter
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Is> is;

    @Getter
    private Zdroj_is zdroj_is;

    @Getter
    private Pm pm;

    @JacksonXmlProperty(isAttribute = true, localName="schemaLocation")
    public void setSchemaLocation(final String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setId_soubor(final String id_soubor) {
        this.id_soubor = id_soubor;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setOzn_soub(final String ozn_soub) {
        this.ozn_soub = ozn_soub;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setVerze_ds(final String verze_ds) {
        this.verze_ds = verze_ds;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setVerze_nclp(final String verze_nclp) {
        this.verze_nclp = verze_nclp;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setUr(final String ur) {
        this.ur = ur;
    }

    public void setIs(final List<Is> is) {
        this.is = is;
    }

    public void setZdroj_is(final Zdroj_is zdroj_is) {
        this.zdroj_is = zdroj_is;
    }

    public void setPm(final Pm pm) {
        this.pm = pm;
    }
}
