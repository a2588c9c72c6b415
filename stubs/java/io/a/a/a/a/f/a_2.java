package io.a.a.a.a.f;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the crash-report SDK's file store (a service that is not rebuilt here): a() is
 * the directory where its marker files go, under the app's files.
 */
public class a_2 {

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public File a() {
        File directory = new File(context.getFilesDir(), ".crashlytics");
        directory.mkdirs();
        return directory;
    }
}
