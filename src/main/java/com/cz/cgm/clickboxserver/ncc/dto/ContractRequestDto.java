/*
 * Mutable bean that carries the fields of a contract request between layers. It holds the
 * organisation fields (ico, nazev, sidlo), the registration email, the tariff and price, and four
 * signature fields. Every value is a String with a plain getter and setter, and the class checks
 * nothing, so null, empty or malformed values pass through unchanged.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public class ContractRequestDto {

    private String ico;
    private String nazev;
    private String sidlo;
    private String emailRegistracni;
    /**
     * The tariff is free text here. ContractTarif.getTarif produces strings such as BASIC, PLUS or
     * SUPER, but this setter does not check that a value is one of them.
     */
    private String tarif;
    /**
     * The price is kept as a String, not a number, so any parsing or formatting has to happen
     * outside this class.
     */
    private String cena;
    /**
     * The provider signature is stored separately from the three user signature parts that follow.
     */
    private String podpisPoskytovatel;
    private String podpisUzivatelCN;
    private String podpisUzivatelO;
    /**
     * The user signature is split into CN, O and SN parts, each set independently. Nothing here
     * requires all three to be filled together.
     */
    private String podpisUzivatelSN;

    public String getIco() {
        return ico;
    }

    public String getNazev() {
        return nazev;
    }

    public String getSidlo() {
        return sidlo;
    }

    public String getEmailRegistracni() {
        return emailRegistracni;
    }

    public String getTarif() {
        return tarif;
    }

    public String getCena() {
        return cena;
    }

    public String getPodpisPoskytovatel() {
        return podpisPoskytovatel;
    }

    public String getPodpisUzivatelCN() {
        return podpisUzivatelCN;
    }

    public String getPodpisUzivatelO() {
        return podpisUzivatelO;
    }

    public String getPodpisUzivatelSN() {
        return podpisUzivatelSN;
    }

    public void setIco(final String ico) {
        this.ico = ico;
    }

    public void setNazev(final String nazev) {
        this.nazev = nazev;
    }

    public void setSidlo(final String sidlo) {
        this.sidlo = sidlo;
    }

    public void setEmailRegistracni(final String emailRegistracni) {
        this.emailRegistracni = emailRegistracni;
    }

    public void setTarif(final String tarif) {
        this.tarif = tarif;
    }

    public void setCena(final String cena) {
        this.cena = cena;
    }

    public void setPodpisPoskytovatel(final String podpisPoskytovatel) {
        this.podpisPoskytovatel = podpisPoskytovatel;
    }

    public void setPodpisUzivatelCN(final String podpisUzivatelCN) {
        this.podpisUzivatelCN = podpisUzivatelCN;
    }

    public void setPodpisUzivatelO(final String podpisUzivatelO) {
        this.podpisUzivatelO = podpisUzivatelO;
    }

    public void setPodpisUzivatelSN(final String podpisUzivatelSN) {
        this.podpisUzivatelSN = podpisUzivatelSN;
    }
}
