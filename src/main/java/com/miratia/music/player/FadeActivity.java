/*
 * Lets the user pick a fade duration: off, 2, 4, 6 or 10 seconds, or a typed number of seconds.
 * init restores the choice from the millisecond value stored under "_key_music_fade_duration_".
 * Tapping an option or the field moves a single selection. onConfirm turns the choice into
 * milliseconds, stores it and passes it to PlayerController before closing. The typed field is
 * clamped only while the screen is visible.
 */
package com.miratia.music.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.util.AppSettings;

public class FadeActivity extends BaseActivity {

    private EditText timerInput;

    /**
     * Only this path stores the duration; leaving the screen any other way keeps the old value.
     */
    public void onConfirm(View view) {
        saveFadeDuration();
        finish();
    }

    /**
     * Array position is the option index shared by selectOption and saveFadeDuration; position 5
     * is the typed value.
     */
    private int[] optionIds = new int[]{R.id.layoutNotOpen, R.id.layoutTimer_10, R.id.layoutTimer_20,
            R.id.layoutTimer_30, R.id.layoutTimer_60, R.id.tagCustom};
    private View[] optionViews = new View[6];
    private int selectedOption = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fade);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The watcher is attached here rather than in init, so the text set while restoring in
        // onCreate is not clamped.
        timerInput.addTextChangedListener(inputWatcher);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timerInput != null)
            timerInput.removeTextChangedListener(inputWatcher);
    }

    @Override
    protected void onDestroy() {
        inputWatcher = null;
        super.onDestroy();
    }

    // keeps the custom duration between 1 and 20 seconds
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Empty or non-numeric text, including a cleared field, throws and resets to "1".
                // setText runs this method again, but with an in-range value, so it stops there.
                int value = Integer.valueOf(s.toString());
                if (value < 1) {
                    timerInput.setText("1");
                } else if (value > 20) {
                    timerInput.setText("20");
                }
            } catch (Exception e) {
                timerInput.setText("1");
            }
        }
    };

    @Override
    protected void init() {
        timerInput = findViewById(R.id.editText);

        for (int i = 0; i < optionIds.length; ++i) {
            optionViews[i] = findViewById(optionIds[i]);
            final int index = i;
            optionViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(index);
                    if (timerInput != null) timerInput.clearFocus();
                }
            });
        }
        timerInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(5);
            }
        });
        // The first tap on the field only focuses it and sends no click.
        timerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) selectOption(5);
            }
        });

        selectOption(0);
        // Stored milliseconds go through integer division, so 2500 becomes 2 and selects the
        // 2-second option, as does the 2000 default. A value with no option, such as 15000, is
        // written into the field as 15 and selects the typed option.
        int fadeTime = AppSettings.getInt(this, "_key_music_fade_duration_", 2000) / 1000;
        if (fadeTime == 0) {
            selectOption(0);
        } else if (fadeTime == 2) {
            selectOption(1);
        } else if (fadeTime == 4) {
            selectOption(2);
        } else if (fadeTime == 6) {
            selectOption(3);
        } else if (fadeTime == 10) {
            selectOption(4);
        } else {
            timerInput.setText(fadeTime + "");
            selectOption(5);
        }
    }

    private void selectOption(int index) {
        selectedOption = index;
        for (int i = 0; i < optionViews.length; ++i) {
            if (index == i) {
                optionViews[i].setSelected(true);
            } else {
                optionViews[i].setSelected(false);
            }
        }
    }

    private void saveFadeDuration() {
        switch (selectedOption) {
            case 0:
                AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 0);
                PlayerController.getInstance().setFadeDuration(0);
                break;
            case 1:
                AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 2000);
                PlayerController.getInstance().setFadeDuration(2000);
                break;
            case 2:
                AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 4000);
                PlayerController.getInstance().setFadeDuration(4000);
                break;
            case 3:
                AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 6000);
                PlayerController.getInstance().setFadeDuration(6000);
                break;
            case 4:
                AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 10000);
                PlayerController.getInstance().setFadeDuration(10000);
                break;
            case 5:
                try {
                    // The typed seconds are multiplied by 1000, so 7 becomes 7000. Text that fails
                    // to parse leaves the stored duration and the player unchanged.
                    int value = Integer.valueOf(timerInput.getText().toString());
                    if (value == 0) {
                        AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", 0);
                        PlayerController.getInstance().setFadeDuration(0);
                        return;
                    }
                    value *= 1000;
                    AppSettings.put(FadeActivity.this, "_key_music_fade_duration_", value);
                    PlayerController.getInstance().setFadeDuration(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
