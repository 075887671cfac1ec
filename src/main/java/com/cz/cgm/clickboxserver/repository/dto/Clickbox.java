/*
 * Data carrier created through a Lombok builder; Jackson leaves out null fields when serializing,
 * so unset values never appear in JSON.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Clickbox {
	private String vxinstitutionuid;
	private String cgmnumber;
	private String email;
	private String zarizeni;
	private String pracoviste;
	private String tarif;
}
