package com.lorrobex.nfc;

import android.app.Application;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

/**
 * The application: holds the last tag tapped and the transport to it, for every screen.
 */
public class DataDevice extends Application {

    private Tag tag;
    private NfcV nfcSession;

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    /**
     * The transport to the current tag, made from it when none was set for this tag.
     */
    public NfcV getNfcSession() {
        if (tag != null && (nfcSession == null || nfcSession.getTag() != tag)) {
            nfcSession = NfcSessionFactory.create(tag, this);
        }
        return nfcSession;
    }

    public static void setNfcSession(DataDevice device, NfcV session) {
        device.nfcSession = session;
    }
}
