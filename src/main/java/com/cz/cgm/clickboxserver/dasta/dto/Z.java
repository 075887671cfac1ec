package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Medical report part of ip; only its presence is read (report type DaSta3/4MedicalReport), so any
 * content bound here is skipped without error.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Z {
}
