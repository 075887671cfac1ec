// Stand-in for the companion library's SendMailRequest: one outgoing mail (JSON keys are the field names).
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class SendMailRequest {
    private String reference;
    private String transaction;
    private String sender;
    private String receiver;
    private String senderfirstname;
    private String senderlastname;
    private String receiverfirstname;
    private String receiverlastname;
    private String sendergender;
    private String receivergender;
    private String subject;
    private String text;
    private List<AttachmentsRequest> attachments;
    private String vxinstitutionuid;
    private String institutionkey;
    private String language;
    private String type;
    private String cgmnumber;
    private Map<String, String> attachtoerepolinks;
}
