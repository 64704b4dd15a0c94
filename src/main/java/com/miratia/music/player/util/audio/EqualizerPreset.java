/*
 * Data for one spinner entry: id is what EqualizerManager.usePreset takes and name is what shows,
 * null until set.
 */
package com.miratia.music.player.util.audio;

/**
 * A device equalizer preset: its id on the device and its (upper-cased) name.
 */
public class EqualizerPreset {
    public short id;
    public String name;

    /**
     * The spinner shows the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
