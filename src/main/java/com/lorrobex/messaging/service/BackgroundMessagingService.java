/*
 * Runs a repeating fetch on the main looper. Each run starts a MessageFetchTask for all contacts
 * and then reposts itself. The interval is read from preferences on every run, so a change applies
 * from the next fetch.
 */
package com.lorrobex.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrobex.database.ContactDatabase;
import com.lorrobex.messaging.task.MessageFetchTask;

/**
 * Fetches the messages of every contact from the relay each messagingPref_service_time minutes.
 */
public class BackgroundMessagingService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            new MessageFetchTask(new ContactDatabase(BackgroundMessagingService.this).getAllContacts(), BackgroundMessagingService.this).execute();
            handler.postDelayed(this, getInterval());
        }
    };

    private long getInterval() {
        // The preference holds minutes as a string: the default "5" gives 5 × 60000 = 300000 ms.
        // The long literal keeps the product from overflowing int.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("messagingPref_service_time", "5")) * 60000L;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the callback first leaves only one pending fetch when the service is started
        // again.
        handler.removeCallbacks(fetch);
        handler.postDelayed(fetch, getInterval());
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop so no fetch runs after destruction.
        handler.removeCallbacks(fetch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
