/*
 * Waiting screen shown when the app starts without a tag. It fades in its layout and holds NFC
 * foreground dispatch while resumed. When a tag arrives in onNewIntent, it stores the tag on the
 * application object, opens an NFC session for it and hands it to LauncherActivity, which routes
 * it through the tag database.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.utilities.ActivityRegistry;

public class SimpleStartActivity extends Activity
{
    DataDevice device;

    NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		// Register this activity in ActivityRegistry
		ActivityRegistry.getInstance().register(this);
		
		// Set the view
		setContentView(R.layout.activity_simplestart);
		
		// Find the root layout
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_launcher);
        
		// Create the new animation
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        
		// Keep the final state
		animation.setFillAfter(true);
		
		// Set the duration
        animation.setDuration(800);

        // Fades the root layout from transparent to opaque over 800 ms; without setFillAfter it
        // would snap back when the animation ends.
        layout.startAnimation(animation);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        final Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagFromIntent == null)
        {
            Crashlytics.log("Tag from intent was null on " + getClass().getName());
        }
        else
        {
            device = (DataDevice) getApplication();
            device.setTag(tagFromIntent);

            // The session is built from the tag just stored on the application, so it has to
            // follow setTag.
            DataDevice.setNfcSession(device,NfcSessionFactory.create(device.getTag(),device));

            final Intent i = new Intent(SimpleStartActivity.this, LauncherActivity.class);

            final Bundle b = new Bundle();
            // The "tag" extra makes LauncherActivity read the tag from here instead of from the
            // NFC dispatch extra.
            b.putParcelable("tag", tagFromIntent);
            i.putExtras(b);

            startActivity(i);
			
            // finish removes this screen so the back button does not return to it.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(nfcAdapter!=null)nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Intent i = new Intent(this, SimpleStartActivity.class);
        // SINGLE_TOP delivers dispatched tags to this instance through onNewIntent; null filters
        // accept any tag.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

        final IntentFilter[] filters = null;

        if(nfcAdapter!=null)nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
    }
}
