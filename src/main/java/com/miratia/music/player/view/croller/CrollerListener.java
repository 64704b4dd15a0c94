/*
 * Callback contract for a rotary knob's touch gesture: start, each progress change, stop.
 */
package com.miratia.music.player.view.croller;

public interface CrollerListener {
    void onStartTracking(int progress);
    void onProgressChanged(int progress);
    void onStopTracking(int progress);
}
