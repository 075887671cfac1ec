/*
 * Combines several X509 trust managers: a chain is trusted as soon as one manager accepts it, and
 * otherwise the last manager's rejection is thrown. The constructor keeps only the
 * X509TrustManager instances of the given collection, in iteration order. Client and server checks
 * share one loop, and the accepted issuers are the union of every manager's list.
 */
package com.cz.cgm.clickboxserver.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any of the given trust managers trusts it.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public CompositeX509TrustManager(Collection<TrustManager> trustManagers) {
        trustManagers.stream().filter(X509TrustManager.class::isInstance)
                .forEach(trustManager -> this.trustManagers.add((X509TrustManager) trustManager));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
        // With no managers this default exception is what gets thrown.
        CertificateException last = new CertificateException("No trust manager trusts the certificate chain");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                if (client) {
                    trustManager.checkClientTrusted(chain, authType);
                } else {
                    trustManager.checkServerTrusted(chain, authType);
                }
                // The first acceptance ends the check, so later managers are not asked.
                return;
            } catch (CertificateException e) {
                // Only CertificateException is caught; any other exception from a manager
                // propagates at once.
                last = e;
            }
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        // Issuers present in several managers appear several times.
        trustManagers.forEach(trustManager -> issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers())));
        return issuers.toArray(new X509Certificate[0]);
    }
}
