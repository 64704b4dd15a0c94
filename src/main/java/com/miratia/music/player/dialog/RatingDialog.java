/*
 * Shows five tappable stars; tapping one highlights it and every star before it, and stores its
 * zero-based index in rating. A five-star choice opens the app's own store page through
 * MusicUtils.openMarket and closes the dialog, either at once or when the positive button is
 * pressed. With a lower rating, the positive button shows a thank-you toast instead.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.miratia.music.player.R;
import com.miratia.music.player.util.MusicUtils;

public final class RatingDialog extends BaseDialog {
    private int[] starIds = {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};
    private ImageView[] stars = new ImageView[5];
    /**
     * Zero-based star index, so 4 means five stars. It starts at 0, which the positive button
     * treats as a lower rating when no star was tapped.
     */
    private int rating = 0;

    public RatingDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_parse;
    }

    @Override
    void initViews() {
        // initialize the stars
        for (int i = 0; i < 5; i++) {
            stars[i] = findViewById(starIds[i]);
            final int index = i;
            stars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rating = index;
                    // update the stars
                    for (int j = 0; j < 5; j++) {
                        // For index 2, stars 0 to 2 are selected and stars 3 and 4 are cleared.
                        if (j <= index) {
                            if (stars[j] != null) {
                                stars[j].setSelected(true);
                            }
                        } else {
                            if (stars[j] != null) {
                                stars[j].setSelected(false);
                            }
                        }
                    }

                    // Tapping the fifth star goes to the store page without waiting for the
                    // positive button.
                    if (rating == 4) {
                        MusicUtils.openMarket(getContext(), getContext().getPackageName());
                        dismiss();
                    }
                }
            });
        }

        findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rating == 4) {
                    MusicUtils.openMarket(getContext(), getContext().getPackageName());
                    dismiss();
                } else {
                    Toast.makeText(getContext(), " Thank You For Your Support", Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        });
    }
}
