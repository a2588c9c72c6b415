package com.lorrobex.database;

import com.lorrobex.exception.EvicardException;

public class NfcUtils {

    /**
     * The tag id as upper-case hex, the form the databases store it in. A null id throws.
     */
    public static String bytesToHex(byte[] bytes) throws EvicardException {
        if (bytes == null) {
            throw new EvicardException(100, "no tag id");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
