package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import lombok.Data;

/**
 * Date of birth of ip, e.g. <dat_dn format="D">1980-01-02</dat_dn>: value is the element text
 * (yyyy-MM-dd); the format attribute is skipped.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dat_dn {
    @JacksonXmlText
    private String value;
}
