/*
 * Collects the strings of one Clickbox element, filling each field from the child element of the
 * same lower-case name. No equals or hashCode is generated, so instances compare by identity.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Clickbox {
    @Getter
    private String cgmnumber;
    @Getter
    private String email;
    /**
     * Unwrapped, so each repeated ico element adds one entry directly: <ico>1</ico><ico>2</ico>
     * gives [1, 2]. With no ico element the list stays the empty one created here rather than
     * null, unless setIco is handed null.
     */
    @Getter
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<String> ico = new ArrayList<String>();
    /**
     * icp and icz follow the same unwrapped, empty-by-default rule as ico.
     */
    @Getter
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<String> icp = new ArrayList<String>();
    @Getter
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<String> icz = new ArrayList<String>();
    @Getter
    private String vxinstitutionuid;
    @Getter
    private String zarizeni;
    @Getter
    private String pracoviste;
    @Getter
    private String tarif;

    public void setCgmnumber(final String cgmnumber) {
        this.cgmnumber = cgmnumber;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setIco(final List<String> ico) {
        this.ico = ico;
    }

    public void setIcp(final List<String> icp) {
        this.icp = icp;
    }

    public void setIcz(final List<String> icz) {
        this.icz = icz;
    }

    public void setVxinstitutionuid(final String vxinstitutionuid) {
        this.vxinstitutionuid = vxinstitutionuid;
    }

    public void setZarizeni(final String zarizeni) {
        this.zarizeni = zarizeni;
    }

    public void setPracoviste(final String pracoviste) {
        this.pracoviste = pracoviste;
    }

    public void setTarif(final String tarif) {
        this.tarif = tarif;
    }
}
