/*
 * Cipher settings that AesCipher reads: the JCA transformation name, then the key length and IV
 * length, both in bytes.
 */
package com.lorrobex.security.crypto;

public enum CipherAlgorithm {
    AES256("AES/GCM/NoPadding", 32, 12);

    final String transformation;
    final int keyLength;
    final int ivLength;

    CipherAlgorithm(String transformation, int keyLength, int ivLength) {
        this.transformation = transformation;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
    }
}
