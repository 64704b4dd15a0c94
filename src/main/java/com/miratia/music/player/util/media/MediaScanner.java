/*
 * Singleton that forwards paths to MediaScannerConnection.scanFile, which scans them
 * asynchronously and reports each finished file to the listener when one is given.
 */
package com.miratia.music.player.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands files to the system media scanner, so MediaStore adds new files and drops deleted ones.
 */
public final class MediaScanner {
    private static MediaScanner instance;

    private MediaScanner() {
    }

    public static synchronized MediaScanner getInstance() {
        if (instance == null) {
            instance = new MediaScanner();
        }
        return instance;
    }

    /**
     * mimeTypes and listener may be null.
     */
    public void scan(Context context, String[] paths, String[] mimeTypes,
                     MediaScannerConnection.OnScanCompletedListener listener) {
        // Returns without waiting for the scan; with no listener nothing reports completion.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
    }
}
