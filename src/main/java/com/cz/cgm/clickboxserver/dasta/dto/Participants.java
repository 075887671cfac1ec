/*
 * Root of a Participants document, keeping each Participant child element in document order.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Participants")
public class Participants {
    /**
     * Unwrapped, so each Participant element directly under the root appends one entry: three
     * elements give a list of size three, and none leaves it empty. The explicit localName keeps
     * the capitalized element name from being lowered.
     */
    @Getter @JacksonXmlElementWrapper(useWrapping = false) @JacksonXmlProperty(localName = "Participant")
    private List<Participant> Participant = new ArrayList<Participant>();

    @JacksonXmlProperty(localName = "Participant")
    public void setParticipant(final List<Participant> Participant) {
        this.Participant = Participant;
    }

}
