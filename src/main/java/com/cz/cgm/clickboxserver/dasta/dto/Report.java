package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

//<MSG>
//<Receiver>
//<CGMNumber>111222</CGMNumber>
//<ICP>222333</ICP>
//<ICO>444555</ICO>
//<ICZ>666777</ICZ>
//</Receiver>
//<Sender>
//<CGMNumber>556677</CGMNumber>
//<ICP>878810</ICP>
//<ICO>979810</ICO>
//<ICZ>989810</ICZ>
//</Sender>
//<FileName>TestFile1.dat</FileName>
//<Version>2.20</Version>
//<ReportType>3</ReportType>
//<ReportNumber>1</ReportNumber>
//<Priority>1</Priority>
//<Patient>
//	<PatientPrefix>DrText</PatientPrefix>
//		<PatientLastName></PatientLastName>
//		<PatientFirstName></PatientFirstName>
//		<PatientSuffix>Jr.</PatientSuffix>
//		<PatientDateOfBirth>01011980</PatientDateOfBirth>
//		<PatientSex>1</PatientSex>
//		<PatientSSN>1234567890</PatientSSN>
//		<PatientISC>5000738b-c7a6-404f-8d72-ee8871d8ca3f</PatientISC>
//</Patient>
//<Zadatel>
//<OSISC></OSISC>
//<RGNCODE></RGNCODE>
//<POJID></POJID>
//<Z1_NAM></Z1_NAM>
//<Z1_ZAR></Z1_ZAR>
//<Z1_UBY></Z1_UBY>
//<Z1_OKR></Z1_OKR>
//<Z1_ADR_UL></Z1_ADR_UL>
//<Z1_ADR_CP>111</Z1_ADR_CP>
//<Z1_ADR_CO>222</Z1_ADR_CO>
//<Z1_ADR_PSC>33300</Z1_ADR_PSC>
//<Z1_ADR_MST>CityName</Z1_ADR_MST>
//<Z1_ADR_STA>CZ</Z1_ADR_STA>
//<PM>
//<PM1_AS>
//</PM1_AS>
//<PM1_A/>
//<PM1_ICP>222333</PM1_ICP>
//<PM1_ICO>444555</PM1_ICO>
//<PM1_ICZ>666777</PM1_ICZ>
//</PM>
//<PM>
//<PM1_AS/>
//<PM1_A/>
//<PM1_ICP>222333</PM1_ICP>
//<PM1_ICO>444555</PM1_ICO>
//<PM1_ICZ>666777</PM1_ICZ>
//</PM>
//</Zadatel>
//</MSG>

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Report {
    /**
     * Null parts, such as a missing sender or patient, are omitted from the JSON rather than
     * written as null.
     */
    private Receiver receiver;
    private Sender sender;
    private String fileName;
    /**
     * Kept as text so a value like 2.20 keeps its trailing zero; as a number it would read as 2.2.
     */
    private String version; //<Version>2.20</Version>
    /**
     * reportType, reportNumber and priority are strings too, passed through as sent with no
     * numeric check.
     */
    private String reportType; //<ReportType>3</ReportType>
    private String reportNumber; //<ReportNumber>1</ReportNumber>
    private String priority; //<Priority>1</Priority>
    private Patient patient;
    private Zadatel zadatel;
}
