/*
 * Binds one is element: icl, icp, icz and ico are attributes, ip repeats as child elements, and as
 * and a are single children. Here icp, icz and ico are single attribute strings, whereas Clickbox
 * reads the same names as lists of child elements.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Is {
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String icl;
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String icp;
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String icz;
    @Getter
    @JacksonXmlProperty(isAttribute = true)
    private String ico;
    /**
     * Each ip child appends one Ip directly, with no wrapper element. With none present the list
     * stays empty rather than null.
     */
    @Getter
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Ip> ip = new ArrayList<Ip>();
    @Getter
    private As as;
    @Getter
    private A a;

    @JacksonXmlProperty(isAttribute = true)
    public void setIcl(final String icl) {
        this.icl = icl;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setIcp(final String icp) {
        this.icp = icp;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setIcz(final String icz) {
        this.icz = icz;
    }

    @JacksonXmlProperty(isAttribute = true)
    public void setIco(final String ico) {
        this.ico = ico;
    }

    public void setIp(final List<Ip> ip) {
        this.ip = ip;
    }

    public void setAs(final As as) {
        this.as = as;
    }

    public void setA(final A a) {
        this.a = a;
    }
}
