package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Row of clickbox.outbox. status is stored as its OutboxStatus.getStatusChar code, so it must be
 * set before addToOutbox.
 */
@Data
public class Outbox {
	private long id;
	private String reference;
	private String transaction;
	private String sender;
	private String receiver;
	private String receiverCgmnumber;
	private boolean dasta;
	private OutboxStatus status;
	private LocalDateTime sendDate;
	private String metakey;
	private String metadata;
}
