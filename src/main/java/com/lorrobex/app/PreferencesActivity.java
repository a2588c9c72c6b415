package com.lorrobex.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.utilities.CustomPreferencesManager;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.security.SecurityManager;

/**
 * Default applications preferences activity 
 */
public class PreferencesActivity
    extends PreferencesBaseActivity
{
	/**
	 * <p>Clear contact with user authentication if needed</p>
	 * 
	 * @throws EvicardException
	 */
    private void clearContactWithAuth() 
    	throws EvicardException
	{
    	// Check if authentication needed
    	if(!isAuthenticationNeeded()) getPreferencesFragment().clearTagContacts();
    	else
    	{
    		// Set the preference to be able to manage after authentication
        	getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.AUTH);
        	
        	// (Request PIN or password)
        	getSecurityManager().authenticate(this, new SecurityManager.AuthCallback() 
        	{
    			// Runs only after successful authentication; a cancel goes through
    			// getAuthCancelListener and never reaches clearTagContacts.
    			@Override
    			public void onAuthenticated() 
    			{
    				// Apply the action once authenticated
    				getPreferencesFragment().clearTagContacts();
    			}
    		}, null, getAuthCancelListener());
    	}
	}
    
	/**
	 * <p>Set save history with user authentication if needed</p>
	 * 
	 * @throws EvicardException
	 */
    private void setSaveHistoryWithAuth() 
    	throws EvicardException
	{
    	// Check if authentication needed
    	if (!isAuthenticationNeeded()) getPreferencesFragment().enableSaveHistory();
    	else
    	{
    		// Keep the current value
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            // Read before the dialog opens so a cancel can restore the checkbox from it; the final
            // copy is the value the cancel listener sees.
            final Boolean saveHistory = sharedPref.getBoolean("messagingPref_saveHistory", false);
            
    		// Set the preference to be able to manage after authentication
        	getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.AUTH);
    		
        	// (Request PIN or password)
        	getSecurityManager().authenticate(this, new SecurityManager.AuthCallback() 
        	{
    			@Override
    			public void onAuthenticated() 
    			{
    				// Apply the action once authenticated
    				getPreferencesFragment().enableSaveHistory();
    			}
    		}, null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface p_DialogInterface) 
				{
					// Undo the check if we cancel the PIN authentication
					CheckBoxPreference l_Preference = (CheckBoxPreference)getPreferencesFragment().findPreference("messagingPref_saveHistory");
					// The box is set to the opposite of the value read before the dialog, e.g.
					// true read there leaves it unchecked after a cancel.
					l_Preference.setChecked(!saveHistory);
					
					// Remove any pending action
	    		    getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.NONE);
	    		     
	    		    // Hide PIN dialog
	    		    getSecurityManager().dismissAuthenticationDialog();		
				}
			});
    	}
	}
    
	/**
	 * <p>Remove save history with user authentication if needed</p>
	 * 
	 * @throws EvicardException
	 */
    private void removeSaveHistoryWithAuth() 
    	throws EvicardException
	{
    	// Check if authentication needed
    	if (!isAuthenticationNeeded()) getPreferencesFragment().disableSaveHistory();
    	else
    	{
    		// Keep the current value
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            // Same capture as in setSaveHistoryWithAuth, so cancelling either action restores the
            // box the same way.
            final Boolean saveHistory = sharedPref.getBoolean("messagingPref_saveHistory", false);
            
    		// Set the preference to be able to manage after authentication
        	getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.AUTH);
    		
        	// (Request PIN or password)
        	getSecurityManager().authenticate(this, new SecurityManager.AuthCallback() 
        	{
    			@Override
    			public void onAuthenticated() 
    			{
    				// Apply the action once authenticated
    				getPreferencesFragment().disableSaveHistory();
    			}
    		}, null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface p_DialogInterface) 
				{
					// Undo the check if we cancel the PIN authentication
					CheckBoxPreference l_Preference = (CheckBoxPreference)getPreferencesFragment().findPreference("messagingPref_saveHistory");
					l_Preference.setChecked(!saveHistory);
					
					// Remove any pending action
	    		    getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.NONE);
	    		     
	    		    // Hide PIN dialog
	    		    getSecurityManager().dismissAuthenticationDialog();		
				}
			});
    	}
	}
    
	/**
	 * <p>This method is used to apply the pending action (authentication needed)</p>
	 */
    @Override
    public void applyPendingAction()
    {
		super.applyPendingAction();

    	// finishPendingAction in the finally block runs in every case, including when a branch
    	// returns right after only requesting authentication.
    	try
		{
			// Apply the action
			switch(getPreferencesFragment().getPendingAction())
			{
				// Each branch checks again whether authentication is needed, so the same action is
				// either applied at once or waits for the PIN or password.
				case CLEAR_CONTACT:
					this.clearContactWithAuth();
					break;
				case SETSAVEHISTORY:
					this.setSaveHistoryWithAuth();
					break;
				case REMOVESAVEHISTORY:
					this.removeSaveHistoryWithAuth();
					break;
				// AUTH, set while an authentication dialog is pending, and NONE both land here and
				// do nothing.
				default: 
					// Do nothing 
					break;
			}
		}
		catch (EvicardException exception)
		{
			//Print
			Log.e(this.getClass().getSimpleName(),"Exception",exception);    	
			// The pending action is reset to NONE so a failed request leaves nothing to apply
			// later.
			Toast.makeText(getAppContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
			
			//Remove any pending action
			getPreferencesFragment().setPendingAction(CustomPreferencesManager.PreferenceAction.NONE);
		}
		finally
		{
			//Clean the pending action
			finishPendingAction();
		}
    }
}
