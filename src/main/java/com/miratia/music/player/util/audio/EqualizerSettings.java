/*
 * Keeps the sound settings in memory and moves them as one JSON object through AppSettings. load
 * replaces every field, but only after the whole object has parsed. save writes them back after
 * first taking the last device preset name from EqualizerManager. Bands keep insertion order, so
 * getBand(i) lines up with equalizer band i in EqualizerManager.attach. A failed load leaves the
 * defaults: no bands, zero strengths and an empty name.
 */
package com.miratia.music.player.util.audio;

import android.content.Context;

import com.miratia.music.player.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored sound settings that the effects are attached with: the equalizer bands (keyed by
 * name, in the order they were first saved, so band i is the equalizer's band i), the bass and
 * virtualizer strengths (0..100), the reverb preset (0..6) and the name of the device preset last
 * used. Kept as one JSON string under "_key_equalizer_settings_".
 */
public class EqualizerSettings {
    private static final String KEY = "_key_equalizer_settings_";

    /**
     * LinkedHashMap keeps first-insertion order; putting an existing name again keeps its old
     * position.
     */
    private Map<String, EqualizerBand> bands = new LinkedHashMap<>();
    private int bassStrength = 0;
    private int virtualizerStrength = 0;
    private int preset = 0;
    private String presetName = "";

    /**
     * Throws IllegalStateException when nothing has been stored yet and JSONException when the
     * stored value cannot be read; either way this object keeps what it held.
     */
    public void load(Context context) throws JSONException {
        // Null default tells "never saved" apart from a stored empty string, which fails in the
        // JSON parse instead.
        String stored = AppSettings.getString(context, KEY, null);
        if (stored == null) {
            throw new IllegalStateException("No equalizer settings stored");
        }
        JSONObject json = new JSONObject(stored);
        JSONArray array = json.getJSONArray("bands");
        // Parsed into a fresh map and locals so that a JSONException partway through leaves the
        // fields untouched.
        Map<String, EqualizerBand> loaded = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            EqualizerBand band = new EqualizerBand();
            band.setName(item.getString("name"));
            band.setMinLevel(item.getInt("min"));
            band.setMaxLevel(item.getInt("max"));
            band.setRange(item.getInt("range"));
            band.setProgress(item.getInt("progress"));
            // A duplicate name in storage overwrites the earlier band but keeps the earlier
            // position.
            loaded.put(band.getName(), band);
        }
        int bass = json.getInt("bass");
        int virtualizer = json.getInt("virtualizer");
        // The "preset" key is the reverb preset; the device equalizer preset is only kept by name.
        int reverb = json.getInt("preset");
        // Optional, so data stored without it still loads with an empty name; the other keys are
        // required.
        String name = json.optString("presetName", "");

        bands = loaded;
        bassStrength = bass;
        virtualizerStrength = virtualizer;
        preset = reverb;
        presetName = name;
    }

    /**
     * Stores everything this object holds, with the device preset last used on the equalizer.
     */
    public void save(Context context) {
        // Only a non-null name overwrites, so a loaded name survives a run in which no preset was
        // used.
        if (EqualizerManager.getInstance().usedPresetName != null) {
            presetName = EqualizerManager.getInstance().usedPresetName;
        }
        try {
            JSONArray array = new JSONArray();
            for (EqualizerBand band : bands.values()) {
                JSONObject item = new JSONObject();
                item.put("name", band.getName());
                item.put("min", band.getMinLevel());
                item.put("max", band.getMaxLevel());
                item.put("range", band.getRange());
                item.put("progress", band.getProgress());
                array.put(item);
            }
            JSONObject json = new JSONObject();
            json.put("bands", array);
            json.put("bass", bassStrength);
            json.put("virtualizer", virtualizerStrength);
            json.put("preset", preset);
            json.put("presetName", presetName);
            // Reached only when every put succeeded, so a JSON error stores nothing and is only
            // printed.
            AppSettings.put(context, KEY, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The band-th band saved, or null when there are not that many.
     */
    public EqualizerBand getBand(int band) {
        // Copies the values on each call; the order is insertion order. Example: after saving
        // bands A, B and C, getBand(1) is B and getBand(3) is null.
        List<EqualizerBand> list = new ArrayList<>(bands.values());
        if (band < 0 || band >= list.size()) return null;
        return list.get(band);
    }

    /**
     * Adds the band, or replaces the band of the same name in its place.
     */
    public void saveBand(EqualizerBand band) {
        // Renaming a band after saving leaves it under its old key.
        bands.put(band.getName(), band);
    }

    public int getBassStrength() {
        return bassStrength;
    }

    public void setBassStrength(int bassStrength) {
        this.bassStrength = bassStrength;
    }

    public int getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public void setVirtualizerStrength(int virtualizerStrength) {
        this.virtualizerStrength = virtualizerStrength;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public String getPresetName() {
        return presetName;
    }
}
