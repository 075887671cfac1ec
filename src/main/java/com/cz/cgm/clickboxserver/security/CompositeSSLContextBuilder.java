/*
 * An SSLContextBuilder whose context gets one CompositeX509TrustManager wrapping all the builder's
 * trust managers instead of the separate managers.
 */
package com.cz.cgm.clickboxserver.security;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.ssl.SSLContextBuilder;

public class CompositeSSLContextBuilder extends SSLContextBuilder {

    public CompositeSSLContextBuilder() {
        try{
            // A null trust store adds the platform's default trust managers; failure is printed
            // and the builder is still created.
            loadTrustMaterial((KeyStore) null, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void initSSLContext(SSLContext sslcontext, Collection<KeyManager> keyManagers, Collection<TrustManager> trustManagers, SecureRandom secureRandom) throws KeyManagementException {
        Collection<TrustManager> trManagers = new ArrayList<>();
        // Replaces the list so the context receives a single trust manager.
        trManagers.add(new CompositeX509TrustManager(trustManagers));

        super.initSSLContext(sslcontext, keyManagers, trManagers, secureRandom);
    }
}
