// Stand-in for the companion library's LoggedUserDto: one institution's mail API session with its keys.
package com.cz.cgm.clickboxapi.dto;

import lombok.Builder;
import lombok.Data;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

@Data
@Builder
public class LoggedUserDto {
    private String institutionUid;
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;
    private ECPrivateKey credentialKey;
    private String workingCredentials;
    private String jwtToken;
    private long jwtTokenExpiry;
    private String jSessionId;
    private long jSessionIdExpiry;
    private String firstName;
    private String lastName;
    private String email;
}
