/*
 * Carries a report's number and date with the patient's identifying details, built through the
 * builder; unlike the other DTOs, nulls are not omitted from JSON.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Report {

    /**
     * Dates are held as strings, so no date format is checked here.
     */
    private String ReportDate;
    private String ReportNumber;
    private String PatientPrefix;
    private String PatientFirstName;
    private String PatientLastName;
    private String PatientSuffix;
    private String PatientDateOfBirth;
    private String PatientSsn;
    private String PatientGender;
}
