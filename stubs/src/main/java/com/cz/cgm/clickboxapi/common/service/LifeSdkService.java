// Stand-in for the companion library's LifeSdkService: JWT and keys of a logged-in Life shell.
package com.cz.cgm.clickboxapi.common.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.common.util.StubStore;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

public class LifeSdkService {

    private final ShellService shellService;

    public LifeSdkService(ShellService shellService) {
        this.shellService = shellService;
    }

    public String getJwtToken(String uid) {
        return shellService.loggedShell(uid).getJwtToken(false);
    }

    /** X.509 encoded. */
    public PublicKey getPublicKey(String uid) {
        return VxCrypto.createECPublicKey(Base64.getDecoder().decode(account(uid).getPublicKey()), "X.509");
    }

    /** PKCS#8 encoded signing key. */
    public PrivateKey getCredentialKey(String uid) {
        return VxCrypto.createECPrivateKey(Base64.getDecoder().decode(account(uid).getCredentialKey()), "PKCS#8");
    }

    /** PKCS#8 encoded decryption key. */
    public PrivateKey getPrivateKey(String uid) {
        return VxCrypto.createECPrivateKey(Base64.getDecoder().decode(account(uid).getPrivateKey()), "PKCS#8");
    }

    /** UID, a fresh JWT and the keys (Base64 of getEncoded()); null when the institution has no logged-in shell. */
    public LoggedInstitution getLoggedInstitution(String uid) {
        if (!shellService.isShellAvailableAndLoggedIn(uid)) return null;
        Shell shell = shellService.loggedShell(uid);
        LoggedInstitution loggedInstitution = new LoggedInstitution();
        loggedInstitution.setInstitutionUid(uid);
        loggedInstitution.setJwtToken(shell.getJwtToken(true));
        loggedInstitution.setPublicKey(shell.getInstitution().getPublicKey());
        loggedInstitution.setCredentialKey(shell.getInstitution().getCredentialKey());
        loggedInstitution.setPrivateKey(shell.getInstitution().getPrivateKey());
        return loggedInstitution;
    }

    private StubStore.Institution account(String uid) {
        return shellService.loggedShell(uid).getInstitution();
    }
}
