/*
 * Holds a message receiver's number and three identifier strings, created through the generated
 * builder.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

//    <Receiver>
//<CGMNumber>111999</CGMNumber>
//<ICP>222999</ICP>
//<ICO>444999</ICO>
//<ICZ>666999</ICZ>
//</Receiver>

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Receiver {
    /**
     * Any of these may be left unset in the builder; a null field is then omitted from the JSON.
     */
    private String cgmNumber;
    private String icp;
    private String ico;
    private String icz;
}
