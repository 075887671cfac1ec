/*
 * Maps one participants row to a Participants object by column name, including the zarizeni and
 * pracoviste strings.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Participants;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ParticipantsMapper implements RowMapper<Participants> {
    @Override
    public Participants mapRow(ResultSet rs, int rowNum) throws SQLException {
        Participants participants = new Participants();
        participants.setId(rs.getLong("id"));
        participants.setCgmnumber(rs.getString("cgmnumber"));
        participants.setEmail(rs.getString("email"));
        participants.setZarizeni(rs.getString("zarizeni"));
        participants.setPracoviste(rs.getString("pracoviste"));
        // A NULL test column reads as false here. The institutions mapper treats NULL as true, so
        // the two types disagree on rows with no test value.
        participants.setTest(rs.getBoolean("test"));
        return participants;
    }
}
