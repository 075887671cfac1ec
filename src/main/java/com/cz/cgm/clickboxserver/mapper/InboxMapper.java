/*
 * Maps one inbox row to an Inbox object by column name, copying ids, dates, metadata and sender
 * and receiver fields.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Inbox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class InboxMapper implements RowMapper<Inbox> {
    @Override
    public Inbox mapRow(ResultSet rs, int rowNum) throws SQLException {
        Inbox inbox = new Inbox();
        inbox.setId(rs.getLong("id"));
        inbox.setReference(rs.getString("reference"));
        inbox.setTransaction(rs.getString("transaction"));
        // Both date columns are read as LocalDateTime, and read_ais_date is null when the row has
        // never been marked read.
        inbox.setDate(rs.getObject("date", LocalDateTime.class));
        inbox.setReadAisDate(rs.getObject("read_ais_date", LocalDateTime.class));
        inbox.setMetadata(rs.getString("metadata"));
        inbox.setMetakey(rs.getString("metakey"));
        inbox.setSender(rs.getString("sender"));
        inbox.setSenderCgmnumber(rs.getString("sender_cgmnumber"));
        inbox.setReceiver(rs.getString("receiver"));
        // A SQL NULL in dasta is read as false.
        inbox.setDasta(rs.getBoolean("dasta"));
        return inbox;
    }
}
