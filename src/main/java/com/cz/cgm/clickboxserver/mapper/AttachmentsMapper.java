package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Attachments;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads only the columns that both attachment queries select (id, name and the eRepository
 * location), so it serves the narrow eRepository query as well as SELECT *.
 */
public class AttachmentsMapper implements RowMapper<Attachments> {
    @Override
    public Attachments mapRow(ResultSet rs, int rowNum) throws SQLException {
        Attachments attachments = new Attachments();
        attachments.setId(rs.getLong("id"));
        attachments.setName(rs.getString("attachment_name"));
        attachments.setERepositoryFileId(rs.getString("attachment_erepo_file_id"));
        attachments.setERepositoryRepo(rs.getString("attachment_erepo_file_repo"));
        return attachments;
    }
}
