package com.crashlytics.android.c;

import java.io.File;
import java.io.IOException;

class l {
    private final String a;
    private final io.a.a.a.a.f.a_2 b;

    public l(final String markerName, final io.a.a.a.a.f.a_2 fileStore) {
        super();
        this.a = markerName;
        this.b = fileStore;
    }

    private File d() {
        return new File(this.b.a(), this.a);
    }

    /**
     * Returns true only if this call created the file. Returns false if it already existed or
     * creation threw.
     */
    public boolean a() {
        boolean newFile = false;
        try {
            newFile = this.d().createNewFile();
        }
        catch (IOException ex) {
            io.fabric.sdk.android.Fabric.getLogger().e("CrashlyticsCore", "Error creating marker: " + this.a, ex);
        }
        return newFile;
    }

    public boolean b() {
        return this.d().exists();
    }

    public boolean c() {
        return this.d().delete();
    }
}
