/*
 * Maps each row to its reference column alone, for queries that need only references rather than
 * full Inbox objects.
 */
package com.cz.cgm.clickboxserver.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class InboxMapperReferenceOnly implements RowMapper<String> {
    @Override
    public String mapRow(ResultSet rs, int rowNum) throws SQLException {
        return rs.getString("reference");
    }
}
