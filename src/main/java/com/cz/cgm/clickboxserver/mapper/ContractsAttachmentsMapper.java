/*
 * Spring JDBC row mapper that builds one ContractsAttachments object from the current result-set
 * row, reading each column by name.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class ContractsAttachmentsMapper implements RowMapper<ContractsAttachments> {
    @Override
    public ContractsAttachments mapRow(ResultSet rs, int rowNum) throws SQLException {
        ContractsAttachments contractsAttachments = new ContractsAttachments();
        contractsAttachments.setSapid(rs.getString("sapid"));
        contractsAttachments.setGuid(rs.getString("guid"));
        contractsAttachments.setIco(rs.getString("ico"));
        // The column names differ from the property names here: erepo_file_id fills fileid and
        // erepo_file_repo fills repository.
        contractsAttachments.setFileid(rs.getString("erepo_file_id"));
        contractsAttachments.setRepository(rs.getString("erepo_file_repo"));
        // The JDBC driver converts the timestamp to LocalDateTime, and a SQL NULL gives null.
        contractsAttachments.setDate(rs.getObject("date", LocalDateTime.class));
        return contractsAttachments;
    }
}
