// Stand-in: a small working replacement of the outside common library's AES helper (com.czhj), written from its callers.
package com.czhj.sdk.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 128-bit key = the first 16 bytes of SHA-256(key string, UTF-8).
 * A cipher text is the random 16-byte IV followed by the encrypted bytes; the "String" forms carry it
 * in Base64 (standard alphabet, no line breaks). The client encrypts request bodies with Encrypt and
 * reads server strings with DecryptStringServer; the server side uses Decrypt and EncryptStringServer.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] Encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = generateNonce();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    public static byte[] Decrypt(byte[] data, String key) throws GeneralSecurityException {
        if (data == null || data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static String EncryptStringServer(String src, String key) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(Encrypt(src.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String DecryptStringServer(String src, String key) throws GeneralSecurityException {
        if (src == null || src.isEmpty()) {
            throw new GeneralSecurityException("nothing to decrypt");
        }
        return new String(Decrypt(Base64.getDecoder().decode(src), key), StandardCharsets.UTF_8);
    }

    public static byte[] generateNonce() {
        byte[] nonce = new byte[IV_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
