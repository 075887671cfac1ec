/*
 * Maps one queue row to a Queue for Spring's RowMapper, reading the id, request and type columns
 * by name.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Queue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class QueueMapper implements RowMapper<Queue> {
    @Override
    public Queue mapRow(ResultSet rs, int rowNum) throws SQLException {
        Queue queue = new Queue();
        queue.setId(rs.getLong("id"));
        // Read as raw bytes; no decoding happens here.
        queue.setRequest(rs.getBytes("request"));
        queue.setType(rs.getString("type"));
        return queue;
    }
}
