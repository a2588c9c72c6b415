/*
 * The status is fixed at construction, so one instance restores the same value each time; callers
 * pass NONE to disarm the next tap, or WRITE to keep a write waiting.
 */
package com.lorrobex.app.callbacks;

import android.content.DialogInterface;

import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.ContactScreen;

/**
 * Cancel listener that puts the screen back to the given status.
 */
public class StatusCallback implements DialogInterface.OnCancelListener {

    private final ContactScreen screen;
    private final CommonStatus status;

    public StatusCallback(ContactScreen screen, CommonStatus status) {
        this.screen = screen;
        this.status = status;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        screen.setStatus(status);
    }
}
