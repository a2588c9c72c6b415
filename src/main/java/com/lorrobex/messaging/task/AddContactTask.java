/*
 * Adds a contact off the UI thread by writing a seed to the card and recording it in the contact
 * database. onPreExecute shows a progress dialog. doInBackground builds the seed from the two
 * longs passed to execute and tries to store it. onPostExecute hides the dialogs, clears the
 * activity's pending action, and either finishes the activity or shows an error. The
 * SeedWriteResult value carries the outcome from the background step to the UI step.
 */
package com.lorrobex.messaging.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.messaging.activity.AddContactActivity;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.security.seed.KeyGenerator;

public class AddContactTask extends AsyncTask<Long, Void, MessagingCodes.SeedWriteResult>{

    private final int flagNone = 0;
    private final int flagSet = 1;

    private int mode = flagNone;
    private int position;

    private String contactUid;

    private String ownUid;

    private AddContactActivity activity;
    /**
     * Card session taken from the activity at construction and used on the background thread.
     */
    private CardSession evicard;
    /**
     * Application context taken at construction, used to open the database in the background.
     */
    private Context context;

    public AddContactTask(String contactUid, String ownUid, AddContactActivity activity)
    {
        this.contactUid = contactUid;
        this.ownUid = ownUid;
        this.activity = activity;
        evicard = activity.getSession();
        context = activity.getApplicationContext();
    }

    protected MessagingCodes.SeedWriteResult writeSeed(Long... params)
    {
        // Expects at least two values, the most and least significant halves of the seed; with
        // fewer, reading params[1] throws.
        long seed_mostSignificantBits = params[0], seed_leastSignificantBits = params[1];
        byte[] seed = KeyGenerator.generateSeed(seed_mostSignificantBits, seed_leastSignificantBits);

        ContactDatabase database = new ContactDatabase(context);
        MessagingCodes.SeedWriteResult result;

        // An existing contact pair ends the task before any slot is searched or the card is
        // touched.
        if(database.hasContact(ownUid, contactUid)) {
            result = MessagingCodes.SeedWriteResult.EXIST;
        }
        else {
            position = database.findFirstFreePosition(ownUid);
            // -1 from the database means no free slot is left.
            if (position == -1) result = MessagingCodes.SeedWriteResult.FIND_POS;
            else {
                try {
                    // The card is written before the database, so a failed write leaves the
                    // database unchanged and returns WRITE.
                    evicard.writeSeed(position, seed);
                    // Only the most significant half of the seed is stored in the database, along
                    // with the slot position.
                    database.updateContact(ownUid, seed_mostSignificantBits, contactUid, position);
                    result = MessagingCodes.SeedWriteResult.NONE;
                } catch (EvicardException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                    return MessagingCodes.SeedWriteResult.WRITE;
                }
            }
        }
        return result;
    }

    protected void showResult(MessagingCodes.SeedWriteResult result)
    {
        activity.hideDialogs();
        activity.setPendingAction(MessagingCodes.ContactAction.NONE);
        // NONE and any unlisted result finish the activity; each failure keeps it open and shows
        // an error dialog.
        switch (result)
        {
            case NONE:
                activity.finish();
                break;
            case WRITE:
                activity.showErrorDialog("Error while writing seed inside evitag, process abord");
                break;
            case FIND_POS:
                activity.showErrorDialog("Internal error from Evicard");
                break;
            case EXIST:
                activity.showErrorDialog(activity.getResources().getString(R.string.error_contact_exist));
                break;
            default:
                activity.finish();
        }
    }

    @Override
    protected MessagingCodes.SeedWriteResult doInBackground(Long[] params) {
        return writeSeed(params);
    }

    @Override
    protected void onPostExecute(MessagingCodes.SeedWriteResult result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute()
    {
        activity.showProgress(true, null);
        activity.getProgressDialog().setTitle(activity.getResources().getString(R.string.contact_add));
        activity.getProgressDialog().setMessage(activity.getResources().getString(R.string.contact_save_infos));
    }
}
