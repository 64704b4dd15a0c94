/*
 * Collects one line of text. The confirm button hands the field's current text to callback as a
 * String, the cancel button calls onCancel, and both then dismiss the dialog. callback is
 * inherited and is checked for null before each use, so the dialog also works with no listener
 * set.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

import com.miratia.music.player.R;

/**
 * A single text field with cancel and confirm buttons, which report through callback when
 * one is set.
 */
public final class InputDialog extends BaseDialog {
    private EditText inputField;

    public InputDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    void initViews() {
        inputField = findViewById(R.id.edittext);
        findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
                // Runs after the callback, so the dialog is still showing while onCancel runs.
                dismiss();
            }
        });
        findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The text is read at tap time, and an empty field yields an empty string
                    // rather than null.
                    callback.onConfirm(inputField.getText().toString());
                }
                dismiss();
            }
        });
    }

    @Override
    int getLayoutId() {
        return R.layout.input_dialog;
    }
}
