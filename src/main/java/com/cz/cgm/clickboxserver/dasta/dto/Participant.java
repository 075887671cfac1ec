/*
 * Pairs the Clickbox and MedicalNet children of one Participant element; either stays null when
 * its element is absent.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Participant {
    /**
     * localName is needed because Jackson would otherwise derive clickbox from setClickbox and
     * skip the capitalized element as unknown.
     */
    @Getter @JacksonXmlProperty(localName = "Clickbox")
    private Clickbox Clickbox;
    @Getter @JacksonXmlProperty(localName = "MedicalNet")
    private MedicalNet MedicalNet;

    @JacksonXmlProperty(localName = "Clickbox")
    public void setClickbox(final Clickbox Clickbox) {
        this.Clickbox = Clickbox;
    }

    @JacksonXmlProperty(localName = "MedicalNet")
    public void setMedicalNet(final MedicalNet MedicalNet) {
        this.MedicalNet = MedicalNet;
    }
}
