/*
 * Binds one ip element purely from child elements, with no attributes: six plain strings plus
 * seven nested objects, each read by its own class. No equals or hashCode is defined here, so two
 * Ip objects built from identical XML are still unequal, even though their nested A, P and Lo
 * values compare by content.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ip {
    @Getter
    private String rodcis;
    @Getter
    private String jmeno;
    @Getter
    private String prijmeni;
    @Getter
    private String sex;
    @Getter
    private String titul_pred;
    @Getter
    private String titul_za;
    @Getter
    private Dat_dn dat_dn;
    /**
     * Lo keeps no fields, so an Lo object can only show that an lo element was read; whatever that
     * element contained is discarded.
     */
    @Getter
    private Lo lo;
    @Getter
    private V v;
    @Getter
    private Z z;
    @Getter
    private Zon zon;
    @Getter
    private P p;
    @Getter
    private A a;

    public void setRodcis(final String rodcis) {
        this.rodcis = rodcis;
    }

    public void setJmeno(final String jmeno) {
        this.jmeno = jmeno;
    }

    public void setPrijmeni(final String prijmeni) {
        this.prijmeni = prijmeni;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public void setTitul_pred(final String titul_pred) {
        this.titul_pred = titul_pred;
    }

    public void setTitul_za(final String titul_za) {
        this.titul_za = titul_za;
    }

    public void setDat_dn(final Dat_dn dat_dn) {
        this.dat_dn = dat_dn;
    }

    public void setLo(final Lo lo) {
        this.lo = lo;
    }

    public void setV(final V v) {
        this.v = v;
    }

    public void setZ(final Z z) {
        this.z = z;
    }

    public void setZon(final Zon zon) {
        this.zon = zon;
    }

    public void setP(final P p) {
        this.p = p;
    }

    public void setA(final A a) {
        this.a = a;
    }
}
