package io.fabric.sdk.android.services.persistence;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the crash-report SDK's file store (a service that is not rebuilt here):
 * getFilesDir() is the directory where its marker files go, under the app's files.
 */
public class FileStore {

    private final Context context;

    public FileStore(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        File directory = new File(context.getFilesDir(), ".crashlytics");
        directory.mkdirs();
        return directory;
    }
}
