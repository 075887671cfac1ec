/*
 * Carries a patient's name parts, birth date, sex and identifiers as plain unvalidated strings for
 * JSON output.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Null fields are dropped from the JSON, and outside this package instances come only from the
 * builder.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class Patient {
    private String patientPrefix;

    private String patientLastName;
    private String patientFirstName;

    private String patientSuffix;

    private String patientDateOfBirth;

    private String patientSex;

    private String patientSSN;
    private String patientISC;
}
