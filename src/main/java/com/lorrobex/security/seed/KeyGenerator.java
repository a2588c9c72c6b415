package com.lorrobex.security.seed;

import java.nio.ByteBuffer;

public class KeyGenerator {

    /**
     * The 16-byte seed of a contact: the two longs, most significant first, big-endian.
     */
    public static byte[] generateSeed(long mostSignificantBits, long leastSignificantBits) {
        return ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array();
    }
}
