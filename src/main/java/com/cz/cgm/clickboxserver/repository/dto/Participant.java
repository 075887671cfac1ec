/*
 * Pairs a medical-net contact with a Clickbox record in one builder-made object, and JSON output
 * omits whichever part is null.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Participant {
    private MedicalNet MedicalNet;
    private Clickbox Clickbox;
}
