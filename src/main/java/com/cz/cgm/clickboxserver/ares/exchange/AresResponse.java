/*
 * Mutable holder of seven text fields, each filled through its setter and read through its getter,
 * with no checks. A field stays null until its setter is called, and a later call replaces the
 * earlier value.
 */
package com.cz.cgm.clickboxserver.ares.exchange;

public class AresResponse {

    /**
     * Every field is a String, so values such as psc or popisne keep their text exactly, including
     * any leading zeros.
     */
    private String ico;
    private String nazev;
    private String obec;
    private String ulice;
    private String popisne;
    private String orientacni;
    private String psc;

    public void setIco(final String ico) {
        this.ico = ico;
    }

    public void setNazev(final String nazev) {
        this.nazev = nazev;
    }

    public void setObec(final String obec) {
        this.obec = obec;
    }

    public void setUlice(final String ulice) {
        this.ulice = ulice;
    }

    public void setPopisne(final String popisne) {
        this.popisne = popisne;
    }

    public void setOrientacni(final String orientacni) {
        this.orientacni = orientacni;
    }

    public void setPsc(final String psc) {
        this.psc = psc;
    }

    public String getIco() {
        return ico;
    }

    public String getNazev() {
        return nazev;
    }

    public String getObec() {
        return obec;
    }

    public String getUlice() {
        return ulice;
    }

    public String getPopisne() {
        return popisne;
    }

    public String getOrientacni() {
        return orientacni;
    }

    public String getPsc() {
        return psc;
    }
}
