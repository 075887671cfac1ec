// Stand-in for the companion library's NCC DepositDataRequest: data to store at NCC.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DepositDataRequest {
    private String sapId;
    private String dataType;
    /** Base64 of JSON. */
    private String metadata;
    private StoredDataDetails dataDetails;
}
