/*
 * Mutable bean with Lombok-generated accessors; date is a LocalDateTime, so it carries no time
 * zone.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ContractsAttachments {
	private String sapid;
	private String guid;
	private String ico;
	private String fileid;
	private String repository;
	private LocalDateTime date;
}
