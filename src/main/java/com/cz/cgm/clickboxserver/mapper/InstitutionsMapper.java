/*
 * Maps one institutions row to an Institutions object by column name, covering registration,
 * activation and contact fields. Most flags come from getBoolean, so a NULL in them reads as
 * false. The test flag is the exception: it is first read as a string so that NULL can be detected
 * and treated as true.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Institutions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;

public class InstitutionsMapper implements RowMapper<Institutions> {

    @Override

    public Institutions mapRow(ResultSet rs, int rowNum) throws SQLException {

        Institutions institutions = new Institutions();
        institutions.setVxinstitutionuid(rs.getString("vxinstitutionuid"));
        institutions.setInstitutionkey(rs.getString("institutionkey"));
        institutions.setSapid(rs.getString("sapid"));
        // Each boolean flag in this mapper, except test, becomes false on SQL NULL, because that
        // is what getBoolean returns.
        institutions.setLifeRegistered(rs.getBoolean("life_registered"));
        // Each activation or registration date becomes null when the column is NULL, which leaves
        // its paired flag as the only status signal.
        institutions.setLifeRegistrationDate(rs.getObject("life_registration_date", LocalDateTime.class));
        institutions.setLifeActivated(rs.getBoolean("life_activated"));
        institutions.setLifeActivationDate(rs.getObject("life_activation_date", LocalDateTime.class));
        institutions.setSuperpinCreated(rs.getBoolean("superpin_created"));
        institutions.setClickboxActivated(rs.getBoolean("clickbox_activated"));
        institutions.setClickboxActivationDate(rs.getObject("clickbox_activation_date", LocalDateTime.class));
        institutions.setClickboxActivationLink(rs.getBoolean("clickbox_activation_link"));
        institutions.setClickboxActivationLinkDate(rs.getObject("clickbox_activation_link_date", LocalDateTime.class));
        institutions.setActive(rs.getBoolean("active"));
        institutions.setRegistrationMetadata(rs.getString("registration_metadata"));
        institutions.setRegistrationProtocol(rs.getString("registration_protocol"));
        institutions.setLanguage(rs.getString("language"));
        institutions.setEmail(rs.getString("email"));
        institutions.setCgmnumber(rs.getString("cgmnumber"));
        // a missing test flag counts as a test institution
        if (Objects.isNull(rs.getString("test")))
            institutions.setTest(true);
        else
            institutions.setTest(rs.getBoolean("test"));
        // The test flag is now true when the column is NULL or true. Only a stored false marks the
        // institution as not a test one.
        return institutions;
    }
}
