/*
 * Holds one XML element: typ and ind_kont come from its attributes, and the other six strings come
 * from child elements with the same names. Unknown attributes and children are skipped. Lombok
 * builds toString, equals and hashCode over all eight fields, so two instances with the same
 * strings compare equal.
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
public class A {
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String typ;
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String ind_kont;
    @Getter
    private String jmeno;
    @Getter
    private String adr;
    @Getter
    private String psc;
    @Getter
    private String dop1;
    @Getter
    private String dop2;
    @Getter
    private String mesto;

    /**
     * The attribute flag is repeated on the setter, matching the field, so both accessors of the
     * property keep the attribute mapping.
     */
    @JacksonXmlProperty(isAttribute = true)
    public void setTyp(final String typ) {
        this.typ = typ;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setInd_kont(final String ind_kont) {
        this.ind_kont = ind_kont;
    }

    public void setJmeno(final String jmeno) {
        this.jmeno = jmeno;
    }

    public void setAdr(final String adr) {
        this.adr = adr;
    }

    public void setPsc(final String psc) {
        this.psc = psc;
    }

    public void setDop1(final String dop1) {
        this.dop1 = dop1;
    }

    public void setDop2(final String dop2) {
        this.dop2 = dop2;
    }

    public void setMesto(final String mesto) {
        this.mesto = mesto;
    }
}
