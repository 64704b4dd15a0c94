/*
 * One-shot AsyncTask. onPreExecute, on the main thread, asks the callback for permission and
 * cancels the task if refused. doInBackground walks external storage depth first, collecting audio
 * paths and reporting each through onScanProgress, then hands the whole list to MediaScanner.
 * onPostExecute runs only when the task was not cancelled, so a refusal or a cancel gives no
 * onScanFinished.
 */
package com.miratia.music.player.util.scan;

import android.os.AsyncTask;
import android.os.Environment;

import com.miratia.music.player.base.App;
import com.miratia.music.player.util.media.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Walks external storage for audio files, reports each one with the running count, and hands them
 * all to the media scanner. Cancelling stops the walk and skips the hand-over.
 */
public class MediaScanTask extends AsyncTask<Void, Void, Void> {

    private static final String[] AUDIO_EXTENSIONS = new String[]{".mp3", ".wav", ".ogg", ".m4a",
            ".aac", ".flac", ".amr", ".wma", ".mid", ".ape", ".opus"};

    private ScanCallback callback;
    /**
     * Filled only on the background thread; its size is the running count passed to
     * onScanProgress.
     */
    private List<String> paths = new ArrayList<>();

    public MediaScanTask(ScanCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback.checkPermission()) {
            callback.onScanStart();
        } else {
            // false means no thread interrupt; a walk already running sees the cancel through
            // isCancelled.
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        walk(Environment.getExternalStorageDirectory());
        // A cancel or an empty result skips the scanner call.
        if (!isCancelled() && !paths.isEmpty()) {
            MediaScanner.getInstance().scan(App.getInstance(), paths.toArray(new String[paths.size()]), null, null);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onScanFinished();
    }

    private void walk(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for unreadable directories, which are skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Checked for each entry, so a cancel unwinds the whole recursion and leaves paths
            // partial.
            if (isCancelled()) {
                return;
            }
            if (file.isDirectory()) {
                walk(file);
            } else if (isAudio(file.getName())) {
                paths.add(file.getAbsolutePath());
                // count is 1 for the first file found and grows by one per file.
                callback.onScanProgress(file.getAbsolutePath(), paths.size());
            }
        }
    }

    private boolean isAudio(String name) {
        // Locale.US keeps lower-casing independent of the device language, so "SONG.MP3" matches
        // ".mp3".
        String lower = name.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            // Matches by suffix only: "a.mp3" counts, while a file named just "mp3" does not.
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
