// Stand-in for the companion library's SecureMailDto: the envelope of a mail in a mailbox listing.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class SecureMailDto {
    private String reference;
    private String transaction;
    private String senderMail;
    /** Base64 of the AES-GCM encrypted MetaDataDto JSON. */
    private String metaData;
    /** Zoned ISO date-time (UTC). */
    private String sendOn;
    private String serviceType;
}
