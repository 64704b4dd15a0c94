/*
 * Shows six numbered sound effects and an on/off switch, and keeps the highlighted row, the switch
 * icon and the stored preset in step. initViews binds the views and wires a click handler per row
 * and for the switch. It then loads the saved equalizer settings through initEqualizer and draws
 * the saved preset with updateEffectView. A row tap redraws through updateEffectView and passes
 * the number to applyEffect, which pushes it to the settings and EffectManager and saves. The
 * fields enabled and currentEffect are shared by every handler and decide both what is drawn and
 * what the next tap does.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.audio.EffectManager;
import com.miratia.music.player.util.audio.EqualizerBand;
import com.miratia.music.player.util.audio.EqualizerManager;
import com.miratia.music.player.util.audio.EqualizerSettings;

/**
 * Bottom sheet with six sound effects, numbered 1 to 6, and an on/off switch. The switch state is
 * kept under "KEY_EQUALIZER_Switch_DIALOG". The chosen effect is held both in the equalizer
 * settings and in currentEffect.
 */
public class EqualizerDialog extends BaseBottomSheetDialog {
    /**
     * One layout, icon and label per effect, listed in effect order: reverse is 1, pure 2, mega 3,
     * rotate 4, tone 5 and tone low 6. The click handlers and every case of updateEffectView rely
     * on that numbering.
     */
    private LinearLayout reverseLayout, pureLayout, megaLayout, rotateLayout, toneLayout, toneLowLayout;
    /**
     * switchView shows the on/off state through its selected flag, which updateEffectView sets
     * again from enabled on each call.
     */
    private ImageView reverseImage, pureImage, megaImage, rotateImage, toneImage, toneLowImage, switchView;
    private TextView reverseText, pureText, megaText, rotateText, toneText, toneLowText, titleView;
    /**
     * In-memory copy of the switch flag. It is read from AppSettings once in initViews, and
     * written back only by the switch handler and the turn-off branches of the row handlers. While
     * it is false, updateEffectView draws every row unselected whatever preset it gets.
     */
    private boolean enabled;
    /**
     * Stays null until initEqualizer runs; initEqualizer tests for null so the settings are built
     * and loaded once per dialog instance.
     */
    private EqualizerSettings equalizerSettings = null;
    /**
     * Number of the last effect that applied without an exception, 0 meaning none. Only
     * applyEffect and initEqualizer change it, and each row handler compares against it to tell a
     * repeat tap from a new choice.
     */
    int currentEffect;

