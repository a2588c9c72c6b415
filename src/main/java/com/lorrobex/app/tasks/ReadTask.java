package com.lorrobex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the vault item stored under a label on the tapped card and shows it. A label the card
 * does not hold gives an empty item, which the screen reports as an error.
 */
public class ReadTask extends AsyncTask<Void, Void, Map<String, String>> {

    private final String label;
    private final boolean keepStatus;
    private final BaseActivity activity;

    /**
     * @param keepStatus false when the read follows the PIN prompt: the screen goes back to READ
     */
    public ReadTask(String label, boolean keepStatus, BaseActivity activity) {
        this.label = label;
        this.keepStatus = keepStatus;
        this.activity = activity;
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        CardSession session = activity.getNfcSession();
        try {
            int slot = activity.getTagRegistry().getPosition(NfcUtils.bytesToHex(session.getTag().getId()), label);
            if (slot != -1) {
                return session.readItem(slot);
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return new HashMap<>();
    }

    @Override
    protected void onPostExecute(Map<String, String> item) {
        activity.showDialogForItem(item);
        if (!keepStatus) {
            activity.setStatus(CommonStatus.READ);
        }
    }
}
