/*
 * Maps an XML element whose four values are held in attributes rather than child elements; unknown
 * content is skipped when reading.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Zdroj_is {
    /**
     * Attribute names match the field names, underscores included, because no localName is set.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String kod_firmy;
    @JacksonXmlProperty(isAttribute = true)
    private String kod_prog;
    @JacksonXmlProperty(isAttribute = true)
    private String verze_prog;
    @JacksonXmlProperty(isAttribute = true)
    private String liccis_prog;
}
