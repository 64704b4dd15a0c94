/*
 * Callback that receives a seek bar's current progress, reported on each redraw.
 */
package com.miratia.music.player.view.vertical;

public interface VerticalSeekbarListener {

    void onProgressChanged(int progress);

}
