/*
 * Maps one contracts row to a Contracts object by column name, for use with Spring JDBC queries.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Contracts;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ContractsMapper implements RowMapper<Contracts> {
    @Override
    public Contracts mapRow(ResultSet rs, int rowNum) throws SQLException {
        Contracts contracts = new Contracts();
        // getLong and getBoolean return 0 and false for SQL NULL, so a missing id or test value
        // cannot be told apart from those values.
        contracts.setId(rs.getLong("id"));
        contracts.setSapid(rs.getString("sapid"));
        contracts.setGuid(rs.getString("guid"));
        contracts.setDatatype(rs.getString("datatype"));
        // The snapshot column is read as raw bytes, with no decoding.
        contracts.setSnapshot(rs.getBytes("snapshot"));
        contracts.setTest(rs.getBoolean("test"));
        return contracts;
    }
}
