/*
 * Lists the states an outbox entry can be in and maps each one to a one-letter code.
 */
package com.cz.cgm.clickboxserver.repository.dto;

public enum OutboxStatus {
    NEW,
    IMPORTED,
    SEND,
    DELIVERED,
    READBYAIS,
    ERROR,
    BLOCKED;

    /**
     * Returns the one-letter code for a status, for example DELIVERED gives "D" and READBYAIS
     * gives "A"; a null status throws from the switch.
     */
    public static String getStatusChar(OutboxStatus status) {
        switch (status) {
            case NEW     : return "N";
            case IMPORTED: return "I";
            case SEND    : return "S";
            case DELIVERED: return "D";
            case READBYAIS: return "A";
            case ERROR    : return "E";
            case BLOCKED  : return "B";
            default: return "";
        }

    }
}
