/*
 * Carries one received mail of the local inbox to ClickboxService, which decrypts its metadata for
 * listings.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Row of clickbox.inbox. Primitive dasta, so Lombok generates isDasta().
 */
@Data
public class Inbox {
	private long id;
	private String reference;
	private String transaction;
	private String sender;
	private String senderCgmnumber;
	private String receiver;
	private LocalDateTime date;
	private boolean dasta;
	/**
	 * Encrypted; when it or metakey is null, the listing's subject and text stay null.
	 */
	private String metadata;
	private String metakey;
	private LocalDateTime deliveryAisDate;
	private LocalDateTime readAisDate;
}
