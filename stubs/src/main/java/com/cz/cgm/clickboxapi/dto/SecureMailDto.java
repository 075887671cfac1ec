// Stands in for the mail API library's message envelope (com.cz.cgm.clickboxapi.dto.SecureMailDto):
// only the members RepositoryBase.updateOutboxMeta reads, until the full stand-in library lands.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class SecureMailDto {
    private String reference;
    private String metaData;
}
