/*
 * Routes a scanned NFC tag to the right screen. onCreate takes the tag from a "tag" extra or from
 * the NFC dispatch extra and stores it on the application object. It then checks the tag against
 * the tag database, opening the new-tag screen for an empty database or an unknown ID, and
 * MainActivity for a known tag whose status is not 1. Without a tag it opens SimpleStartActivity
 * instead. Between onResume and onPause it holds NFC foreground dispatch, so tags read meanwhile
 * arrive in onNewIntent.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.nfc.DataDevice;

public class LauncherActivity extends android.support.v7.app.AppCompatActivity
{
    /**
     * Stays null unless onCreate received a tag; onCreate uses this to choose between the database
     * checks and the simple start screen.
     */
    DataDevice device = null;
	DataDevice pendingDevice;
    Tag tag;
    NfcAdapter nfcAdapter;
	EvitagChecker tagDatabase;

	/**
	 * Passes the raw ID bytes as "uid" rather than the Tag, and finish() keeps the launcher out of
	 * the back stack.
	 */
	private void openNewTagScreen()
    {
        Intent intent = new Intent(this, startActivity_newTag.class);
        intent.putExtra("uid",tag.getId());
        startActivity(intent);
		finish();
    }

    private void openMainScreen()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tag", tag);
        startActivity(intent);
		finish();
    }

    private void openSimpleStartScreen() {
        Intent intent = new Intent(this, SimpleStartActivity.class);
        intent.putExtra("tag", tag);
        startActivity(intent);
		finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		
        Intent intent = getIntent();
        if(intent.hasExtra("tag"))
        {
            // The "tag" extra is how SimpleStartActivity forwards a tag it has read.
            tag = intent.getExtras().getParcelable("tag");
        }
        else
        {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }

        if (tag!=null)
        {
            device  = (DataDevice)getApplication();
            device.setTag(tag);
        }

		tagDatabase = new EvitagChecker(getApplicationContext());

		try
        {
            if (device!=null)
            {
                if (tagDatabase.getTagCount() == 0 )
                {
                    // no card in database
                    openNewTagScreen();
                }
                else
                {
                    // IDs are looked up as hex strings. A known tag with status 1 opens no screen,
                    // so this activity stays shown.
                    if (tagDatabase.containsTag(NfcUtils.bytesToHex(tag.getId())))
                    {
                        // card exists in db
                        if (tagDatabase.findTag(NfcUtils.bytesToHex(tag.getId())).getStatus() != 1 )
                        {
                            openMainScreen();
                        }
                    }
                    else
                    {
                        // card does not exist
                        openNewTagScreen();
                    }

                }
            }
            else
            {
                openSimpleStartScreen();
            }
        }
        catch (Exception e)
        {
            // A failure in the database checks is logged and reported, and no screen is opened.
            Log.e(getClass().getSimpleName(),"Exception",e);

			Crashlytics.logException(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only the stored tag is updated; the routing in onCreate is not run again for it.
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagFromIntent==null)
        {
            Crashlytics.log("Tag from intent was null on "+getClass().getName());
        }
        else
        {
			pendingDevice  = (DataDevice)getApplication();
			pendingDevice.setTag(tagFromIntent);
            
            tag = tagFromIntent;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Foreground dispatch may be held only while resumed, so it is released here and taken
        // again in onResume.
        if(nfcAdapter!=null)nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent i = new Intent(this, LauncherActivity.class);
        // With SINGLE_TOP a dispatched tag reaches this running instance through onNewIntent, and
        // null filters let any tag be dispatched here.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        IntentFilter[] filters = null;

        if(nfcAdapter!=null)nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
    }
}
