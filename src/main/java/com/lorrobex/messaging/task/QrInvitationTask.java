/*
 * Creates a messaging invitation. In the background it stores a pending contact for the own tag
 * under the current time, builds the payload from tag id and time, and renders it as a QR bitmap.
 * On the main thread it clears progress and the contact step, then toasts an error or hands the
 * bitmap and payload to InvitationSender.
 */
package com.lorrobex.messaging.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.google.zxing.WriterException;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.messaging.activity.ContactActivity;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.utilities.InvitationSender;
import com.lorrobex.utilities.QrCodeHelper;

/**
 * Creates an invitation: a pending contact row keyed by the time it was made, and the QR code of
 * "1#own tag id#that time" that the other card holder scans.
 */
public class QrInvitationTask extends AsyncTask<Void, Void, Bitmap> {

    private String tagId;
    private String contactName;
    private ContactActivity activity;
    private String payload;

    public QrInvitationTask(String tagId, String contactName, ContactActivity activity) {
        this.tagId = tagId;
        this.contactName = contactName;
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // This millisecond time string goes both into the contact row and into the QR payload.
        String timestamp = String.valueOf(System.currentTimeMillis());
        ContactDatabase database = new ContactDatabase(activity.getApplicationContext());
        // The fourth argument is the position that findFirstFreePosition returns for this tag.
        database.insertContact(tagId, timestamp, contactName, database.findFirstFreePosition(tagId));
        // Kept in a field because onPostExecute sends it along with the image.
        payload = QrCodeHelper.buildPayload(tagId, timestamp);
        try {
            return QrCodeHelper.createQrCode(payload);
        } catch (WriterException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            // A null bitmap tells onPostExecute that the QR code failed; the contact row was
            // already inserted.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap qrCode) {
        activity.dismissProgress();
        activity.setContactStatus(MessagingCodes.MessagingStep.NONE);
        if (qrCode == null) {
            Toast.makeText(activity, "Error while generating invitation", Toast.LENGTH_SHORT).show();
        } else {
            InvitationSender.send(activity, qrCode, payload, activity.getResources().getString(R.string.messaging_invitation_subject));
        }
    }
}
