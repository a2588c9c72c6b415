/*
 * Keeps one empty file, named by the marker name, in the file store's files directory as a flag on
 * disk: create() sets it, isPresent() tests it and remove() clears it. Because the flag is a file,
 * it outlasts the process that set it.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.io.IOException;

import io.fabric.sdk.android.services.persistence.FileStore;

class CrashlyticsFileMarker {
    private final String markerName;
    private final FileStore fileStore;

    public CrashlyticsFileMarker(final String markerName, final FileStore fileStore) {
        super();
        this.markerName = markerName;
        this.fileStore = fileStore;
    }

    /**
     * Resolves the path anew on each call; nothing is cached between create(), isPresent() and
     * remove().
     */
    private File getMarkerFile() {
        return new File(this.fileStore.getFilesDir(), this.markerName);
    }

    /**
     * Returns true only if this call created the file. Returns false if it already existed or
     * creation threw.
     */
    public boolean create() {
        boolean newFile = false;
        try {
            newFile = this.getMarkerFile().createNewFile();
        }
        catch (IOException ex) {
            io.fabric.sdk.android.Fabric.getLogger().e("CrashlyticsCore", "Error creating marker: " + this.markerName, ex);
        }
        return newFile;
    }

    public boolean isPresent() {
        return this.getMarkerFile().exists();
    }

    /**
     * False when the file was absent or could not be deleted.
     */
    public boolean remove() {
        return this.getMarkerFile().delete();
    }
}
