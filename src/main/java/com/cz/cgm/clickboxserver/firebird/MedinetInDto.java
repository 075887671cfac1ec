/*
 * Mutable holder for one incoming message, filled through setters. MedicusConnector.setMedinetIn
 * maps receiver, sender, datacb, date and the two cgmnumber fields onto the MEDINETIN insert
 * columns.
 */
package com.cz.cgm.clickboxserver.firebird;

import java.time.LocalDateTime;

public class MedinetInDto {
    private String sender;
    private String receiver;
    /**
     * Written as bytes of the platform default charset into DATA_CB; must be non-null for
     * setMedinetIn.
     */
    private String datacb;
    /**
     * Not read by setMedinetIn; attachment names come from the attachment paths instead.
     */
    private String filename;
    private String cgmnumberSender;
    private String cgmnumberReceiver;
    /**
     * Converted with Timestamp.valueOf, so a null date makes setMedinetIn throw.
     */
    private LocalDateTime date;

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getDatacb() {
        return datacb;
    }

    public String getFilename() {
        return filename;
    }

    public String getCgmnumberSender() {
        return cgmnumberSender;
    }

    public String getCgmnumberReceiver() {
        return cgmnumberReceiver;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public void setReceiver(final String receiver) {
        this.receiver = receiver;
    }

    public void setDatacb(final String datacb) {
        this.datacb = datacb;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public void setCgmnumberSender(final String cgmnumberSender) {
        this.cgmnumberSender = cgmnumberSender;
    }

    public void setCgmnumberReceiver(final String cgmnumberReceiver) {
        this.cgmnumberReceiver = cgmnumberReceiver;
    }

    public void setDate(final LocalDateTime date) {
        this.date = date;
    }
}
