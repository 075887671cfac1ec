// Stand-in for the companion library's MetaDataDto: the encrypted metadata of a mail.
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
public class MetaDataDto {
    private List<String> to;
    private String subject;
    private String bodyHTMLEditor;
    private List<Attachment> attachments = new ArrayList<>();

    /** Where an attachment lies (reference = the sender's fileid), its name and its AES key (Base64). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Attachment {
        private String reference;
        private String name;
        private String key;
    }
}
