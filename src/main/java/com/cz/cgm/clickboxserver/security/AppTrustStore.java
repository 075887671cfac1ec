/*
 * Builds an in-memory JKS trust store from whatever certificates a CertificateLoader returns,
 * giving each its own entry.
 */
package com.cz.cgm.clickboxserver.security;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppTrustStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppTrustStore.class);

    private AppTrustStore() {
    }

    public static KeyStore getInstance(CertificateLoader certLoader) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException {
        KeyStore trustStore = KeyStore.getInstance("jks", "SUN");
        // Loading with no stream creates an empty store; a KeyStore must be loaded before entries
        // can be set.
        trustStore.load(null,null);
        certLoader.load().forEach(cert->importCert(trustStore,cert));
        return trustStore;
    }

    private static void importCert(KeyStore trustStore, Certificate cert) {
        try {
            // A random UUID alias keeps every certificate, even duplicates, as a separate entry; a
            // rejected one is printed and skipped.
            trustStore.setCertificateEntry(UUID.randomUUID().toString(), cert);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
