/*
 * Supports settings that need a card tap. Clicking the format, jamming or authentication
 * preference records a pending action and builds the present-card dialog through NfcDialogHelper.
 * The hosting activity later hands the tapped card's session to the helper and calls back into the
 * fragment; for example, applyCardSetting() writes the toggle and clears the pending action. The
 * fragment and its helper share the pending action and the card session, and getCardSession()
 * stays null until a tap has delivered a session, and again after cancel() drops it.
 */
package com.lorrobex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.card.CardSession;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.security.SecurityManager;

import java.util.Map;

public class PreferencesBase {

    /**
     * The "present your card" dialog, and the card tapped while it waits.
     */
    public static class NfcDialogHelper {

        /**
         * Owner of the dialog factory; the helper builds each dialog through the fragment's
         * onCreateDialog().
         */
        private final BasePreferenceFragment fragment;
        /**
         * Kept so that dismiss() can close it; null when no dialog is held.
         */
        private Dialog dialog;
        /**
         * Session of the last card tapped while waiting; the fragment reads it through
         * getCardSession().
         */
        private CardSession nfcSession;

        NfcDialogHelper(BasePreferenceFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Each call builds a new dialog and replaces the held reference; cancelable decides
         * whether the back key can end the wait, and the listener decides what is reset then.
         */
        public void show(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            Dialog shown = fragment.onCreateDialog();
            shown.setCancelable(cancelable);
            shown.setOnCancelListener(cancelListener);
            dialog = shown;
        }

        /**
         * A second call finds no dialog and does nothing; unlike cancel(), it keeps the tapped
         * session.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }

        /**
         * Stops waiting for a card and forgets the one tapped.
         */
        public void cancel() {
            dismiss();
            nfcSession = null;
        }

        public CardSession getNfcSession() {
            return nfcSession;
        }

        void setNfcSession(CardSession nfcSession) {
            this.nfcSession = nfcSession;
        }
    }

    /**
     * Settings screen whose card actions wait for a tap: a click records the pending action and
     * shows the NFC dialog; the tap reaches the activity, which applies it.
     */
    public static class BasePreferenceFragment extends PreferenceFragment {

        public enum PreferenceAction {
            NONE, AUTH, CLEAR_CONTACT, SETSAVEHISTORY, REMOVESAVEHISTORY, FORMAT, JAMMING, AUTHENTICATION
        }

        /**
         * One helper per fragment; getDialogHelper() and getNfcReader() both return it.
         */
        private final NfcDialogHelper dialogHelper = new NfcDialogHelper(this);
        /**
         * Set by a click, read by the activity on the next tap, and reset to NONE once the action
         * is applied or cancelled.
         */
        private PreferenceAction pendingAction = PreferenceAction.NONE;
        private SharedPreferences prefs;
        private boolean adminPasswordSet;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Hook for subclasses; it runs after the preference XML is loaded, so findPreference()
            // can already find its entries.
            configurePreferences();
        }

        public void configurePreferences() {
        }

