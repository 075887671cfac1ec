// Stand-in for the companion library's MailUserMappingDto: read state of one mail.
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MailUserMappingDto {
    private String reference;
    /** Zoned ISO date-time of the receiver's first download, null while unread. */
    private String readDate;
}
