// Stand-in for the companion library's LoginInstitutionRequest: an institution's Life UID and key.
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoginInstitutionRequest {
    private String vxinstitutionuid;
    private String institutionkey;
}
