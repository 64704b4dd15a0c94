/*
 * Draws a circular progress ring: a translucent white circle as the track and a yellow arc that
 * starts at the top. The arc's sweep is progress/max of 360 degrees. The size and radius come from
 * onMeasure, and setMax and setProgress each trigger a redraw.
 */
package com.miratia.music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.miratia.music.player.util.DensityUtils;

public class CircleProgress extends View {

    private int width = 0;
    private int height = 0;
    private Paint paint = null;
    private int max = 100;
    /**
     * Starts equal to max, so a fresh view shows a full ring.
     */
    private int progress = 100;
    private int strokeWidth = 2;
    private int radius = 0;
    private RectF arcRect = null;

    public CircleProgress(Context context) {
        super(context);
        initPaint();
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // The radius is half the shorter side minus a 10dp margin. For example, a 200×160 px view
        // at density 1 gets 80 − 10 = 70 px.
        radius = width > height ? height / 2 : width / 2;
        radius -= DensityUtils.dpToPx(getContext(), 10);
        setMeasuredDimension(width, height);
    }

    private void initPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // Replaces the default of 2 with 2dp converted to pixels for this screen.
            strokeWidth = DensityUtils.dpToPx(getContext(), 2);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        paint.setColor(Color.parseColor("#96ffffff"));
        canvas.drawCircle(width / 2, height / 2, radius - strokeWidth, paint);

        paint.setColor(Color.parseColor("#fcd439"));
        // Float math avoids integer truncation. Progress 25 of max 100 gives 0.25 × 360 = 90
        // degrees, a quarter ring clockwise from -90, which is the top.
        float sweepAngle = (progress * 1.0f) / max * 360;
        // The bounds are computed once from the size seen at the first draw and are not recomputed
        // after a later remeasure. They are inset by the stroke width to match the track circle's
        // radius.
        if (arcRect == null) {
            arcRect = new RectF(width / 2 - radius + strokeWidth, height / 2 - radius + strokeWidth, width / 2 + radius - strokeWidth, height / 2 + radius - strokeWidth);
        }

        canvas.drawArc(arcRect, -90, sweepAngle, false, paint);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
