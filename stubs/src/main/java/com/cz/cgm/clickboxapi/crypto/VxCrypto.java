// Stand-in for the companion library's crypto helpers: EC keys (secp256r1), ECIES-style sealing of
// session keys, AES-GCM and ES256 signatures, all on JDK crypto.
package com.cz.cgm.clickboxapi.crypto;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import static com.cz.cgm.clickboxapi.common.util.StubStore.unchecked;

public final class VxCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SIGNATURE = "SHA256withECDSAinP1363Format";

    private VxCrypto() {
    }

    /** Decodes a private key; format is the word of Key.getFormat() ("PKCS#8"). */
    public static ECPrivateKey createECPrivateKey(byte[] encoded, String format) {
        return unchecked(() -> (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded, "EC")));
    }

    /** Decodes a public key; format is the word of Key.getFormat() ("X.509"). */
    public static ECPublicKey createECPublicKey(byte[] encoded, String format) {
        return unchecked(() -> (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
    }

    public static KeyPair generateKeyPair() {
        return unchecked(() -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return generator.generateKeyPair();
        });
    }

    /** AES-GCM: encryption returns iv + ciphertext, decryption takes the same. */
    public static byte[] aes(int mode, byte[] key, byte[] data) {
        return unchecked(() -> {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = mode == Cipher.ENCRYPT_MODE ? randomBytes(12) : Arrays.copyOf(data, 12);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            if (mode != Cipher.ENCRYPT_MODE) return cipher.doFinal(data, 12, data.length - 12);
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        });
    }

    /** Encrypts a secret for the owner of a public key: "Base64(ephemeral X.509 key).Base64(AES-GCM of the secret)". */
    public static String seal(PublicKey receiver, byte[] secret) {
        KeyPair ephemeral = generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(ephemeral.getPublic().getEncoded()) + "." + b64.encodeToString(aes(Cipher.ENCRYPT_MODE, agree(ephemeral.getPrivate(), receiver), secret));
    }

    /** Opens what seal encrypted, with the receiver's private key. */
    public static byte[] open(PrivateKey key, String sealed) {
        String[] parts = sealed.split("\\.");
        Base64.Decoder b64 = Base64.getDecoder();
        return aes(Cipher.DECRYPT_MODE, agree(key, createECPublicKey(b64.decode(parts[0]), "X.509")), b64.decode(parts[1]));
    }

    public static byte[] sign(PrivateKey key, byte[] data) {
        return unchecked(() -> {
            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        });
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] sign) {
        return unchecked(() -> {
            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sign);
        });
    }

    private static byte[] agree(PrivateKey own, PublicKey other) {
        return unchecked(() -> {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own);
            agreement.doPhase(other, true);
            return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        });
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
