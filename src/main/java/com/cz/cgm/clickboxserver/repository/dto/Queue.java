package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

/**
 * Row of clickbox.queue: type "M" (message), "G" (participant directory refresh, no request) or
 * "T" (tariff); request holds the JSON bytes of the job.
 */
@Data
public class Queue {
	private long id;
	private byte[] request;
	private String type;
}
