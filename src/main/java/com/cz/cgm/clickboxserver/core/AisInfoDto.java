package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import javax.sql.DataSource;

import lombok.Data;

/**
 * One AIS database: its URL and type, and the data source holding its clickbox schema.
 */
@Data
public class AisInfoDto {
    private String aisUrl;
    private String aisType;
    private DataSource dataSource;
    private RepositoryBase repositoryBase;
}
