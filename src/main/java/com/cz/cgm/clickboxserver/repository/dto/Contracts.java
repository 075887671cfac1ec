/*
 * Mutable bean whose accessors, equals, hashCode and toString are generated by Lombok's @Data.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Contracts {
	private long id;
	private String sapid;
	private String guid;
	private String datatype;
	/**
	 * Lombok compares and hashes this array by content.
	 */
	private byte[] snapshot;
	private LocalDateTime ordered;
	private LocalDateTime delivered;
	private boolean test;
}
