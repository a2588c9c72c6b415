package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.messaging.activity.ContactActivity;
import com.lorrobex.updateSystem.UpdateChecker;

import io.fabric.sdk.android.Fabric;

/**
 * The main activity of the application
 */
public class MainActivity
    extends BaseActivity
{
	/**
	 * <p>
	 * When the activity is starting
	 * </p>
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		
		// Set the context
		setContext(this);
		
		// The messaging button
		ImageButton messagingButton = (ImageButton)findViewById(R.id.BTN_Messaging);
		
		//Set the action linked to the click
		messagingButton.setOnClickListener(messagingClickListener);
		
		//Change the visibility of the button
		messagingButton.setVisibility(View.VISIBLE);
		
		// Check if we have an update
		UpdateChecker checker = new UpdateChecker (this);
		// The update check starts before Fabric.with below, so Crashlytics is initialised only
		// after it.
		checker.checkForUpdate();
		
		// Initialize Crashlytics
		Fabric.with(this, new Crashlytics());
    }
	
    /**
     * <p>This method is called when the activity is on resume</p>
     */
    protected void onResume()
    {
         // While resumed, NFC scans are dispatched to this activity; SINGLE_TOP delivers them to
         // this instance through onNewIntent instead of starting a new MainActivity. Without an
         // NFC adapter the dispatch is skipped.
         super.onResume();
          
         // Create the intent
         Intent l_Intent = new Intent(this, MainActivity.class);
                
         // Redirect the user to this activity
         l_Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
         // Create the pending intent
         PendingIntent l_PendingIntent = PendingIntent.getActivity(this, 0, l_Intent, 0);
                
         // The filter
         IntentFilter[] l_NfcFilters = null;
          
         // Register the adapter for this activity
         if(getNfcAdapter() != null)
        	 getNfcAdapter().enableForegroundDispatch(this, l_PendingIntent, l_NfcFilters, null); 
    }
	
	/**
	 * <p>
	 * Click on the button of the messaging
	 * </p>
	 */
	private View.OnClickListener messagingClickListener = new View.OnClickListener()
	{
		// Each click starts a new ContactActivity on top; this activity is not finished, so back
		// returns here.
		public void onClick(View a_View)
		{
			//Create a new intent
			Intent l_Intent = new Intent(MainActivity.this, ContactActivity.class);
			
			//Launch the new activity
			startActivity(l_Intent);
		}
	};
    
   
}
