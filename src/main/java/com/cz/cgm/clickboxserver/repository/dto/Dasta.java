/*
 * Mutable bean whose accessors, equals, hashCode and toString are generated by Lombok's @Data.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.util.Date;

import lombok.Data;

@Data
public class Dasta {
	/**
	 * Primitive long, so an unset id reads as 0 rather than null.
	 */
	private long id;
	private String attachmentReference;
	private String version;
	private String sender;
	private String receiver;
	private String priority;
	private String reportType;
	private String reportNumber;
	private String fileName;
	private String patientPrefix;
	private String patientLastName;
	private String patientFirstName;
	private String patientSuffix;
	/**
	 * A java.util.Date holds an instant, unlike the time-zone-free LocalDateTime fields in the
	 * other beans.
	 */
	private Date patientDateOfBirth;
	private String patientSex;
	private String patientSsn;
}
