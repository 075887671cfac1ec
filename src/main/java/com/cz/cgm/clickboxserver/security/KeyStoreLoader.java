/*
 * Static helpers that open JKS key stores from a stream, a file path or a Path, with or without a
 * passphrase.
 */
package com.cz.cgm.clickboxserver.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class KeyStoreLoader {

    private KeyStoreLoader() {}

    public static KeyStore fromStream(InputStream stream) throws IOException, GeneralSecurityException {
        // With a null passphrase the JKS store loads without checking its integrity.
        return fromStream(stream, null);
    }

    public static KeyStore fromStream(InputStream stream, char[] passphrase) throws IOException, GeneralSecurityException {
        // SUN is named explicitly; without it this throws NoSuchProviderException.
        KeyStore keyStore = KeyStore.getInstance("jks", "SUN");
        keyStore.load(stream, passphrase);
        return keyStore;
    }

    public static KeyStore fromFile(String path) throws IOException, GeneralSecurityException  {
        // try-with-resources closes the file once the store has been read, even when loading
        // throws.
        try(FileInputStream stream = new FileInputStream(path)){
            return fromStream(stream);
        }
    }

    public static KeyStore fromFile(String path, char[] passphrase) throws IOException, GeneralSecurityException  {
        try(FileInputStream stream = new FileInputStream(path)){
            return fromStream(stream,passphrase);
        }
    }

    public static KeyStore readStore(Path keystorePath) throws Exception {

        String keystorePass = "<KEYSTORE_PASSWORD>";
        try (InputStream keyStoreStream = Files.newInputStream(keystorePath)) {
            // Unlike fromStream, the default provider is used and the passphrase is fixed within
            // the method.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(keyStoreStream, keystorePass.toCharArray());
            return keyStore;
        }

    }


}
