/*
 * Centered dialog base sized to nine tenths of the screen width, with the same no-title,
 * transparent setup and initViews call as the bottom sheet base. setCallback stores a result
 * callback and returns the dialog for chaining; dismiss clears it.
 */
package com.miratia.music.player.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.miratia.music.player.util.DensityUtils;

public abstract class BaseDialog extends Dialog {

    protected ResultCallback callback = null;

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    public void setContentView(int layoutResID) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 90% of the screen, truncated: a 1080-pixel-wide screen gives 972.
        params.width = (int) (DensityUtils.getScreenWidth(getContext()) * 0.9f);
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
    }

    abstract void initViews();

    abstract int getLayoutId();

    public BaseDialog setCallback(ResultCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void dismiss() {
        // The callback is dropped before dismissal, so a dismissed dialog holds no reference to
        // it.
        callback = null;
        super.dismiss();
    }
}
