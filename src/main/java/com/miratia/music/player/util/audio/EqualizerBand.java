/*
 * Plain holder of one band's seekbar state, filled field by field when EqualizerSettings loads its
 * JSON, written back when it saves, and read by EqualizerManager.attach, which sets the band to
 * minLevel + progress.
 */
package com.miratia.music.player.util.audio;

/**
 * One equalizer band as a seekbar shows it. Levels are in millibels; progress runs from 0 to
 * range and is the level's offset from minLevel.
 */
public class EqualizerBand {
    private int minLevel;
    private int maxLevel;
    /**
     * Kept as given; nothing here ties it to maxLevel - minLevel.
     */
    private int range;
    /**
     * Example: minLevel -1500 and progress 1800 give a level of 300.
     */
    private int progress;
    /**
     * The key EqualizerSettings maps bands by, so two bands with one name become one.
     */
    private String name;

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
