/*
 * Keeps one process-wide preset reverb for the playing session, created on attach and freed on
 * release; in between, the setters reach the effect.
 */
package com.miratia.music.player.util.audio;

import android.media.audiofx.PresetReverb;

/**
 * Holds the one PresetReverb of the playing audio session. Presets 0..6 are PresetReverb's
 * PRESET_NONE to PRESET_PLATE.
 */
public class EffectManager {
    private static EffectManager instance = null;
    private PresetReverb reverb = null;

    public static synchronized EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * Creates the reverb on the session with the stored preset.
     */
    public void attach(EqualizerSettings settings, int sessionId) {
        reverb = new PresetReverb(0, sessionId);
        // The stored preset is cast to short because PresetReverb takes a short; preset 0 attaches
        // with no reverb.
        setPreset((short) settings.getPreset());
    }

    public void setPreset(short preset) {
        if (reverb != null) {
            reverb.setPreset(preset);
        }
    }

    public void setEnabled(boolean enabled) {
        if (reverb != null) {
            reverb.setEnabled(enabled);
        }
    }

    public void release() {
        if (reverb != null) {
            reverb.release();
            // Cleared so that repeated release calls and later setters do nothing until the next
            // attach.
            reverb = null;
        }
    }
}
