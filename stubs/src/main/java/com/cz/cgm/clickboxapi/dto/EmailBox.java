// Stand-in for the companion library's EmailBox: the mailboxes of an account.
package com.cz.cgm.clickboxapi.dto;

public enum EmailBox {
    INBOX, OUTBOX
}
