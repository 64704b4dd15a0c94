/*
 * Lets the user pick a sleep-timer length from an off option, four fixed presets or a custom
 * minute count, and applies the choice to the SleepTimer singleton when OK is pressed. The six row
 * layouts and six tag images are parallel arrays, so index i in both refers to the same option.
 * selectedIndex uses the same numbering and is shared by selectOption and applyTimer. initViews
 * reads the timer's current duration to preselect the matching option, and a text watcher keeps
 * the custom field between 1 and 720 minutes.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.util.SleepTimer;

public class CustomTimerDialog extends BaseDialog {
    public CustomTimerDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Rows in display order: position 0 is the off option, 1 to 4 are the 10, 20, 30 and 60 minute
     * presets, and 5 is the custom entry, matching the cases in applyTimer.
     */
    private int[] timerLayoutIds = {R.id.layoutNotOpen,
            R.id.layoutTimer_10,
            R.id.layoutTimer_20,
            R.id.layoutTimer_30,
            R.id.layoutTimer_60,
            R.id.tagCustom};


    private int[] tagImageIds = {R.id.image0,
            R.id.image1,
            R.id.image2,
            R.id.image3,
            R.id.image4,
            R.id.image5};

    private TextView cancelButton;
    private TextView okButton;
    private EditText editText;
    /**
     * Index of the option that applyTimer will act on; it defaults to 0, the off option.
     */
    private int selectedIndex = 0;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clamps the custom value: empty or non-numeric text is reset to 1, values below 1
            // become 1, and values above 720 (12 hours) become 720. Each setText re-enters this
            // method with a value inside the range, which then passes unchanged, so the recursion
            // stops after one step.
            try {
                int minutes = Integer.valueOf(editable.toString());
                if (minutes < 1) { //Less than 1 minute
                    editText.setText("1");
                    return;
                }

                if (minutes > 12 * 60) { // More than 12 hours
                    editText.setText("720");
                    return;
                }
            } catch (Exception e) {
                editText.setText("1");
            }
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.dialog_customtime;
    }

    @Override
    void initViews() {
        editText = findViewById(R.id.editText);
        for (int i = 0; i < timerLayoutIds.length; i++) {
            final int j = i;
            LinearLayout layout = findViewById(timerLayoutIds[i]);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(j);
                    if (editText != null) {
                        editText.clearFocus();
                    }
                }
            });
        }

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the custom field selects option 5, so OK uses the typed minutes.
                selectOption(5);
            }
        });

        // The watcher is attached before the saved duration is written into the field below, so an
        // out-of-range stored value is clamped as it is shown.
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard only hides the keyboard; returning true consumes the
                // action, while other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    return true;
                }
                return false;
            }
        });

        selectOption(0);

        long time = SleepTimer.getInstance().getDuration();
        // Milliseconds become whole minutes with truncation: 1,800,000 ms gives 30 and selects the
        // 30-minute preset, 90,500 ms gives 1 and goes to the custom field, and anything under
        // 60,000 ms gives 0 and selects off.
        int minutes = (int) (time / 60 / 1000);


        if (minutes == 0) {
            selectOption(0);
        } else if (minutes == 10) {
            selectOption(1);
        } else if (minutes == 20) {
            selectOption(2);
        } else if (minutes == 30) {
            selectOption(3);
        } else if (minutes == 60) {
            selectOption(4);
        } else {
            // A duration that matches no preset, for example 45 minutes, is shown as text in the
            // custom field.
            editText.setText(minutes + "");
            selectOption(5);
        }
        cancelButton = findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton = findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applyTimer();

                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
        }
    }

    private void selectOption(int index) {
        selectedIndex = index;

        for (int i = 0; i < tagImageIds.length; i++) {
            ImageView tag = findViewById(tagImageIds[i]);
            if (index == i) {
                tag.setSelected(true);
            } else {
                tag.setSelected(false);
            }
        }
    }

    private void applyTimer() {
        // Each preset branch cancels any running timer first, then sets the new duration in
        // milliseconds and starts it again; option 0 only cancels.
        switch (selectedIndex) {
            case 0:
                SleepTimer.getInstance().cancel();
                break;

            case 1:
                SleepTimer.getInstance().cancel();
                SleepTimer.getInstance().setDuration(10 * 60 * 1000);
                SleepTimer.getInstance().start();
                break;

            case 2:
                SleepTimer.getInstance().cancel();
                SleepTimer.getInstance().setDuration(20 * 60 * 1000);
                SleepTimer.getInstance().start();
                break;

            case 3:
                SleepTimer.getInstance().cancel();
                SleepTimer.getInstance().setDuration(30 * 60 * 1000);
                SleepTimer.getInstance().start();
                break;

            case 4:
                SleepTimer.getInstance().cancel();
                SleepTimer.getInstance().setDuration(60 * 60 * 1000);
                SleepTimer.getInstance().start();
                break;

            case 5:
                try {
                    // The custom value is read again from the field. The watcher keeps it within 1
                    // to 720, so the largest product is 720 * 60 * 1000 = 43,200,000 ms, which
                    // fits in an int. If parsing fails, the exception is caught before cancel, so
                    // the timer is left as it was.
                    int minutes = Integer.valueOf(editText.getText().toString());
                    if (minutes == 0) {
                        SleepTimer.getInstance().cancel();
                        return;
                    }
                    SleepTimer.getInstance().cancel();
                    SleepTimer.getInstance().setDuration(minutes * 60 * 1000);
                    SleepTimer.getInstance().start();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
