/*
 * Owns the single platform Virtualizer of the playing session: attach creates it, the setters do
 * nothing while it is absent, and release frees it. Settings are read only at attach, so later
 * strength changes must go through setStrength.
 */
package com.miratia.music.player.util.audio;

/**
 * Holds the one android.media.audiofx.Virtualizer of the playing audio session.
 */
public class Virtualizer {
    private static Virtualizer instance = null;
    private android.media.audiofx.Virtualizer virtualizer = null;

    public static synchronized Virtualizer getInstance() {
        if (instance == null) {
            instance = new Virtualizer();
        }
        return instance;
    }

    /**
     * Creates the effect on the session with the stored strength. The dial's 0..100 is scaled by
     * 10 to the effect's 0..1000, as the dial itself does.
     */
    public void attach(EqualizerSettings settings, int sessionId) {
        // Only overwrites the reference, so release before attaching to a new session.
        virtualizer = new android.media.audiofx.Virtualizer(0, sessionId);
        // Example: a stored 45 becomes 450.
        setStrength((short) (settings.getVirtualizerStrength() * 10));
    }

    public void setStrength(short strength) {
        if (virtualizer != null) {
            virtualizer.setStrength(strength);
        }
    }

    public void setEnabled(boolean enabled) {
        if (virtualizer != null) {
            virtualizer.setEnabled(enabled);
        }
    }

    public void release() {
        if (virtualizer != null) {
            virtualizer.release();
            // Nulling turns the setters into no-ops until the next attach.
            virtualizer = null;
        }
    }
}
