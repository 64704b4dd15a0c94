/*
 * Wraps one platform Equalizer shared by the whole app. attach builds it on an audio session from
 * stored settings, later calls forward to it, and release frees it and turns every method back
 * into a no-op. usePreset also records the preset's upper-cased name, which EqualizerSettings.save
 * reads straight from the field. Call release before attaching to another session, since attach
 * only overwrites the reference.
 */
package com.miratia.music.player.util.audio;

import android.media.audiofx.Equalizer;

/**
 * Holds the one Equalizer of the playing audio session. Without one, reads give no presets and
 * writes do nothing.
 */
public class EqualizerManager {
    private static EqualizerManager instance = null;
    private Equalizer equalizer = null;
    /**
     * Upper-cased name of the device preset last used, null before any; EqualizerSettings.save
     * keeps it.
     */
    String usedPresetName = null;

    public static synchronized EqualizerManager getInstance() {
        if (instance == null) {
            instance = new EqualizerManager();
        }
        return instance;
    }

    /**
     * Creates the equalizer on the session and sets each band that the settings hold to its
     * stored level (minLevel + progress).
     */
    public void attach(EqualizerSettings settings, int sessionId) {
        // Priority 0 on the given session; if the constructor throws, the old reference stays.
        equalizer = new Equalizer(0, sessionId);
        short bands = equalizer.getNumberOfBands();
        // Bands match by index, so the i-th band saved goes to equalizer band i; bands the
        // settings lack keep their current level.
        for (short i = 0; i < bands; ++i) {
            EqualizerBand band = settings.getBand(i);
            if (band != null) {
                // Example: minLevel -1500 and progress 1200 set -300.
                equalizer.setBandLevel(i, (short) (band.getMinLevel() + band.getProgress()));
            }
        }
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public short getNumberOfPresets() {
        if (equalizer == null) return 0;
        return equalizer.getNumberOfPresets();
    }

    public String getPresetName(short preset) {
        if (equalizer == null) return "";
        return equalizer.getPresetName(preset);
    }

    public void usePreset(short preset) {
        if (equalizer == null) return;
        equalizer.usePreset(preset);
        // Upper-cased with the default locale; save stores it as the preset name.
        usedPresetName = equalizer.getPresetName(preset).toUpperCase();
    }

    public void setBandLevel(short band, short level) {
        if (equalizer != null) {
            equalizer.setBandLevel(band, level);
        }
    }

    public void setEnabled(boolean enabled) {
        if (equalizer != null) {
            equalizer.setEnabled(enabled);
        }
    }

    public void release() {
        if (equalizer != null) {
            equalizer.release();
            // Nulling makes every later call a no-op until attach runs again.
            equalizer = null;
        }
    }
}
