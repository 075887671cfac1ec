/*
 * Maps one outbox row to an Outbox object by column name, mirroring the inbox mapper but with a
 * send date and the receiver's cgmnumber.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Outbox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class OutboxMapper implements RowMapper<Outbox> {

    @Override

    public Outbox mapRow(ResultSet rs, int rowNum) throws SQLException {
        Outbox outbox = new Outbox();
        outbox.setId(rs.getLong("id"));
        outbox.setReference(rs.getString("reference"));
        outbox.setTransaction(rs.getString("transaction"));
        // send_date becomes null when the column is NULL.
        outbox.setSendDate(rs.getObject("send_date", LocalDateTime.class));
        outbox.setMetadata(rs.getString("metadata"));
        outbox.setMetakey(rs.getString("metakey"));
        outbox.setSender(rs.getString("sender"));
        outbox.setReceiver(rs.getString("receiver"));
        // The inbox mapper reads sender_cgmnumber, while this one reads receiver_cgmnumber for the
        // outgoing side.
        outbox.setReceiverCgmnumber(rs.getString("receiver_cgmnumber"));
        // A SQL NULL in dasta reads as false.
        outbox.setDasta(rs.getBoolean("dasta"));
        return outbox;
    }
}
