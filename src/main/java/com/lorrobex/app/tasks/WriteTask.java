/*
 * Runs the card write off the main thread. doInBackground stores the six values as a CARD item in
 * the first free vault slot, then records the label against that slot under the tag's hex id.
 * onPostExecute reports the result and resets the screen.
 */
package com.lorrobex.app.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.model.Items;

/**
 * Writes a credit card into a free slot of the tapped card's vault and stores its label.
 */
public class WriteTask extends AsyncTask<Void, Void, Boolean> {

    private final String[] values;
    private final BaseActivity activity;

    public WriteTask(String label, String identifier, String number, String expMonth, String expYear, String cvv, BaseActivity activity) {
        // The order matches Items.Kind.CARD's fields, and values[0] is the label stored in the
        // registry.
        this.values = new String[] {label, identifier, number, expMonth, expYear, cvv};
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        CardSession session = activity.getNfcSession();
        try {
            int slot = session.writeItem(Items.Kind.CARD, values);
            // Reached only when writeItem returned a slot, so a failed write records no label.
            activity.getTagRegistry().insertLabel(NfcUtils.bytesToHex(session.getTag().getId()), values[0], slot);
            return true;
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean written) {
        // Whatever the result, progress and dialog are dismissed and the status returns to NONE.
        Toast.makeText(activity, written ? R.string.toast_item_written : R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        activity.dismissProgress();
        activity.dismissCreditCardDialog();
        activity.setStatus(CommonStatus.NONE);
    }
}
