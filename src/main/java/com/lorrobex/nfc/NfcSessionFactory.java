package com.lorrobex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

public class NfcSessionFactory {

    /**
     * The card's transport (ISO 15693) for a tag; null when the tag does not offer it.
     */
    public static NfcV create(Tag tag, DataDevice device) {
        return NfcV.get(tag);
    }
}
