/*
 * Creates an invitation for a new contact off the UI thread. It builds a seed from a given high
 * half and a random low half, then writes it to a free slot on the card. It records the contact
 * with the invitation text and turns both uids and both seed halves into a timed QR payload. On
 * success the background step itself hands the payload back through the activity's
 * finishWithResult. Failures return as InvitationResult codes, which onPostExecute turns into
 * error dialogs. Only the high half comes from execute.
 */
package com.lorrobex.messaging.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.WriterException;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.messaging.activity.AddContactActivity;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.security.seed.KeyGenerator;
import com.lorrobex.utilities.QrCodeHelper;

import java.security.SecureRandom;

public class InvitationTask extends AsyncTask<Long, Void, MessagingCodes.InvitationResult>{

    private final int flagNone = 0;
    private final int flagSet = 1;
    private final int flagTwo = 2;

    private int counter = flagNone;

    private String contactUid;
    private String ownUid;

    private String invitationText;

    private AddContactActivity activity;
    private CardSession evicard;

    public InvitationTask(String contactUid, String ownUid, String invitationText, AddContactActivity activity)
    {
        this.contactUid = contactUid;
        this.ownUid = ownUid;
        this.invitationText = invitationText;
        this.activity = activity;
        evicard = activity.getSession();
    }

    protected MessagingCodes.InvitationResult generateInvitation(Long... params)
    {
        SecureRandom random = new SecureRandom();
        // The low half comes from SecureRandom and is made non-negative with Math.abs.
        // Long.MIN_VALUE stays negative because its absolute value overflows.
        long seed_mostSignificantBits = params[0], seed_leastSignificantBits = Math.abs(random.nextLong());
        byte[] seed = KeyGenerator.generateSeed(seed_mostSignificantBits, seed_leastSignificantBits);
        ContactDatabase database = new ContactDatabase(activity.getApplicationContext());

        MessagingCodes.InvitationResult result;
        // An existing contact pair ends here, before any slot is used.
        if(database.hasContact(ownUid, contactUid)) {
            result = MessagingCodes.InvitationResult.EXIST;
        }
        else {
            int position = database.findFirstFreePosition(ownUid);
            if (position == -1) result =  MessagingCodes.InvitationResult.FIND_POS;
            else {
                try {
                    // The card write comes first; if it throws, nothing is stored in the database
                    // and WRITE is returned.
                    evicard.writeSeed(position, seed);
                    // Stores the contact with the invitation text at the slot just written. If QR
                    // creation then fails, the seed and this row stay in place and
                    // QRCODE_GENERATION is returned.
                    database.replaceContact(contactUid, ownUid, invitationText, position);
                    String payload = QrCodeHelper.buildTimedPayload(ownUid, contactUid, seed_mostSignificantBits, seed_leastSignificantBits);
                    // A WriterException from this call is reported as QRCODE_GENERATION.
                    QrCodeHelper.createQrCode(payload);
                    // Runs on the background thread, before onPostExecute hides the progress
                    // dialog.
                    activity.finishWithResult(payload, activity.getResources().getString(R.string.messaging_invitation_accepted));
                    result = MessagingCodes.InvitationResult.NONE;
                }
                catch (EvicardException e) {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                    return MessagingCodes.InvitationResult.WRITE;
                }
                catch (WriterException e){
                    Log.e(getClass().getSimpleName(), "Exception", e);
                    return MessagingCodes.InvitationResult.QRCODE_GENERATION;
                }
            }
        }
        return result;
    }

    protected void showInvitationResult(final MessagingCodes.InvitationResult result)
    {
        activity.hideDialogs();
        activity.setPendingAction(MessagingCodes.ContactAction.NONE);
        // NONE needs no dialog because finishWithResult has already run in the background step.
        switch (result)
        {
            case QRCODE_GENERATION:
                activity.showErrorDialog("Error while generating invitation");
                break;
            case FIND_POS:
                activity.showErrorDialog("Internal error from Evicard");
                break;
            case WRITE:
                activity.showErrorDialog("Error while writing seed inside Evitag, process aborted");
                break;
            case EXIST:
                activity.showErrorDialog(activity.getResources().getString(R.string.error_contact_exist));
                break;
            default:
                //do nothing for the others
        }
    }

    @Override
    protected MessagingCodes.InvitationResult doInBackground(Long[] params) {
        return generateInvitation(params);
    }

    @Override
    protected void onPostExecute(MessagingCodes.InvitationResult result) {
        showInvitationResult(result);
    }

    @Override
    protected void onPreExecute()
    {
        activity.showProgress(true, null);
        activity.getProgressDialog().setTitle(activity.getResources().getString(R.string.contact_add));
        activity.getProgressDialog().setMessage(activity.getResources().getString(R.string.contact_save_infos));
    }
}
