// Stand-in for the companion library's InstitutionService: registration, Life login and logout of institutions.
package com.cz.cgm.clickboxapi.institution;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.StubStore;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;

import java.security.KeyPair;
import java.util.Base64;
import java.util.UUID;

public class InstitutionService {

    private final ShellService shellService;

    public InstitutionService(ShellService shellService) {
        this.shellService = shellService;
    }

    /** Logs the institution in to Life and keeps its shell in the map; a wrong key throws ClickboxException. */
    public void loginInstitution(String vxinstitutionuid, String institutionkey, String lifeServer) {
        Shell shell = shellService.newShell(vxinstitutionuid);
        shell.login(institutionkey, lifeServer);
        shellService.getShells().put(vxinstitutionuid, shell);
    }

    /** Disposes and removes the shells of this service's environment. */
    public void logoutAllInstitutions() {
        shellService.getShells().values().removeIf(shell -> {
            if (shell.isTest() != shellService.isTest()) return false;
            shell.dispose();
            return true;
        });
    }

    /**
     * Registers a new institution with its e-mail address: a new UID and key, an encryption and a
     * signing EC key pair. A blank or already registered address throws ClickboxException.
     */
    public LoginInstitutionRequest registerInstitution(String email, String lifeServer) {
        if (email == null || email.isBlank()) throw new ClickboxException("E-mail address missing");
        if (StubStore.list(StubStore.Institution.class, "institutions").stream().anyMatch(i -> email.equalsIgnoreCase(i.getEmail()))) {
            throw new ClickboxException("E-mail address %s is already registered", email);
        }
        Base64.Encoder b64 = Base64.getEncoder();
        KeyPair keys = VxCrypto.generateKeyPair();
        KeyPair credential = VxCrypto.generateKeyPair();
        StubStore.Institution institution = new StubStore.Institution();
        institution.setUid(UUID.randomUUID().toString());
        institution.setKey(UUID.randomUUID().toString().replace("-", ""));
        institution.setEmail(email);
        institution.setLifeServer(lifeServer);
        institution.setPublicKey(b64.encodeToString(keys.getPublic().getEncoded()));
        institution.setPrivateKey(b64.encodeToString(keys.getPrivate().getEncoded()));
        institution.setCredentialPublicKey(b64.encodeToString(credential.getPublic().getEncoded()));
        institution.setCredentialKey(b64.encodeToString(credential.getPrivate().getEncoded()));
        StubStore.save(institution);
        LoginInstitutionRequest request = new LoginInstitutionRequest();
        request.setVxinstitutionuid(institution.getUid());
        request.setInstitutionkey(institution.getKey());
        return request;
    }
}
