/*
 * Reads only the kodpoj attribute of its element and ignores its children and other attributes.
 * Lombok equality compares that single string, so two nulls count as equal.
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
public class P {
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String kodpoj;

    @JacksonXmlProperty(isAttribute = true)
    public void setKodpoj(final String kodpoj) {
        this.kodpoj = kodpoj;
    }
}
