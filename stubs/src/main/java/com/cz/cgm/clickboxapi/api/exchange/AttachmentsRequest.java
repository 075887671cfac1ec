// Stand-in for the companion library's AttachmentsRequest: one attachment of a SendMailRequest.
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

@Data
public class AttachmentsRequest {
    private String fileid;
    private String filepath;
    private String filename;
    private String repository;
    private boolean temporary;
}
