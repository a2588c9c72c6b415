/*
 * Reads and writes the messaging settings kept in the app's default shared preferences.
 */
package com.lorrobex.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class handling management of messaging preferences
 */
public class MessagingPreferences {

    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply writes in the background, but later reads in this process see the new value at once.
     */
    public static void saveTimerSeconds(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("sharedPref_timer_message", value);
        editor.apply();
    }

    public static int getDisplayCountdown(Context context) {
        // Display time in seconds, stored as a string and parsed here, default 10. A non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(getPreferences(context).getString("messagingPref_displayMessageCountdown", "10"));
    }

    public static int getTimerSeconds(Context context) {
        // Defaults to 60 when nothing has been saved.
        return getPreferences(context).getInt("sharedPref_timer_message", 60);
    }
}
