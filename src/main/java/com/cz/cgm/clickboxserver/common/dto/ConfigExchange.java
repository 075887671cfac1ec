package com.cz.cgm.clickboxserver.common.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The configuration of one institution for import and export: id is its vxinstitutionuid,
 * config the text of its <id>.config, error set when the exchange fails.
 */
@Getter
@Setter
public class ConfigExchange {
    private String id;
    private String config;
    private String error;
}
