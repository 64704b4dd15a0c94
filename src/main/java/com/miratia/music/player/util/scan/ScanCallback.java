/*
 * Contract between MediaScanTask and its caller. Because onScanProgress runs off the main thread,
 * an implementation must post view updates itself, and onScanFinished is not called when the task
 * is cancelled.
 */
package com.miratia.music.player.util.scan;

/**
 * Hooks of a MediaScanTask. checkPermission, onScanStart and onScanFinished are called on the main
 * thread; onScanProgress is called on the scanning thread for each audio file found, with the
 * number found so far.
 */
public interface ScanCallback {

    /**
     * Returns true when storage may be read; otherwise asks for it and returns false, and the
     * scan does not start.
     */
    boolean checkPermission();

    void onScanStart();

    /**
     * count includes this path.
     */
    void onScanProgress(String path, int count);

    void onScanFinished();
}
