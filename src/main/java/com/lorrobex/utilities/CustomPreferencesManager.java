/*
 * Settings screen for a card-backed app: it hides internal keys, validates two timer fields, edits
 * the messaging server address, and turns clicks on card options into pending actions. A card
 * change follows one pattern: a click records a PreferenceAction and opens the dialog helper's
 * dialog, the public methods below do the card work and reset the action to NONE, and cancelling
 * the dialog resets it as well. Local values live in the default SharedPreferences, which onCreate
 * sets before they are read.
 */
package com.lorrobex.utilities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrobex.app.PreferencesBase;
import com.lorrobex.app.PreferencesBase.BasePreferenceFragment;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.card.CardSession;
import com.freemindtronic.evicardnfc.R;

import java.util.Map;

public class CustomPreferencesManager extends PreferencesBase.BasePreferenceFragment
{
  /**
   * Collects the nine card-related preferences that onCreate hands to setTagPreferences.
   */
  private Preference[] getTagPreferences()
  {
    Preference clonePreference = findPreference("tagPref_clone");
    Preference removePreference = findPreference("tagPref_remove");
    Preference clearLabelsPreference = findPreference("tagPref_clearLabels");
    Preference clearContactsPreference = findPreference("tagPref_clearContacts");
    Preference formatPreference = findPreference("tagPref_format");
    Preference jammingPreference = findPreference("generalPref_jamming");
    Preference changeThemePreference = findPreference("generalPref_changeTheme");
    return new Preference[] {clonePreference, removePreference, clearLabelsPreference, clearContactsPreference, formatPreference, jammingPreference, changeThemePreference, findPreference("generalPref_setAuthenticationOn"), findPreference("messagingPref_saveHistory") };
  }
  
