/*
 * Bottom sheet base that inflates the subclass layout at creation, stretches the window to the
 * full screen width with a transparent background, and then calls initViews so subclasses can find
 * their views. It keeps a callback field that dismiss clears; this class has no setter for it.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.miratia.music.player.util.DensityUtils;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog {
    protected ResultCallback callback = null;

    public BaseBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    public void setContentView(int layoutResID) {
        // The no-title feature must be requested before content is set, which Android requires;
        // initViews comes last because the views exist only after inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = DensityUtils.getScreenWidth(getContext());
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
    }

    @Override
    public void dismiss() {
        callback = null;
        super.dismiss();
    }

    abstract int getLayoutId();

    abstract void initViews();
}
