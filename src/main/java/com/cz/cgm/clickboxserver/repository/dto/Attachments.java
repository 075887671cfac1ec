package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Row of clickbox.attachments. path is not stored; Lombok names the eRepository accessors
 * getERepositoryFileId and getERepositoryRepo.
 */
@Data
public class Attachments {
	private long id;
	private String reference;
	private String attachmentReference;
	private String name;
	private LocalDateTime date;
	private String path;
	private String eRepositoryFileId;
	private String eRepositoryRepo;
}