  /**
   * Accepts whole numbers from 1 to 600; returning false keeps the framework from storing the
   * typed value. Worked cases: "45" is stored, "0" or "-3" shows error_set_timer2, "601" shows
   * error_set_timer3, and "abc" or an empty entry fails to parse, is logged and is rejected with
   * no toast.
   */
  private Preference.OnPreferenceChangeListener timerChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object object) {
			boolean accepted = false;
			try {
					
				int numeric = Integer.parseInt(object.toString()); 	
				if ((numeric > 0) && (numeric <= 600)){
					accepted = true;
				}else if (numeric <=0) {
					Toast.makeText(getContext(), R.string.error_set_timer2, Toast.LENGTH_SHORT).show();					
				}else {
					Toast.makeText(getContext(), R.string.error_set_timer3, Toast.LENGTH_SHORT).show();					
				}
				
			}catch(Exception e ) {
				Log.e(getClass().getSimpleName(), "Exception", e);

			}
			return accepted;
		}
	};
	
	/**
	 * Same check with a range of 1 to 60 and one error_set_timer_messaging toast for both ends;
	 * "61" and "0" are rejected with that toast, unparseable text only with a log entry.
	 */
	private Preference.OnPreferenceChangeListener messagingTimeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object object) {
			boolean accepted = false;
			try {
					
				int numeric = Integer.parseInt(object.toString()); 	
				if ((numeric > 0) && (numeric <= 60)){
					accepted = true;
				}else {
					Toast.makeText(getContext(), R.string.error_set_timer_messaging, Toast.LENGTH_SHORT).show();					
				}
				
			}catch(Exception e ) {
				Log.e(getClass().getSimpleName(), "Exception", e);

			}
			return accepted;
		}
	};

	
	private Preference.OnPreferenceClickListener saveHistoryClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			
			
			// The checkbox has already toggled when this listener runs, so this is the new state
			// the user asked for, and the pending action names the card write that matches it.
			final boolean saveHistory = getPrefs().getBoolean("messagingPref_saveHistory", false);
			

			if (saveHistory) {
				setPendingAction(PreferenceAction.SETSAVEHISTORY);
			}else {
				setPendingAction(PreferenceAction.REMOVESAVEHISTORY);
			}
			getDialogHelper().show(true, new DialogInterface.OnCancelListener() {

				// Cancelling undoes the toggle on screen and drops the pending action, so the
				// checkbox returns to its state before the click.
				@Override
				public void onCancel(DialogInterface dialog) {
					((CheckBoxPreference)findPreference("messagingPref_saveHistory")).setChecked(!saveHistory);
					setPendingAction(PreferenceAction.NONE);
				}
			});
			
			
			return true;
		}
	};
	
  
  /**
   * Opens a dialog to edit the messaging server host, port and password, prefilled from stored
   * values or the built-in defaults.
   */
  private Preference.OnPreferenceClickListener serverIpClickListener = new  Preference.OnPreferenceClickListener() {
 		
 		public boolean onPreferenceClick(Preference preference) {
 			
 			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
 			LayoutInflater inflater = getActivity().getLayoutInflater();
 			final View view = inflater.inflate(R.layout.dialog_change_server_ip, null);
 			
 			final EditText serverIp = (EditText)view.findViewById(R.id.ET_ServerIP);
 			final EditText serverPort = (EditText)view.findViewById(R.id.ET_ServerPort);
 			final EditText serverPassword = (EditText)view.findViewById(R.id.ET_ServerPassword);
 			
 			
 			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
 			
 			
 			
 			serverIp.setText(prefs.getString("messaging_server_ip", "relay-server.example"));
 			
 			serverPort.setText(prefs.getString("messaging_server_port", "7928"));
 			
 			serverPassword.setText(prefs.getString("messaging_server_password", ""));
 			
 			
 			builder.setView(view);
 			
 			builder.setTitle(getResources().getString(R.string.pref_title_messaging_ip));
 			builder.setMessage(getResources().getString(R.string.pref_summary_messaging_ip));
 			
 			
 			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					
 					public void onClick(DialogInterface dialog, int which) {

 							String ip = serverIp.getText().toString();
 							String port = serverPort.getText().toString();
 							String password = serverPassword.getText().toString();
 							
 							// A blank host or port restores the default host and port, keeps the
 							// stored password and shows no toast; otherwise all three fields are
 							// stored as entered, the password even when blank.
 							if (ip.equals("") || port.equals("")) {
 									
 								
 									// Each putString opens its own editor and apply commits it
 									// asynchronously, so the keys are written as separate commits.
 									prefs.edit().putString("messaging_server_ip","relay-server.example").apply();
 									prefs.edit().putString("messaging_server_port", "7928").apply();
 								
 								}else { 
 										
 										
 									prefs.edit().putString("messaging_server_ip", ip).apply();
 									prefs.edit().putString("messaging_server_port", port).apply();
 									
 									prefs.edit().putString("messaging_server_password", password).apply();
 									
 									Toast.makeText(getContext(), getResources().getString(R.string.toast_changes_applied), Toast.LENGTH_SHORT).show();
 								
 								}

 							}
 					});

 			// Resets host and port to their defaults and the password to an empty string.
 			builder.setNegativeButton(getResources().getString(R.string.default_case), new DialogInterface.OnClickListener() {
 					
 					public void onClick(DialogInterface dialog, int which) {
 							
 							prefs.edit().putString("messaging_server_ip","relay-server.example").apply();
 							prefs.edit().putString("messaging_server_port", "7928").apply();
 							prefs.edit().putString("messaging_server_password", "").apply();
 							
 							
 							Toast.makeText(getContext(), getResources().getString(R.string.toast_default_parameter), Toast.LENGTH_SHORT).show();
 							

 							}
 					});


 			
 			Dialog dialog = builder.create();
 			
 			// FLAG_SECURE, set before show, keeps this dialog, which displays the server password,
 			// out of screenshots and off non-secure displays.
 			dialog.getWindow().setFlags(
 					WindowManager.LayoutParams.FLAG_SECURE,
 					WindowManager.LayoutParams.FLAG_SECURE);

 			dialog.show();

 			
 			return true;
 			
 		}
 };
  
  /**
   * Builds the base dialog, makes cancelling it drop the pending action and stop the NFC reader,
   * then shows it after dismissing the dialog helper's own dialog.
   */
  @Override
  public Dialog onCreateDialog()
  {
    Dialog dialog = super.onCreateDialog();
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialogInterface)
      {
        setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
        getNfcReader().cancel();
      }
    });
    
    /*Afficher nombre de contact utilisé*/
    TextView textViewKey = (TextView)dialog.findViewById(R.id.tv_info_key);
	
		   // Shows the contacts stored locally for the presented tag against a capacity of 16 per
		   // sector, so 3 contacts on a 4-sector card reads "... : 3 / 64"; any exception, such as
		   // having no session or tag yet, hides the line instead.
		   try {
			   int sectorcount = this.getCardSession().getSectorCount();
			   
			   textViewKey.setVisibility(View.VISIBLE);
			   textViewKey.setText(getResources().getString(R.string.pref_contact_used) + " : " + new ContactDatabase(this.getContext()).countContactsBySender(NfcUtils.bytesToHex(this.getDialogHelper().getNfcSession().getTag().getId()))+ " / " + sectorcount * 16);
			   
		   }catch (Exception e) {
				textViewKey.setVisibility(View.GONE);
		   }
    getDialogHelper().dismiss();
    // FLAG_SECURE, the same flag used by the server dialog.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    dialog.show();
    return dialog;
  }
  
  /**
   * Disables the three card-backed toggles before the base reset runs; formatTag calls this after
   * writing defaults to the card.
   */
  @Override
  public boolean resetPreferences()
  {
    disablePreferences(new String[] { "generalPref_setAuthenticationOn", "generalPref_jamming", "messagingPref_saveHistory" });
    return super.resetPreferences();
  }
  
  /**
   * Removes internal keys, such as tutorial flags, brute-force limits and the server fields edited
   * through the dialog above, from their categories so they no longer appear on screen; their
   * stored values are untouched.
   */
  @Override
  public void configurePreferences()
  {
    PreferenceCategory tagCategory = (PreferenceCategory)findPreference("prefCategory_Tag");
    Preference[] hiddenTagPreferences = { findPreference("randomGen_Length"), findPreference("tutorial_label_done"), findPreference("tutorial_main_done"), findPreference("tutorial_new_tag_done"), findPreference("tagPref_bruteForceNbMinutes"), findPreference("tagPref_bruteForceNbTries"), findPreference("generalPref_adminPassSet"), findPreference("randomGen_Type"), findPreference("messaging_server_ip"), findPreference("messaging_server_password"), findPreference("messaging_server_port") };
    findPreference("tagPref_clearContacts").setOnPreferenceClickListener(clearContactsClickListener);
    for (Preference preference : hiddenTagPreferences)
    {
      tagCategory.removePreference(preference);
    }
    PreferenceCategory generalCategory = (PreferenceCategory)findPreference("prefCategory_general");
    Preference[] hiddenGeneralPreferences = { findPreference("generalPref_listLanguages"), findPreference("generalPref_changeTheme") };
    for (Preference preference : hiddenGeneralPreferences)
    {
      generalCategory.removePreference(preference);
    }
  }
  
  /**
   * Syncs the save-history checkbox with the flag the card session reads from the settings map; an
   * EvicardException from the base call or from the extraction propagates before the checkbox
   * changes.
   */
  @Override
  public Map<String, Boolean> getSettings()
  	throws EvicardException
  {
	  Map<String, Boolean> settings = super.getSettings();
	  CheckBoxPreference saveHistory = (CheckBoxPreference)findPreference("messagingPref_saveHistory");
	  
	  saveHistory.setChecked(getCardSession().extractSaveHistory(settings));
	   
      return settings;
  }

  /**
   * Records a CLEAR_CONTACT action and opens the dialog, with cancel handling from
   * createCancelListener.
   */
  private Preference.OnPreferenceClickListener clearContactsClickListener = new  Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
				setPendingAction(BasePreferenceFragment.PreferenceAction.CLEAR_CONTACT);
				getDialogHelper().show(true, createCancelListener());
				return true;
					
		}
	};

	/**
	 * Wires the listeners to their preferences and loads the admin-password flag.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EditTextPreference picker = (EditTextPreference)findPreference("messagingPref_displayMessageCountdown");
		EditTextPreference time_serv = (EditTextPreference)findPreference("messagingPref_service_time");

		Preference ip = findPreference("messagingPref_ip");
		CheckBoxPreference saveHistory = (CheckBoxPreference)findPreference("messagingPref_saveHistory");

		
		time_serv.setOnPreferenceChangeListener(messagingTimeListener);
		ip.setOnPreferenceClickListener(serverIpClickListener);
		saveHistory.setOnPreferenceClickListener(saveHistoryClickListener);
		picker.setOnPreferenceChangeListener(timerChangeListener);
		setTagPreferences(getTagPreferences());		

		
		
		// Must stay before the getPrefs call below, which reads the store set here; the
		// save-history listener reads it too.
		setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()));
		
        boolean adminPassSet = getPrefs().getBoolean("generalPref_adminPassSet", false);
        setAdminPasswordSet(adminPassSet);
       	
	}
  
	/**
	 * The checkbox is ticked only after the card write succeeds; a failed write puts it back. The
	 * pending action is cleared on both success and failure.
	 */
	public void enableSaveHistory() {
		
		try {	
			CheckBoxPreference saveHistory = (CheckBoxPreference)findPreference("messagingPref_saveHistory");
			this.getCardSession().setSaveHistory(true);
			saveHistory.setChecked(true);
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
		}catch (EvicardException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			((CheckBoxPreference)findPreference("messagingPref_saveHistory")).setChecked(false);
			Toast.makeText(getContext(), getResources().getString(R.string.toast_ma_err7), Toast.LENGTH_LONG).show();		
		}finally {
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
		}
	}
	
	/**
	 * Mirror of enableSaveHistory: the box is cleared only after the card write succeeds, and a
	 * failure ticks it again and shows toast_ma_err7.
	 */
	public void disableSaveHistory() {
		
		try {
			CheckBoxPreference saveHistory = (CheckBoxPreference)findPreference("messagingPref_saveHistory");

			this.getCardSession().setSaveHistory(false);
			saveHistory.setChecked(false);
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
		}catch (EvicardException e) {
			Log.e(getClass().getSimpleName(), "Exception", e);
			((CheckBoxPreference)findPreference("messagingPref_saveHistory")).setChecked(true);
			Toast.makeText(getContext(), getResources().getString(R.string.toast_ma_err7), Toast.LENGTH_LONG).show();		
		}finally {
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);

		}
		
	}

 /**
  * Returns false only on an EvicardException. A missing session shows present_tag. An
  * unauthenticated session or an EvicardException shows error_unlock_tag.
  */
 public boolean clearTagContacts(){

		try {
			getDialogHelper().show(true, createCancelListener());
			
			if (getCardSession() == null){
				Toast.makeText(getContext(), R.string.present_tag, Toast.LENGTH_SHORT).show();
				
			}else if (getCardSession().isAuthenticated()){
				
				// The tag ID in hex is the sender key under which contacts and history are kept
				// locally; both are deleted before clearTagData, so a card failure after this
				// point leaves the local data already gone.
				String id = NfcUtils.bytesToHex(this.getCardSession().getTag().getId());
				ContactDatabase contactDatabase = new ContactDatabase(getContext());
				HistoryDatabase historyDatabase = new HistoryDatabase(getContext());
				contactDatabase.deleteContactsBySender(id);	
				historyDatabase.deleteHistoryBySender(id);
				// When clearTagData returns false no toast appears, yet the method still returns
				// true.
				if (clearTagData()){
					Toast.makeText(getContext(), R.string.tag_clear, Toast.LENGTH_SHORT).show();
					
				}
			}else {
				Toast.makeText(getContext(), R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
			} 
		}catch (EvicardException e) {
			Toast.makeText(getContext(), R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
			return false;
		}finally {
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
		}
		return true;

 }
 
 /**
  * Always returns true, reporting failure only by toast. Steps run in order: session reset,
  * contact clearing, then card writes setting the admin password to the literal below, the app
  * name as tag name, and jamming, authentication and save history off, followed by a local
  * preference reset.
  */
 public boolean formatTag(){

		try {
			getDialogHelper().show(true, createCancelListener());
			
			if (getCardSession() == null){
				Toast.makeText(getContext(), R.string.present_tag, Toast.LENGTH_SHORT).show();
				
			}else if (getCardSession().isAuthenticated()){
				resetSession();
				// clearTagContacts shows the dialog again and clears the pending action itself in
				// its finally block. When it fails, it has told so and the format stops.
				if (!clearTagContacts()) return true;
				// An EvicardException from any write stops the remaining steps and shows
				// error_unlock_tag; steps already done, including the contact wipe, stay done.
				getCardSession().setRolePassword(CardSession.TagRole.ADMIN, "2017");
				getCardSession().setTagName(getResources().getString(R.string.app_name));
				getCardSession().setJamming(false);		
				getCardSession().setAuthenticationOn(false);
				getCardSession().setSaveHistory(false);
				resetPreferences();
				disablePreferences(new String[] {
						"generalPref_setAuthenticationOn",
						"generalPref_jamming", "messagingPref_saveHistory"});
				Toast.makeText(getContext(), R.string.tag_format, Toast.LENGTH_SHORT).show();
				
			}else {
				Toast.makeText(getContext(), R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
			} 
		}catch (EvicardException e) {
			Toast.makeText(getContext(), R.string.error_unlock_tag, Toast.LENGTH_SHORT).show();
		}finally {
			setPendingAction(BasePreferenceFragment.PreferenceAction.NONE);
		}
		return true;

}

}
