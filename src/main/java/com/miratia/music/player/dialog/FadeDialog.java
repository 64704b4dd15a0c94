/*
 * Lets the user pick a fade duration of 0 to 6 seconds from seven rows, and commits the choice
 * only on OK. initViews turns the stored millisecond value into a row index and highlights that
 * row. Row taps move the highlight and fadeIndex through highlightFadeOption. OK runs
 * applyFadeDuration, which stores the index times 1000 under the fade key and passes the same
 * value to PlayerController, then closes; cancel closes without storing anything.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.player.PlayerController;

public class FadeDialog extends BaseDialog {

    private int fadeIndex = 0;
    private TextView okButton, cancelButton;

    /**
     * Rows in index order, where position i stands for i seconds; imageIds lists the matching
     * indicator at the same position.
     */
    private int[] layoutIds = new int[]{
            R.id.layoutNotOpen,

            R.id.layoutTimer_1s,
            R.id.layoutTimer_2s,
            R.id.layoutTimer_3s,
            R.id.layoutTimer_4s,
            R.id.layoutTimer_5s,
            R.id.layoutTimer_6s
    };

    private int[] imageIds = new int[]{
            R.id.image0,

            R.id.image1,
            R.id.image2,
            R.id.image3,
            R.id.image4,
            R.id.image5,
            R.id.image6
    };

    public FadeDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    void initViews() {
        // The stored value is in milliseconds, and integer division turns it into a row, so 3000
        // becomes 3 and 2500 becomes 2. A value of 7000 or more gives an index with no row, so no
        // image is drawn as selected.
        fadeIndex = AppSettings.getInt(getContext(), "_key_music_fade_duration_", 0) / 1000;
        okButton = findViewById(R.id.ok_button);
        cancelButton = findViewById(R.id.cancel_button);

        for (int i = 0; i < layoutIds.length; i++) {
            // Copied into a final local because the anonymous listener can only capture final
            // variables.
            final int layoutIndex = i;
            findViewById(layoutIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightFadeOption(layoutIndex);
                }
            });
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFadeDuration();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        highlightFadeOption(fadeIndex);
    }

    /**
     * Marks only the image at index as selected and clears the others; the row layouts themselves
     * are never selected. An index outside 0 to 6 leaves every image cleared.
     */
    private void highlightFadeOption(int index) {
        fadeIndex = index;
        for (int i = 0; i < imageIds.length; i++) {
            ImageView image = findViewById(imageIds[i]);
            if (index == i)
                image.setSelected(true);
            else
                image.setSelected(false);
        }
    }

    private void applyFadeDuration() {
        // Case i stores and sends i times 1000 ms, so index 4 gives 4000. An index with no case
        // stores and sends nothing.
        switch (fadeIndex) {
            case 0: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 0);
                PlayerController.getInstance().setFadeDuration(0);
                break;
            }
            case 1: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 1000);
                PlayerController.getInstance().setFadeDuration(1000);
                break;
            }
            case 2: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 2000);
                PlayerController.getInstance().setFadeDuration(2000);
                break;
            }
            case 3: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 3000);
                PlayerController.getInstance().setFadeDuration(3000);
                break;
            }
            case 4: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 4000);
                PlayerController.getInstance().setFadeDuration(4000);
                break;
            }
            case 5: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 5000);
                PlayerController.getInstance().setFadeDuration(5000);
                break;
            }
            case 6: {
                AppSettings.put(getContext(), "_key_music_fade_duration_", 6000);
                PlayerController.getInstance().setFadeDuration(6000);
                break;
            }
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_fade;
    }
}
