// Stand-in for the Life SDK's client session; the Life server behind it is the folder store (StubStore).
package com.cgm.life.client;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.common.util.StubStore;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import lombok.Getter;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

public class Shell {

    private static final long JWT_SECONDS = 3600;

    private final String institutionUid;
    @Getter
    private final boolean test;
    /** The institution's account, set by a successful login. */
    @Getter
    private StubStore.Institution institution;
    private String lifeServer;
    private String jwtToken;

    public Shell(String institutionUid, boolean test) {
        this.institutionUid = institutionUid;
        this.test = test;
    }

    public CatalogService getCatalogService() {
        return new CatalogService();
    }

    public void dispose() {
        institution = null;
        jwtToken = null;
    }

    public boolean isLoggedIn() {
        return institution != null;
    }

    /** Logs the institution in with its key; an unknown UID or a wrong key throws. */
    public void login(String key, String lifeServer) {
        StubStore.Institution found = StubStore.institution(institutionUid);
        if (found == null || !found.getKey().equals(key)) {
            throw new ClickboxException("Life login of institution %s refused", institutionUid);
        }
        this.institution = found;
        this.lifeServer = lifeServer;
        this.jwtToken = null;
    }

    /** The session's JWT (ES256, signed with the credential key); a new one when asked or when less than a minute is left. */
    public String getJwtToken(boolean renew) {
        if (!isLoggedIn()) throw new ClickboxException("Institution %s is not logged in to Life", institutionUid);
        if (renew || jwtToken == null || Converters.getJwtExpiryEpochMilis(jwtToken) < System.currentTimeMillis() + 60_000) {
            long now = Instant.now().getEpochSecond();
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            Map<String, Object> claims = Map.of("sub", institutionUid, "iss", String.valueOf(lifeServer), "iat", now, "exp", now + JWT_SECONDS);
            String signed = b64.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(StubStore.unchecked(() -> StubStore.JSON.writeValueAsBytes(claims)));
            byte[] signature = VxCrypto.sign(VxCrypto.createECPrivateKey(Base64.getDecoder().decode(institution.getCredentialKey()), "PKCS#8"),
                    signed.getBytes(StandardCharsets.UTF_8));
            jwtToken = signed + "." + b64.encodeToString(signature);
        }
        return jwtToken;
    }

    /** The Life catalog service of a shell. */
    public static class CatalogService {
        /** A round trip to the Life server (the store); throws when it cannot be reached. */
        public String getVersion() {
            StubStore.ping();
            return "life-stand-in";
        }
    }
}
