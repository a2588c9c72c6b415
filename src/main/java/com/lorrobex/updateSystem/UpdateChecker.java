package com.lorrobex.updateSystem;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.freemindtronic.evicardnfc.R;

import stubs.store.AppStore;

/**
 * Asks where updates are published for the newest version of this package and tells the user
 * when it is newer than the installed one.
 */
public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        try {
            String packageName = activity.getPackageName();
            int installed = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            if (AppStore.getLatestVersionCode(activity, packageName) > installed) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_title)
                        .setMessage(R.string.update_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }
}
