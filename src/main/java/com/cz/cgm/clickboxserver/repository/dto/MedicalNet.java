/*
 * Holds one medical-net contact as plain strings, built with a builder and written to JSON with
 * null fields left out.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MedicalNet {

    private String Alias;
    private String DisplayName;
    private String LastName;
    private String FirstName;
    private String Prefix;
    private String ZipCode;
    private String City;
    private String MailAddress;

}
