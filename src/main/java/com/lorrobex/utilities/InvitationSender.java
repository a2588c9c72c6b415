/*
 * Shares an invitation in two steps. The QR bitmap is first written as a PNG into the app's
 * external cache. A send intent then carries the text, the subject and a file URI to that PNG to
 * the system chooser. If writing the image fails, the user gets a toast and nothing is shared.
 */
package com.lorrobex.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InvitationSender {

    /**
     * Opens the share chooser with the invitation text, a subject and the QR code as a PNG.
     */
    public static void send(Activity activity, Bitmap qrCode, String text, String subject) {
        // The file name is fixed, so each call overwrites the previous invitation image.
        File image = new File(activity.getExternalCacheDir(), "invitation.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            qrCode.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("InvitationSender", "Exception", e);
            Toast.makeText(activity, "Error while generating invitation", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));
    }
}
