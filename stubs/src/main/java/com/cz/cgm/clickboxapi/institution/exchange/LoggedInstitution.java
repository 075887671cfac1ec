// Stand-in for the companion library's LoggedInstitution: Life login result (keys as Base64 of getEncoded()).
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoggedInstitution {
    private String institutionUid;
    private String jwtToken;
    private String publicKey;
    private String credentialKey;
    private String privateKey;
}
