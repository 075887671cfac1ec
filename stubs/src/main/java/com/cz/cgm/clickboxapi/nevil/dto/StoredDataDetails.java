// Stand-in for the companion library's NCC StoredDataDetails: description of a stored file.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class StoredDataDetails {
    private String checksum;
    private String contentType;
    private String name;
    private String description;
}