    public EqualizerDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Wires all handlers first and loads the equalizer last. The handlers read enabled and
     * currentEffect only when tapped, so they see the values initEqualizer sets even though they
     * are created before it runs.
     */
    @Override
    void initViews() {
        switchView = findViewById(R.id.eff_dialog_swicth);
        reverseLayout = findViewById(R.id.lay_reverse);
        pureLayout = findViewById(R.id.lay_pure);
        megaLayout = findViewById(R.id.lay_mega);
        rotateLayout = findViewById(R.id.lay_rotate);
        toneLayout = findViewById(R.id.lay_tone);
        toneLowLayout = findViewById(R.id.lay_tonelow);
        reverseImage = findViewById(R.id.imgreverse);
        pureImage = findViewById(R.id.imgpure);
        megaImage = findViewById(R.id.imgmega);
        rotateImage = findViewById(R.id.imgrotate);
        toneImage = findViewById(R.id.imgtone);
        toneLowImage = findViewById(R.id.imgtonelow);
        reverseText = findViewById(R.id.text_reverse);
        pureText = findViewById(R.id.text_pure);
        megaText = findViewById(R.id.text_mega);
        rotateText = findViewById(R.id.text_rotate);
        toneText = findViewById(R.id.text_tone);
        toneLowText = findViewById(R.id.text_tonelow);
        // A missing key reads as false, so on first use the dialog opens with the switch off and
        // every row drawn plain.
        enabled  = AppSettings.getBoolean(getContext(), "KEY_EQUALIZER_Switch_DIALOG",false);
        switchView.setSelected(enabled);
        titleView = findViewById(R.id.title_eff);


        // Row 1. Example: with currentEffect 3 and enabled true, a tap skips the turn-off branch,
        // draws row 1 as selected, and applyEffect(1) sets currentEffect to 1 and saves the
        // settings.
        reverseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active effect turns the dialog off. This branch only clears the view
                // and stores the flag. It calls neither applyEffect nor the settings, so
                // currentEffect and the settings' preset stay as they were, and turning the
                // switch on again highlights the same row.
                if (currentEffect == 1 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                // enabled must be true before updateEffectView runs, since that method reads it
                // and would draw every row plain while it is false. The switch key in AppSettings
                // is not written on this path.
                enabled = true;
                updateEffectView(1);
                applyEffect(1);
            }
        });

        // Toggles only the flag, the drawing and the stored switch key. It never calls
        // applyEffect, so EffectManager and the saved preset keep whatever was last applied.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enabled = !enabled;
                switchView.setSelected(enabled);
                if (!enabled) {
                    updateEffectView(0);
                } else {
                    // With currentEffect 0 no row is highlighted. No effect is applied by this.
                    updateEffectView(currentEffect);
                }
                // Written after both branches, so the stored key always holds the new toggle
                // state.
                AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
            }
        });

        // Row 2, same pattern as row 1: a repeat tap while enabled turns the switch off, otherwise
        // row 2 is drawn and applied.
        pureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEffect == 2 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                enabled = true;
                updateEffectView(2);
                applyEffect(2);
            }
        });

        // Row 3. Example: with currentEffect 3 and enabled true, this tap only sets enabled false,
        // draws every row plain and stores the flag.
        megaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEffect == 3 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                enabled = true;
                updateEffectView(3);
                applyEffect(3);

            }
        });

        // Row 4, same pattern as row 1, comparing against 4.
        rotateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEffect == 4 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                enabled = true;
                updateEffectView(4);
                applyEffect(4);

            }
        });

        // Row 5, same pattern as row 1, comparing against 5.
        toneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEffect == 5 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                enabled = true;
                updateEffectView(5);
                applyEffect(5);

            }
        });

        // Row 6, same pattern as row 1, comparing against 6.
        toneLowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentEffect == 6 && enabled) {
                    enabled = false;
                    updateEffectView(0);
                    AppSettings.put(getContext(), "KEY_EQUALIZER_Switch_DIALOG", enabled);
                    return;
                }
                enabled = true;
                updateEffectView(6);
                applyEffect(6);

            }
        });
        // Must run before the next line, which calls into the settings that initEqualizer
        // creates.
        initEqualizer();
        // getPreset returns the loaded preset, or whatever a new EqualizerSettings holds when load
        // threw. If the stored switch flag was false, the rows are drawn plain whatever this value
        // is.
        updateEffectView(equalizerSettings.getPreset());
    }

    /**
     * Draws one effect as chosen: its layout is selected, its icon swaps to the _p variant, its
     * text turns A6, and the title shows that effect's name. Every other row gets its plain icon
     * and A3 text. When enabled is false, or preset is 0, all rows are plain and the title reads
     * None. A preset outside 0 to 6 matches no case, so only the switch icon updates and the rows
     * and title keep their previous look.
     */
    private void updateEffectView(int preset) {
        // Set first on every call so the switch icon follows enabled, including on the
        // early-return path below.
        switchView.setSelected(enabled);
        if (!enabled) {
            reverseLayout.setSelected(false);
            pureLayout.setSelected(false);
            megaLayout.setSelected(false);
            rotateLayout.setSelected(false);
            toneLayout.setSelected(false);
            toneLowLayout.setSelected(false);

            reverseImage.setImageResource(R.mipmap.eff_3d);
            pureImage.setImageResource(R.mipmap.eff_pure);
            megaImage.setImageResource(R.mipmap.eff_mega);
            rotateImage.setImageResource(R.mipmap.eff_rotate);
            toneImage.setImageResource(R.mipmap.eff_tone);
            toneLowImage.setImageResource(R.mipmap.eff_tonelow);

            reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
            titleView.setText("None");
            return;
        }
        // Example: preset 4 selects rotateLayout, sets its icon to eff_rotate_p, colours
        // rotateText A6 and sets the title to 3D Rotate, while the other five rows go plain.
        switch (preset) {
            // Same drawing as the disabled branch above. It is reached when the switch is on but
            // no effect has been applied yet, for example when switching on with currentEffect 0.
            case 0:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(false);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d);
                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("None");

                break;
            case 1:
                reverseLayout.setSelected(true);
                pureLayout.setSelected(false);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d_p);

                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("3D Reverse");

                break;
            case 2:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(true);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d);

                pureImage.setImageResource(R.mipmap.eff_pure_p);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("Pure Voice");

                break;
            case 3:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(false);
                megaLayout.setSelected(true);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d);
                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega_p);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("Mega Bass");

                break;
            case 4:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(false);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(true);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d);
                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate_p);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("3D Rotate");

                break;
            case 5:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(false);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(true);
                toneLowLayout.setSelected(false);

                reverseImage.setImageResource(R.mipmap.eff_3d);
                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone_p);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                titleView.setText("Tone High");

                break;
            case 6:
                reverseLayout.setSelected(false);
                pureLayout.setSelected(false);
                megaLayout.setSelected(false);
                rotateLayout.setSelected(false);
                toneLayout.setSelected(false);
                toneLowLayout.setSelected(true);

                reverseImage.setImageResource(R.mipmap.eff_3d);
                pureImage.setImageResource(R.mipmap.eff_pure);
                megaImage.setImageResource(R.mipmap.eff_mega);
                rotateImage.setImageResource(R.mipmap.eff_rotate);
                toneImage.setImageResource(R.mipmap.eff_tone);
                toneLowImage.setImageResource(R.mipmap.eff_tonelow_p);

                reverseText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                pureText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                megaText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                rotateText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneText.setTextColor(ContextCompat.getColor(getContext(), R.color.A3));
                toneLowText.setTextColor(ContextCompat.getColor(getContext(), R.color.A6));
                titleView.setText("Tone Low");

                break;
        }
    }

    /**
     * Sends the preset to both the equalizer settings and EffectManager, then saves the
     * settings. A value outside 0 to 6 changes nothing but is still saved.
     */
    private void applyEffect(int preset) {
        // In each case the settings are set first, then EffectManager, and currentEffect is set
        // last. If either call throws, the exception is printed and currentEffect keeps its old
        // value, so the row handlers go on comparing against the previous effect.
        switch (preset) {
            case 0:
                try {
                    equalizerSettings.setPreset(0);
                    // EffectManager takes a short, hence the cast; every value from 0 to 6 fits
                    // without loss.
                    EffectManager.getInstance().setPreset((short) 0);
                    currentEffect = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    equalizerSettings.setPreset(1);
                    EffectManager.getInstance().setPreset((short) 1);
                    currentEffect = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    equalizerSettings.setPreset(2);
                    EffectManager.getInstance().setPreset((short) 2);
                    currentEffect = 2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    equalizerSettings.setPreset(3);
                    EffectManager.getInstance().setPreset((short) 3);
                    currentEffect = 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:

                try {
                    equalizerSettings.setPreset(4);
                    EffectManager.getInstance().setPreset((short) 4);
                    currentEffect = 4;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:

                try {
                    equalizerSettings.setPreset(5);
                    EffectManager.getInstance().setPreset((short) 5);
                    currentEffect = 5;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:

                try {
                    equalizerSettings.setPreset(6);
                    EffectManager.getInstance().setPreset((short) 6);
                    currentEffect = 6;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Runs after the switch even when a case threw. Example: if equalizerSettings.setPreset(3)
        // succeeds but EffectManager throws, preset 3 is still saved while currentEffect keeps its
        // old value.
        equalizerSettings.save(getContext());
    }

    /**
     * Only forwards to the base class; this dialog releases nothing of its own here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_eff_list;
    }

    /**
     * Creates the settings only on the first call; later calls do nothing. currentEffect is
     * zeroed first, so it stays 0 if load throws.
     */
    private void initEqualizer() {
        if (equalizerSettings == null) {
            equalizerSettings = new EqualizerSettings();
            currentEffect = 0;
            try {
                equalizerSettings.load(getContext());
                // Only reached when load returns normally, so currentEffect then mirrors the
                // stored preset.
                currentEffect = equalizerSettings.getPreset();
            } catch (Exception e) {
                // When load fails, the bands are built from the system equalizer instead. The
                // settings already exist at this point, so addBand always has somewhere to put
                // them.
                addEqualizerBands();
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the band layout from the Equalizer held by EqualizerManager and stores one
     * EqualizerBand per band through addBand, in band order. If no Equalizer is available, it
     * returns without storing any band.
     */
    private void addEqualizerBands() {
        Equalizer eq = EqualizerManager.getInstance().getEqualizer();
        if (eq == null) return;
        // The platform reports the band level range as a two-element array in millibels, minimum
        // first, maximum second.
        short minEQLevel = eq.getBandLevelRange()[0];
        short maxEQLevel = eq.getBandLevelRange()[1];
        short bandsLength = eq.getNumberOfBands();
        for (short i = 0; i < bandsLength; i++) {
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz, and the integer
            // division drops any fraction. Example: 60000 mHz becomes 60, which formatFrequency
            // turns into 60.0Hz.
            int lowerFreq = eq.getCenterFreq(i) / 1000;
            addBand(i, minEQLevel, maxEQLevel, eq.getBandLevel(i), formatFrequency(lowerFreq));
        }
    }

    /**
     * Shifts the level to a zero-based scale: the range is max minus min and the progress is level
     * minus min. Example: min -1500, max 1500 and level 300 give a range of 3000 and a progress of
     * 1800.
     */
    private void addBand(int index, short minLevel, short maxLevel, int level, String label) {
        EqualizerBand band = new EqualizerBand();
        band.setMinLevel(minLevel);
        band.setMaxLevel(maxLevel);
        band.setRange(maxLevel - minLevel);
        band.setProgress(level - minLevel);
        band.setName(label);
        if (equalizerSettings != null)
            equalizerSettings.saveBand(band);
    }

    /**
     * The int argument widens to float, which is why the text always carries a decimal. Example:
     * 14000 gives 14.0KHz and 910 gives 910.0Hz.
     */
    private String formatFrequency(final float frequency) {
        if (frequency >= 1000) {
            return frequency / 1000.0f + "KHz";
        } else {
            return frequency + "Hz";
        }
    }
}
