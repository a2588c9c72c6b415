package com.lorrobex.security.crypto;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated AES encryption of text with a key made from a passphrase. The output is the
 * random IV followed by the cipher text, so a wrong key never decrypts.
 */
public class AesCipher {

    /**
     * Returned by decrypt when the data can't be decrypted with this key.
     */
    private static final String DECRYPT_ERROR = "dlk1d34ebhd5dgh";

    private final CipherAlgorithm algorithm;
    private final SecretKeySpec key;

    /**
     * @param hashKey true: the key is the SHA-256 of the passphrase; false: the passphrase bytes,
     *                cut or zero-padded to the key length
     */
    public AesCipher(CipherAlgorithm algorithm, String passphrase, boolean hashKey) {
        this.algorithm = algorithm;
        byte[] bytes = passphrase.getBytes(StandardCharsets.UTF_8);
        try {
            bytes = hashKey ? MessageDigest.getInstance("SHA-256").digest(bytes) : Arrays.copyOf(bytes, algorithm.keyLength);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.key = new SecretKeySpec(bytes, "AES");
    }

    public byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[algorithm.ivLength];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(algorithm.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm.transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, algorithm.ivLength));
            return new String(cipher.doFinal(data, algorithm.ivLength, data.length - algorithm.ivLength), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return DECRYPT_ERROR;
        }
    }
}
