/*
 * Drives the equalizer screen. It finds the views and lists the presets the device equalizer
 * reports, showing a button for each known name. It then restores the on/off switch and the last
 * chosen preset from AppSettings. Turning the switch on enables the equalizer, bass boost,
 * virtualizer and effect singletons, and through startEqualizer it loads an EqualizerSettings
 * object once and binds the two rotary controls, the preset spinner and five band seekbars to it.
 * Changes are pushed to the effects at once and mirrored into settings, which is saved on destroy.
 * Preset buttons, scene taps and the spinner button are ignored while the switch is off, though
 * preset buttons still clear their highlight.
 */
package com.miratia.music.player;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.audio.BassBoost;
import com.miratia.music.player.util.audio.EffectManager;
import com.miratia.music.player.util.audio.EqualizerBand;
import com.miratia.music.player.util.audio.EqualizerManager;
import com.miratia.music.player.util.audio.EqualizerPreset;
import com.miratia.music.player.util.audio.EqualizerSettings;
import com.miratia.music.player.util.audio.Virtualizer;
import com.miratia.music.player.view.croller.CrollerListener;
import com.miratia.music.player.view.croller.CrollerView;
import com.miratia.music.player.view.vertical.VerticalSeekbar;
import com.miratia.music.player.view.vertical.VerticalSeekbarListener;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends BaseActivity {

    /**
     * Its selected state is the on/off flag the other handlers test; setEqualizerEnabled keeps it
     * in step with the stored "_key_equalizer1_" value.
     */
    private ImageView switchIcon;
    private Spinner presetSpinner;
    private CrollerView bassCroller, virtualizerCroller;
    private TextView bassValueText, virtualizerValueText;
    /**
     * Index 0–9 into presetLayouts and presetIcons, restored from "_key_equalizer_model1_" in
     * loadPresets and stored again by selectPreset.
     */
    private int currentPreset = 0;
    /**
     * Five band slots; applyBandLevels and bindBandSettings never address more than these five,
     * whatever number of bands the device reports.
     */
    private int seekbarIds[] = new int[]{R.id.vseek_1, R.id.vseek_2, R.id.vseek_3, R.id.vseek_4, R.id.vseek_5};
    private VerticalSeekbar bandSeekbars[] = new VerticalSeekbar[5];
    private int tagIds[] = new int[]{R.id.tag_1, R.id.tag_2, R.id.tag_3, R.id.tag_4, R.id.tag_5};
    private TextView bandTags[] = new TextView[5];
    /**
     * Seven scene buttons whose index goes straight to applyPreset, which handles exactly 0–6.
     */
    private int sceneIds[] = new int[]{R.id.scene_0, R.id.scene_1, R.id.scene_2, R.id.scene_3, R.id.scene_4, R.id.scene_5, R.id.scene_6};
    private LinearLayout sceneLayouts[] = new LinearLayout[7];
    private EqualizerSettings settings = null;
    // ignores the selection event fired by the spinner's initial setSelection
    private boolean skipSpinnerEvent = false;
    /**
     * The order must match the index-to-name switch in selectPreset and the indices in
     * loadPresets: 0 normal, 1 folk, 2 jazz, 3 rock, 4 heavy metal, 5 flat, 6 dance, 7 hip hop, 8
     * classical, 9 pop.
     */
    private int presetLayoutIds[] = new int[]{R.id.l_defult, R.id.l_folk, R.id.l_jazz, R.id.l_rock, R.id.l_metal,
            R.id.l_flat, R.id.l_dance, R.id.l_hiphop, R.id.l_classical, R.id.l_pop};
    private LinearLayout presetLayouts[] = new LinearLayout[10];
    private int presetIconIds[] = new int[]{R.id.defult, R.id.folk, R.id.jazz, R.id.rock, R.id.metal,
            R.id.flat, R.id.dance, R.id.hiphop, R.id.classical, R.id.pop};
    private ImageView presetIcons[] = new ImageView[10];
    /**
     * Device presets with upper-cased names; selectPreset finds one by name to get the id it
     * applies.
     */
    private List<EqualizerPreset> presetList = new ArrayList<>();
    private float bandWeightsA[] = new float[]{0.318f, 0.815f, 0.259f, 0.395f, 0.847f};
    private float bandWeightsB[] = new float[]{0.790f, 0.425f, 0.832f, 0.489f, 0.5f};
    private float bandWeightsC[] = new float[]{0.487f, 0.608f, 0.862f, 0.569f, 0.359f};
    private float bandWeightsD[] = new float[]{0.432f, 0.261f, 0.675f, 0.629f, 0.345f};
    private float bandWeightsE[] = new float[]{0.521f, 0.603f, 0.700f, 0.558f, 0.400f};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: init fills presetList and restores currentPreset, and
        // restoreEnabledState sets the switch that selectPreset checks. So the saved preset is
        // reapplied only when the equalizer was left on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        init();
        restoreEnabledState();
        bindListeners();
        selectPreset(currentPreset);
    }

    @Override
    protected void onDestroy() {
        // settings is created only when the equalizer is first enabled, so if it never was, save
        // throws NullPointerException; it is caught here so the view cleanup below still runs.
        try {
            settings.save(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            if (bassCroller != null)
                bassCroller.recycleBitmaps();
            if (virtualizerCroller != null)
                virtualizerCroller.recycleBitmaps();
            for (int i = 0; i < bandSeekbars.length; ++i) {
                bandSeekbars[i].release();
            }

            if (presetSpinner != null) presetSpinner.setAdapter(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void init() {
        switchIcon = findViewById(R.id.switchState);
        presetSpinner = findViewById(R.id.spinner);

        bassCroller = findViewById(R.id.croller);
        virtualizerCroller = findViewById(R.id.croller1);
        bassValueText = findViewById(R.id.progressBassBoot);
        virtualizerValueText = findViewById(R.id.progressVirtualizer);

        for (int i = 0; i < seekbarIds.length; ++i) {
            bandSeekbars[i] = findViewById(seekbarIds[i]);
        }
        for (int i = 0; i < tagIds.length; ++i) {
            bandTags[i] = findViewById(tagIds[i]);
        }
        for (int i = 0; i < sceneIds.length; ++i) {
            sceneLayouts[i] = findViewById(sceneIds[i]);
            final int index = i;
            // Scene taps do nothing with the switch off; otherwise the scene is highlighted and
            // its index applied as an effect preset.
            sceneLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!switchIcon.isSelected()) {
                        return;
                    }
                    try {
                        highlightScene(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applyPreset(index);
                }
            });
        }
        for (int i = 0; i < presetLayoutIds.length; ++i) {
            presetLayouts[i] = findViewById(presetLayoutIds[i]);
            presetIcons[i] = findViewById(presetIconIds[i]);
            final int index = i;
            presetLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPreset(index);
                }
            });
        }
        // Must run after presetLayouts is filled, since it makes layouts visible by index.
        loadPresets();
    }

    /**
     * Upper-cases each device preset name so it compares with the fixed names used here and in
     * selectPreset. A matching name makes its button visible; a name not listed is still kept in
     * presetList but gets no button.
     */
    private void loadPresets() {
        List<EqualizerPreset> tempList = new ArrayList<>();
        short count = EqualizerManager.getInstance().getNumberOfPresets();
        try {
            for (short i = 0; i < count; ++i) {
                String presetName = EqualizerManager.getInstance().getPresetName(i).toUpperCase();
                EqualizerPreset preset = new EqualizerPreset();
                preset.id = i;
                preset.name = presetName;
                Log.e("xxxxx", presetName);

                if (presetName.equals("NORMAL")) {
                    presetLayouts[0].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("CLASSICAL")) {
                    presetLayouts[8].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("DANCE")) {
                    presetLayouts[6].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("FLAT")) {
                    presetLayouts[5].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("FOLK")) {
                    presetLayouts[1].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("HEAVY METAL")) {
                    presetLayouts[4].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("HIP HOP")) {
                    presetLayouts[7].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("JAZZ")) {
                    presetLayouts[2].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("POP")) {
                    presetLayouts[9].setVisibility(View.VISIBLE);
                }
                if (presetName.equals("ROCK")) {
                    presetLayouts[3].setVisibility(View.VISIBLE);
                }

                tempList.add(preset);
            }
            // presetList is replaced only after the whole loop succeeds; an
            // IndexOutOfBoundsException keeps the old list and the old currentPreset.
            presetList = tempList;

            this.currentPreset = AppSettings.getInt(this, "_key_equalizer_model1_", 0);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the switch off, it clears every preset highlight and returns without applying anything
     * or changing currentPreset. Otherwise it highlights the tapped button, maps the index to a
     * name and applies the device preset with that name. applyBandLevels then refreshes the
     * seekbars from the new levels. Index 4, for example, looks for "HEAVY METAL". If the device
     * has no preset of that name nothing is applied, but the index is still stored.
     */
    private void selectPreset(int index) {
        if (index >= 10) return;
        if (!switchIcon.isSelected()) {
            for (int i = 0; i < presetIcons.length; ++i) {
                ImageView icon = presetIcons[i];
                icon.setSelected(false);
            }
            return;
        }
        for (int i = 0; i < presetIcons.length; ++i) {
            ImageView icon = presetIcons[i];
            if (i == index) {
                icon.setSelected(true);
            } else {
                icon.setSelected(false);
            }
        }
        // An index with no case, such as a negative stored one, keeps the NORMAL default while no
        // icon is highlighted.
        String presetName = "NORMAL";
        switch (index) {
            case 0:
                presetName = "NORMAL";
                break;
            case 1:
                presetName = "FOLK";
                break;
            case 2:
                presetName = "JAZZ";
                break;
            case 3:
                presetName = "ROCK";
                break;
            case 4:
                presetName = "HEAVY METAL";
                break;
            case 5:
                presetName = "FLAT";
                break;
            case 6:
                presetName = "DANCE";
                break;
            case 7:
                presetName = "HIP HOP";
                break;
            case 8:
                presetName = "CLASSICAL";
                break;
            case 9:
                presetName = "POP";
                break;
        }
        for (int i = 0; i < presetList.size(); ++i) {
            EqualizerPreset preset = presetList.get(i);
            if (preset.name.equals(presetName)) {
                EqualizerManager.getInstance().usePreset(preset.id);
                applyBandLevels();
            }
        }
        this.currentPreset = index;
        AppSettings.put(this, "_key_equalizer_model1_", index);
    }

    private void bindListeners() {
        // The switch flips the stored flag and the effects, then calls selectPreset. Turning on
        // reapplies the saved preset, and turning off clears the preset highlights.
        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    AppSettings.put(EqualizerActivity.this, "_key_equalizer1_", false);
                    switchIcon.setSelected(false);
                    setEqualizerEnabled(false);
                } else {
                    AppSettings.put(EqualizerActivity.this, "_key_equalizer1_", true);
                    switchIcon.setSelected(true);
                    setEqualizerEnabled(true);
                }
                selectPreset(currentPreset);
            }
        });
        findViewById(R.id.spinnerAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner dropdown opens only while the equalizer is on.
                if (!switchIcon.isSelected()) return;
                if (presetSpinner == null) return;
                presetSpinner.performClick();
            }
        });
    }

    private void restoreEnabledState() {
        // Defaults to false, so the equalizer starts off on first run.
        boolean enabled = AppSettings.getBoolean(this, "_key_equalizer1_", false);
        setEqualizerEnabled(enabled);
    }

    /**
     * Turns the UI controls and the four effect singletons on or off together. Only enabling
     * touches settings; disabling leaves it bound.
     */
    private void setEqualizerEnabled(boolean enabled) {
        switchIcon.setSelected(enabled);
        for (int i = 0; i < bandSeekbars.length; ++i) {
            bandSeekbars[i].setActive(enabled);
        }
        for (int i = 0; i < sceneIds.length; ++i) {
            sceneLayouts[i].setClickable(enabled);
        }
        bassCroller.setIsSelectedStatus(enabled);
        virtualizerCroller.setIsSelectedStatus(enabled);
        EqualizerManager.getInstance().setEnabled(enabled);
        BassBoost.getInstance().setEnabled(enabled);
        Virtualizer.getInstance().setEnabled(enabled);
        EffectManager.getInstance().setEnabled(enabled);
        // This runs on every enable, so the rotary, spinner and band listeners are rebound each
        // time, while settings is loaded only once per activity.
        if (enabled) {
            startEqualizer();
        }
    }

    private void startEqualizer() {
        // If load throws, applyBandLevels copies the equalizer's live levels into the seekbars
        // and, because settings now exists, into settings through setupBand.
        if (settings == null) {
            settings = new EqualizerSettings();
            try {
                settings.load(this);
            } catch (Exception e) {
                applyBandLevels();
                e.printStackTrace();
            }
        }
        // These bind from settings, so bindBandSettings can overwrite the seekbar values
        // applyBandLevels just set.
        bindCrollers();
        setupPresetSpinner();
        bindBandSettings();
    }

    /**
     * Selects only the scene at index; an index outside 0–6 leaves every scene unselected.
     */
    private void highlightScene(int index) throws Exception {
        for (int i = 0; i < sceneLayouts.length; ++i) {
            if (i == index) {
                sceneLayouts[i].setSelected(true);
            } else {
                sceneLayouts[i].setSelected(false);
            }
        }
    }

    private void applyBandLevels() {
        // Returns without change when EqualizerManager has no Equalizer. Otherwise it rebuilds
        // each band from the live level range, level and centre frequency. getCenterFreq is in
        // milliHertz, so dividing by 1000 gives Hz: 60000 becomes 60.
        Equalizer equalizer = EqualizerManager.getInstance().getEqualizer();
        if (equalizer == null) return;

        final short minLevel = equalizer.getBandLevelRange()[0];
        final short maxLevel = equalizer.getBandLevelRange()[1];
        final short bands = equalizer.getNumberOfBands();
        // Bands past the five seekbars are skipped; with fewer than five bands, the extra seekbars
        // keep their old values.
        for (short i = 0; i < bands && i < bandSeekbars.length; ++i) {
            int frequency = equalizer.getCenterFreq(i) / 1000;
            setupBand(i, minLevel, maxLevel, equalizer.getBandLevel(i),
                    formatFrequency(frequency), bandTags[i], bandSeekbars[i]);
            Log.e("Tagss", bandTags[i].getText() + "" + i);
        }
    }

    /**
     * Maps a band level to seekbar progress from 0 to maxLevel - minLevel. With a range of
     * -1500..1500, level 300 gives 1800 and level -300 gives 1200.
     */
    private void setupBand(final int index, final short minLevel, final short maxLevel, final int value,
                           String frequency, TextView text, VerticalSeekbar seekbar) {
        EqualizerBand band = new EqualizerBand();
        band.setMinLevel(minLevel);
        band.setMaxLevel(maxLevel);
        band.setRange(maxLevel - minLevel);
        band.setProgress(value - minLevel);
        band.setName(frequency);
        bindBand(band, index, text, seekbar);
        // Without settings the band is shown but not stored.
        if (settings != null) {
            settings.saveBand(band);
        }
    }

    /**
     * Fills the label and seekbar from band. Its listener turns progress back into a level: with
     * minLevel -1500, progress 1800 gives level 300, sent to the equalizer for this band index.
     * The same band object is updated and saved on each change while settings exists. A null band
     * leaves the seekbar untouched.
     */
    private void bindBand(final EqualizerBand band, final int index, final TextView textView, final VerticalSeekbar seekbar) {
        if (band == null) return;

        textView.setText(band.getName());
        seekbar.setMax(band.getRange());
        seekbar.setProgress(band.getProgress());
        seekbar.setListener(new VerticalSeekbarListener() {
            @Override
            public void onProgressChanged(int progress) {
                if (EqualizerActivity.this.settings != null) {
                    band.setProgress(progress);
                    EqualizerActivity.this.settings.saveBand(band);
                }
                EqualizerManager.getInstance().setBandLevel((short) index, (short) (band.getMinLevel() + progress));
            }
        });
    }

    /**
     * The int Hz value is widened to float, so results carry a decimal: 60 gives "60.0Hz" and 3600
     * gives "3.6KHz".
     */
    private String formatFrequency(float frequency){
        if (frequency >= 1000){
            return (frequency/1000) + "KHz";
        }
        return frequency + "Hz";
    }

    /**
     * Needs settings to be non-null, which startEqualizer ensures before calling it. Only
     * onStopTracking acts: it shows the value as a percent, stores it and sends it times ten to
     * the effect, so 45 becomes 450.
     */
    private void bindCrollers() {
        bassValueText.setText(settings.getBassStrength() + "%");
        bassCroller.setProgress(settings.getBassStrength());

        virtualizerValueText.setText(settings.getVirtualizerStrength() + "%");
        virtualizerCroller.setProgress(settings.getVirtualizerStrength());
        bassCroller.setListener(new CrollerListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onStartTracking(int progress) {
            }

            @Override
            public void onStopTracking(int progress) {
                bassValueText.setText(progress + "%");
                settings.setBassStrength(progress);
                BassBoost.getInstance().setStrength((short) (progress * 10f));
            }
        });
        virtualizerCroller.setListener(new CrollerListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onStartTracking(int progress) {
            }

            @Override
            public void onStopTracking(int progress) {
                virtualizerValueText.setText(progress + "%");
                settings.setVirtualizerStrength(progress);
                Virtualizer.getInstance().setStrength((short) (progress * 10f));
            }
        });
    }

    /**
     * Rebuilds the preset list from the device and preselects the entry whose upper-cased name
     * equals the name stored in settings. It falls back to position 0 when none match. Picking an
     * item only consumes skipSpinnerEvent; the spinner never applies a preset.
     */
    private void setupPresetSpinner() {
        String presetName = "";
        try {
            presetName = settings.getPresetName();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        int selection = 0;
        final List<EqualizerPreset> presets = new ArrayList<>();
        short count = EqualizerManager.getInstance().getNumberOfPresets();
        try {
            for (short i = 0; i < count; ++i) {
                String name = EqualizerManager.getInstance().getPresetName(i).toUpperCase();
                EqualizerPreset preset = new EqualizerPreset();
                preset.id = i;
                preset.name = name;
                if (name.equals(presetName)) {
                    selection = i;
                }
                presets.add(preset);
            }
            presetSpinner.setPrompt(presetName);
            ArrayAdapter<EqualizerPreset> adapter = new ArrayAdapter<EqualizerPreset>(this, R.layout.spinner_item, presets) {
                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    // Inflates a new row for every dropdown position without reusing convertView.
                    TextView view = (TextView) LayoutInflater.from
                            (parent.getContext()).inflate(R.layout.spinner_item_item, parent, false);
                    view.setText(presets.get(position).name);
                    return view;
                }
            };
            presetSpinner.setAdapter(adapter);
            presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (skipSpinnerEvent) {
                        skipSpinnerEvent = false;
                        return;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Set just before setSelection so the callback it triggers is swallowed in
            // onItemSelected.
            skipSpinnerEvent = true;
            presetSpinner.setSelection(selection, true);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void bindBandSettings() {
        // Binds the five band slots from settings; a null band from settings leaves that seekbar
        // as it was.
        for (int i = 0; i < 5; ++i) {
            bindBand(settings.getBand(i), i, bandTags[i], bandSeekbars[i]);
        }
    }

    private void applyPreset(int index) {
        // Each case stores the scene index in settings and sends the same number to EffectManager.
        // If settings.setPreset throws, the EffectManager call is skipped and the error is only
        // logged. An index outside 0–6 does nothing.
        switch (index) {
            case 0:
                try {
                    settings.setPreset(0);
                    EffectManager.getInstance().setPreset((short) 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    settings.setPreset(1);
                    EffectManager.getInstance().setPreset((short) 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    settings.setPreset(2);
                    EffectManager.getInstance().setPreset((short) 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    settings.setPreset(3);
                    EffectManager.getInstance().setPreset((short) 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    settings.setPreset(4);
                    EffectManager.getInstance().setPreset((short) 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    settings.setPreset(5);
                    EffectManager.getInstance().setPreset((short) 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    settings.setPreset(6);
                    EffectManager.getInstance().setPreset((short) 6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
