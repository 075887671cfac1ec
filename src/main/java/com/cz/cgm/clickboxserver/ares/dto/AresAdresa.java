/*
 * Receives the address element of a registry record from Jackson's XML mapper. Each field is bound
 * to its element's local name on both the field and the setter, and elements not named here are
 * ignored. Every value stays text, and an absent element leaves its field null, which AresService
 * turns into "".
 */
package com.cz.cgm.clickboxserver.ares.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AresAdresa {

    @JacksonXmlProperty(localName = "Nazev_obce")
    private String obec;
    /**
     * createObec appends this after a hyphen unless it is empty or equal to obec.
     */
    @JacksonXmlProperty(localName = "Nazev_casti_obce")
    private String castObce;
    /**
     * createObec adds this after ", ", or uses it alone when obec is empty.
     */
    @JacksonXmlProperty(localName = "Nazev_mestske_casti")
    private String nazevMestskeCasti;
    @JacksonXmlProperty(localName = "Nazev_ulice")
    private String ulice;
    /**
     * Cislo_domovni fills this field, which AresService outputs as popisne.
     */
    @JacksonXmlProperty(localName = "Cislo_domovni")
    private String cisloPopisne;
    @JacksonXmlProperty(localName = "Cislo_orientacni")
    private String cisloOrientacni;
    /**
     * The postal code is kept as the text of the element, with no conversion to a number.
     */
    @JacksonXmlProperty(localName = "PSC")
    private String psc;


    public String getObec() {
        return obec;
    }

    public String getCastObce() {
        return castObce;
    }

    public String getNazevMestskeCasti(){
        return nazevMestskeCasti;
    }

    public String getUlice() {
        return ulice;
    }

    public String getCisloPopisne() {
        return cisloPopisne;
    }

    public String getCisloOrientacni() {
        return cisloOrientacni;
    }

    public String getPsc() {
        return psc;
    }

    @JacksonXmlProperty(localName = "Nazev_obce")
    public void setObec(final String obec) {
        this.obec = obec;
    }

    @JacksonXmlProperty(localName = "Nazev_casti_obce")
    public void setCastObce(final String castObce) {
        this.castObce = castObce;
    }

    @JacksonXmlProperty(localName = "Nazev_mestske_casti")
    public void setNazevMestskeCasti(final String nazevMestskeCasti) {
        this.nazevMestskeCasti = nazevMestskeCasti;
    }

    @JacksonXmlProperty(localName = "Nazev_ulice")
    public void setUlice(final String ulice) {
        this.ulice = ulice;
    }

    @JacksonXmlProperty(localName = "Cislo_domovni")
    public void setCisloPopisne(final String cisloPopisne) {
        this.cisloPopisne = cisloPopisne;
    }

    @JacksonXmlProperty(localName = "Cislo_orientacni")
    public void setCisloOrientacni(final String cisloOrientacni) {
        this.cisloOrientacni = cisloOrientacni;
    }

    @JacksonXmlProperty(localName = "PSC")
    public void setPsc(final String psc) {
        this.psc = psc;
    }
}
