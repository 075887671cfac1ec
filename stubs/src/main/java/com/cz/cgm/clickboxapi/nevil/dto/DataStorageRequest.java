// Stand-in for the companion library's NCC DataStorageRequest: a tariff change of a Life institution.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DataStorageRequest {
    private DataStorageRequestAction action;
    private String lifeInstitutionUid;
    private String corporateAccountSapId;
    private String timestamp;
    /** The tariff value ("0", "1", "11"); NCC answers it in customerData once deposited. */
    private String tarif;
}
