package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One status change of an outbox message, stored in clickbox.outboxinfo.
 */
@Data
public class OutboxInfo {
	private String reference;
	private OutboxStatus status;
	private LocalDateTime statusDate;
}
