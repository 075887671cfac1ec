// Stand-in for the companion library's SecureMailModel: one account's view of one mail.
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecureMailModel {
    private SecureMailDto secureMail;
    private SessionKey sessionKey;

    /** The mail's session key sealed for the account that asked (VxCrypto.seal). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionKey {
        private String cryptedSessionKey;
    }
}
