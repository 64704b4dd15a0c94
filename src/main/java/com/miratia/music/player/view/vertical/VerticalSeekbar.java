/*
 * Draws a vertical seek bar with a rounded track, a filled progress segment running from the ball
 * down to the bottom, and a ball bitmap. Vertical drags map to progress on a 0..max scale, with
 * max at the top. Touches are handled only while the bar is active: a drag starts with a down
 * inside the view, and each move recomputes progress and requests a redraw. The listener is
 * notified from draw, so every redraw reports the progress, whether it came from a touch,
 * setProgress, setMax or setActive.
 */
package com.miratia.music.player.view.vertical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.miratia.music.player.R;
import com.miratia.music.player.util.DensityUtils;

public class VerticalSeekbar extends View {

    private VerticalSeekbarListener listener = null;

    private int viewWidth = 0;
    private int viewHeight = 0;

    private Bitmap ballBitmap = null;
    private int ballWidth = 0;


    private float cornerRadius = 0;
    private RectF trackRect = null, progressRect = null;
    private RectF touchBounds = null;
    private Paint paint = null;

    private int max = 100;
    private int progress = 50;

    /**
     * Set only by a down inside touchBounds while active, so moves that began elsewhere are
     * ignored.
     */
    private boolean isDragging = false;
    private boolean isActive = false;

    public VerticalSeekbar(Context context) {
        super(context);
        initView();
    }

    public VerticalSeekbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VerticalSeekbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth  = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);

        touchBounds = new RectF(0,0, viewWidth, viewHeight);
    }

    private void initView(){
        // Being clickable makes the base onTouchEvent consume the down, so the move and up events
        // that follow keep arriving.
        setClickable(true);

        if (ballBitmap == null){
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ball_off);
        }

        cornerRadius = DensityUtils.dpToPx(getContext(), 4);

        if (paint == null){
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The track and progress bar are half the ball's width and centred horizontally; they run
        // from half a ball below the top to half a ball above the bottom.
        ballWidth = (int) (0.5f * ballBitmap.getWidth());

        // draw background track
        trackRect = new RectF((viewWidth - ballWidth)/2, ballBitmap.getHeight()/2, (viewWidth + ballWidth)/2, viewHeight - ballBitmap.getHeight()/2);
        paint.setColor(Color.parseColor("#1d1c21"));
        canvas.drawRoundRect(trackRect, cornerRadius,cornerRadius,paint);

        // draw progress part from the ball position down to the bottom of the track
        progressRect = new RectF((viewWidth - ballWidth)/2, (1.0f - (progress*1.0f/max)) * (viewHeight - ballBitmap.getHeight()) + (ballBitmap.getHeight()/2), (viewWidth + ballWidth)/2, viewHeight -  ballBitmap.getHeight()/2);
        if (isActive)
            paint.setColor(Color.parseColor("#fcd439"));
        else
            paint.setColor(Color.parseColor("#96ffffff"));
        canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, paint);

        // The ball's top is (1 - progress/max) * (height - ballHeight), which puts its centre on
        // the progress bar's top. With height 340, a 40px ball and progress 75 of 100, the ball
        // top is at 75 and the bar top at 95.
        canvas.drawBitmap(ballBitmap, (viewWidth - ballBitmap.getWidth())/2, (1.0f - (progress*1.0f/max))* ( viewHeight - ballBitmap.getHeight()) , null);


        // trigger on draw progress change
        if (listener != null){
            listener.onProgressChanged(progress);
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inactive bars skip all drag handling and pass the event straight to the base view.
        if (!isActive)
            return super.onTouchEvent(event);

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (isTouchInside(event.getX(), event.getY())) {
                    isDragging = true;
                    updateProgress(event.getY());
                }
                break;
            // UP and CANCEL both end the drag.
            case MotionEvent.ACTION_UP:
                isDragging = false;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(isDragging)
                    updateProgress(event.getY());

                break;
        }

        return super.onTouchEvent(event);
    }


    private boolean isTouchInside(float touchX, float touchY){
        // touchBounds is null until the first measure, so a down before layout counts as outside.
        if (touchBounds != null){
            return touchBounds.contains(touchX, touchY);
        }
        else{
            return false;
        }
    }


    private void updateProgress(float touchY){
        // Maps the span the ball's centre is drawn over, half a ball below the top to half a ball
        // above the bottom, onto max..0. With height 340, a 40px ball and y 100: (1 - 80/300) *
        // 100 = 73. Touches beyond either end clamp to max or 0.
        progress = (int)((1.0f - (touchY - ballBitmap.getHeight()/2)/(viewHeight - ballBitmap.getHeight())) * max);

        if (progress >= max)
            progress = max;
        else if(progress <= 0)
            progress = 0;

        Log.e("vertical seekbar","progress = " + progress);

        invalidate();
    }



    public int getMax() {
        return max;
    }

    /**
     * Redraws with the new scale; progress itself is neither rescaled nor clamped.
     */
    public void setMax(int max) {
        this.max = max;

        invalidate();

    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stored without clamping, unlike touch input, and reported to the listener on the redraw that
     * follows.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        invalidate();

    }


    public void setListener(VerticalSeekbarListener listener) {
        this.listener = listener;
    }

    /**
     * Decodes a fresh ball bitmap on each call; the active state also enables touch handling and
     * selects the active progress colour.
     */
    public void setActive(boolean active) {
        isActive = active;

        if (isActive){
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ball);
        }
        else{
            ballBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ball_off);
        }


        invalidate();
    }

    /**
     * After release ballBitmap is null while draw reads its size, so setActive has to decode a
     * bitmap again before the bar is next drawn.
     */
    public void release(){
        listener = null;
        if (ballBitmap != null && !ballBitmap.isRecycled()){
            ballBitmap.recycle();
            ballBitmap = null;
        }
    }
}
