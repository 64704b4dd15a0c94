/*
 * Keeps one process-wide bass-boost effect, made on attach for a session and freed on release;
 * calls between release and attach do nothing.
 */
package com.miratia.music.player.util.audio;

/**
 * Holds the one android.media.audiofx.BassBoost of the playing audio session.
 */
public class BassBoost {
    private static BassBoost instance = null;
    private android.media.audiofx.BassBoost bassBoost = null;

    public static synchronized BassBoost getInstance() {
        if (instance == null) {
            instance = new BassBoost();
        }
        return instance;
    }

    /**
     * Creates the effect on the session with the stored strength. The dial's 0..100 is scaled by
     * 10 to the effect's 0..1000, as the dial itself does.
     */
    public void attach(EqualizerSettings settings, int sessionId) {
        // Priority 0; the session id ties the effect to the player's audio output.
        bassBoost = new android.media.audiofx.BassBoost(0, sessionId);
        // A stored strength of 50 becomes 500.
        setStrength((short) (settings.getBassStrength() * 10));
    }

    public void setStrength(short strength) {
        if (bassBoost != null) {
            bassBoost.setStrength(strength);
        }
    }

    public void setEnabled(boolean enabled) {
        if (bassBoost != null) {
            bassBoost.setEnabled(enabled);
        }
    }

    public void release() {
        if (bassBoost != null) {
            bassBoost.release();
            // Cleared so that a second release, or later strength changes, are ignored.
            bassBoost = null;
        }
    }
}