        /**
         * Format and the card toggles wait for a tap; cancelling puts a toggle back.
         */
        public void setTagPreferences(Preference[] preferences) {
            // Null entries are skipped, and so are keys with no card action: the continue in the
            // default branch moves to the next preference rather than just leaving the switch.
            for (final Preference preference : preferences) {
                if (preference == null) {
                    continue;
                }
                final PreferenceAction action;
                switch (preference.getKey()) {
                    case "tagPref_format":
                        action = PreferenceAction.FORMAT;
                        break;
                    case "generalPref_jamming":
                        action = PreferenceAction.JAMMING;
                        break;
                    case "generalPref_setAuthenticationOn":
                        action = PreferenceAction.AUTHENTICATION;
                        break;
                    default:
                        continue;
                }
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference clicked) {
                        // The action is recorded before the dialog is built, so a tap that arrives
                        // while the dialog is open finds it pending.
                        setPendingAction(action);
                        getDialogHelper().show(true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A checkbox has already flipped by the time this click listener
                                // runs, so cancelling flips it back to the value it had before the
                                // click.
                                if (clicked instanceof CheckBoxPreference) {
                                    ((CheckBoxPreference) clicked).setChecked(!((CheckBoxPreference) clicked).isChecked());
                                }
                                setPendingAction(PreferenceAction.NONE);
                            }
                        });
                        return true;
                    }
                });
            }
        }

        /**
         * Writes the toggle of the pending action to the card; a failed write puts the box back.
         */
        public void applyCardSetting() {
            // Any pending action other than JAMMING selects the authentication box; what gets
            // written is the box's current state, already flipped by the click.
            CheckBoxPreference box = (CheckBoxPreference) findPreference(pendingAction == PreferenceAction.JAMMING ? "generalPref_jamming" : "generalPref_setAuthenticationOn");
            try {
                if (pendingAction == PreferenceAction.JAMMING) {
                    getCardSession().setJamming(box.isChecked());
                } else {
                    getCardSession().setAuthenticationOn(box.isChecked());
                }
            } catch (EvicardException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
                // On failure the box is flipped back to the value it had before the click.
                box.setChecked(!box.isChecked());
                Toast.makeText(getContext(), R.string.toast_ma_err7, Toast.LENGTH_LONG).show();
            } finally {
                // Runs on success and on failure alike, so the action is applied at most once per
                // tap.
                setPendingAction(PreferenceAction.NONE);
            }
        }

        /**
         * The NFC dialog: a message, and a label that subclasses fill with the card's details.
         */
        public Dialog onCreateDialog() {
            Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.present_tag);
            dialog.setContentView(R.layout.dialog_present_tag);
            return dialog;
        }

        public DialogInterface.OnCancelListener createCancelListener() {
            return new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // getNfcReader() is the same helper, so cancel() also drops the tapped
                    // session.
                    setPendingAction(PreferenceAction.NONE);
                    getNfcReader().cancel();
                }
            };
        }

        /**
         * Sets the card's toggles from its configuration.
         */
        public Map<String, Boolean> getSettings() throws EvicardException {
            // The activity calls this when a card is tapped with nothing pending; the map is keyed
            // by CardSession.JAMMING and CardSession.AUTHENTICATION.
            Map<String, Boolean> settings = getCardSession().readConfiguration();
            ((CheckBoxPreference) findPreference("generalPref_jamming")).setChecked(settings.get(CardSession.JAMMING));
            ((CheckBoxPreference) findPreference("generalPref_setAuthenticationOn")).setChecked(settings.get(CardSession.AUTHENTICATION));
            return settings;
        }

        public boolean resetPreferences() {
            // commit() clears every stored value synchronously; then setDefaultValues, with
            // readAgain true, writes the XML defaults back.
            getPrefs().edit().clear().commit();
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
            return true;
        }

        public void disablePreferences(String[] keys) {
            // Every key must name a CheckBoxPreference on this screen, or the cast fails.
            for (String key : keys) {
                ((CheckBoxPreference) findPreference(key)).setChecked(false);
            }
        }

        /**
         * Erases the contact seeds of the card.
         */
        public boolean clearTagData() throws EvicardException {
            return getCardSession().clearSeeds();
        }

        /**
         * The card's PIN is about to change: the PIN given so far no longer counts.
         */
        public void resetSession() {
            SecurityManager.getInstance().resetAuth();
        }

        public CardSession getCardSession() {
            // Null until the activity hands over a tapped session, and again after cancel().
            return dialogHelper.getNfcSession();
        }

        public NfcDialogHelper getDialogHelper() {
            return dialogHelper;
        }

        public NfcDialogHelper getNfcReader() {
            return dialogHelper;
        }

        public PreferenceAction getPendingAction() {
            return pendingAction;
        }

        public void setPendingAction(PreferenceAction pendingAction) {
            this.pendingAction = pendingAction;
        }

        public SharedPreferences getPrefs() {
            // Null until setSharedPreferences() is called; resetPreferences() uses it.
            return prefs;
        }

        public void setSharedPreferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public void setAdminPasswordSet(boolean adminPasswordSet) {
            this.adminPasswordSet = adminPasswordSet;
        }
    }
}
