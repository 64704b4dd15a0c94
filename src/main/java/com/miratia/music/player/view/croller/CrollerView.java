/*
 * Draws a rotary knob from bitmap resources and turns drags around its centre into a progress
 * value on a 0..max scale. onMeasure sets up the geometry and loads the bitmaps. draw lays out
 * fourteen tick marks along a 300-degree arc that starts at 120 degrees and, when selected, adds a
 * knob marker. onTouchEvent converts touch positions into an angle on that arc. The angle field is
 * shared by touch handling, setProgress and draw, and drags derive progress from it. Listener
 * callbacks fire only from touch events, so setProgress redraws without notifying anyone.
 */
package com.miratia.music.player.view.croller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.miratia.music.player.R;

public class CrollerView extends View {

    /**
     * Chooses the body bitmap and whether the ticks show progress and the knob marker appears;
     * when false, every tick is drawn unlit.
     */
    private boolean isSelected = true;
    private Bitmap bodyActiveBitmap = null;
    private Bitmap bodyBitmap = null;
    private Bitmap activeBitmap = null;
    private Bitmap nativeBitmap = null;
    private Bitmap plusBitmap = null;
    private Bitmap lessBitmap = null;
    /**
     * Source rectangle covering the whole body bitmap, which is stretched into viewBounds when
     * drawn.
     */
    private Rect bodyBounds = null;
    private Rect viewBounds = null;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private int centerX = 0;
    private int centerY = 0;
    private float knobRadius = 0;
    private float radius = 0;
    private RectF ringRect = null;


    private int max = 100;
    private int progress = 50;
    /**
     * Knob position in degrees past startAngle; touch handling keeps it within 0..300, and draw
     * snaps anything above 290 up to 300.
     */
    private int angle = 0;
    /**
     * Angles are 0 at the right and grow clockwise on screen because y points down, so the arc
     * starts below-left at 120 and ends at 420, which is below-right at 60.
     */
    private int sweepAngle = 300;
    private int startAngle = 120;

    private Paint paint = null;
    private CrollerListener listener = null;

    public CrollerView(Context context) {
        super(context);
    }

    public CrollerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CrollerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes without checking the spec mode.
        viewWidth  = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Bitmaps are loaded here on the first measure, and again after recycleBitmaps, because
        // initBitmaps fills only null fields.
        initBitmaps();

        viewBounds = new Rect(0,0,viewWidth, viewHeight);

        // Padding is 5% of the integer half-width. For a 400px-wide view, padding is 10, the tick
        // radius is 200 - 10 - 9 = 181 and the knob radius is 100 - 10 = 90.
        float padding = (viewBounds.width() / 2) * 0.05f;
        radius = ((viewWidth / 2) - padding) - 9.0f;
        ringRect = new RectF(padding, padding, viewBounds.width() - padding, viewBounds.height() - padding);

        // The centre is used by polarX/polarY for drawing and by onTouchEvent for the touch angle.
        centerX = viewWidth/2;
        centerY = viewHeight/2;

        knobRadius = (viewBounds.width() / 2) * 0.5f - padding;

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Decodes each bitmap only while its field is null, so repeated measure passes reuse the same
     * objects; bodyBounds comes from the active body bitmap and is used for both body bitmaps.
     */
    private void initBitmaps(){
        if (bodyActiveBitmap == null){
            bodyActiveBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_croller_body_active);
            bodyBounds = new Rect(0,0,bodyActiveBitmap.getWidth(), bodyActiveBitmap.getHeight());
        }

        if (bodyBitmap == null){
            bodyBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_croller_body_active);
        }


        if (activeBitmap == null){
            activeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_croller_active);
        }


        if (nativeBitmap == null){
            nativeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_croller_native);
        }


        if (lessBitmap == null){
            lessBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_less);
        }


        if (plusBitmap == null){
            plusBitmap= BitmapFactory.decodeResource(getResources(), R.mipmap.ic_plus);
        }


        if (paint == null){
            paint = new Paint();
            paint.setStrokeWidth(12.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Log.e("11111",angle+"----"+startAngle+(startAngle/2));

         try{
            if (isSelected){
                canvas.drawBitmap(bodyActiveBitmap, bodyBounds, viewBounds, null);
            }
            else{
                canvas.drawBitmap(bodyBitmap, bodyBounds, viewBounds, null);
            }



             // Turns the angle into a count of lit ticks out of 14: thirteen steps over 300
             // degrees, plus one so the first tick is always lit. For angle 150, 150/300*13 = 6.5
             // truncates to 6, giving 7 lit ticks and 7 unlit.
             int activeTick = 0;
             activeTick = (int)((angle / 300f) * 13);
             if (angle < 22.5f)
                 activeTick = 0;
             if (angle > 290){
                 angle = 300;
                 activeTick = 13;
             }
             activeTick++;


             if (isSelected){
                 // Lit ticks sit every 22.5 degrees from startAngle, each centred on its polar
                 // point; the angle is truncated to whole degrees first, so the second tick at
                 // 142.5 is drawn at 142.
                 for(int k = 0; k < activeTick; k++){

                     canvas.drawBitmap(plusBitmap, polarX(radius, (int)(startAngle + (22.5 * k))) - (lessBitmap.getWidth()/2),
                             polarY(radius, (int)(startAngle + (22.5 * k))) - (lessBitmap.getHeight()/2), null);

                     Log.e("11111","++++");

                 }

                 // Unlit ticks continue the same spacing from the first unlit slot, so the two
                 // loops together fill the 14 positions from 120 to 412.5 degrees.
                 for (int m = 0; m < (14 - activeTick); m++){

                     canvas.drawBitmap(lessBitmap, polarX(radius, (int)(startAngle + (22.5 * activeTick) + (22.5 * m))) - (lessBitmap.getWidth()/2),
                             polarY(radius, (int)(startAngle + (22.5 * activeTick) + (22.5 * m))) - (lessBitmap.getHeight()/2), null);

                     Log.e("11111","---");

                 }

                 // the knob is only drawn in the selected state
                 if (isSelected)
                     canvas.drawBitmap(activeBitmap, polarX(knobRadius, angle + startAngle) - (activeBitmap.getWidth()/2), polarY(knobRadius, angle + startAngle) - (activeBitmap.getHeight()/2), null);
                 else
                     canvas.drawBitmap(nativeBitmap, polarX(knobRadius, angle + startAngle) - (nativeBitmap.getWidth()/2), polarY(knobRadius, angle + startAngle) - (nativeBitmap.getHeight()/2), null);
             }
             else{

                 // When not selected, all 14 positions use the unlit bitmap regardless of the
                 // angle.
                 for (int m2 = 0; m2 < 14; m2++){
                     canvas.drawBitmap(lessBitmap, polarX(radius, (int)(startAngle + (22.5 * m2))) - (lessBitmap.getWidth()/2),
                             polarY(radius, (int)(startAngle + (22.5 * m2))) - (lessBitmap.getHeight()/2), null);
                     Log.e("11111","---");
                 }
             }

        }
        catch(NullPointerException ex){
            // The bitmap fields are null before the first onMeasure and after recycleBitmaps;
            // dereferencing them throws, and the exception is printed and the rest of the frame is
            // left undrawn.
            ex.printStackTrace();
        }
	}

    /**
     * Converts polar coordinates around the centre into pixels, truncated to int; angle 0 lands
     * radius pixels right of centre and angle 90 lands radius pixels below it.
     */
    private int polarX(float radius, int angle) {
        return (int)(centerX + radius * Math.cos(angle * Math.PI / 180.0));
    }

    private int polarY(float radius, int angle) {
        return (int)(centerY + radius * Math.sin(angle * Math.PI / 180.0));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x, y;

        // DOWN, UP and CANCEL only report the current progress; MOVE is the only action that
        // changes angle and progress.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Notify start tracking
                if (listener != null) {
                    listener.onStartTracking(progress);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Notify stop tracking
                if (listener != null) {
                    listener.onStopTracking(progress);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();

                // Angles up to startAngle/2 (60) are pushed past 360 so the arc reads continuously
                // from 120 to 420; angles strictly between 60 and 120, the gap below the centre,
                // are rejected without any update. A touch straight right of centre gives 0, then
                // 360, so angle 240 and progress 240*100/300 = 80.
                int touchAngle = angleOfTouch(centerX, centerY, x, y);
                if (touchAngle <= (startAngle / 2)) {
                    touchAngle += 360;
                }
                if (touchAngle > (startAngle / 2) && touchAngle < startAngle) {
                    return false;
                }

                angle = touchAngle - startAngle;
                // Progress from touch is on a 0..max scale: with max 100, angle 150 gives 50.
                progress = (int) (((1.0f * angle) * max) / sweepAngle);
                invalidate();

                if (listener != null) {
                    listener.onProgressChanged(progress);
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    // Angle of the touch point around the center in degrees, clockwise on screen from the positive x axis
    private int angleOfTouch(float centerX, float centerY, float x, float y) {
        double angle = 0;
        // a is zero whenever centerX is nonzero, so tanValue reduces to atan(|dy/dx|) in degrees,
        // the acute angle to the horizontal, and the branches below place it in its quadrant.
        double a = (double) (centerY - centerY) / (2 * centerX - centerX);
        double a1 = (double) (y - centerY)
                / (x - centerX);
        double tanValue = Math.atan(Math.abs(a - a1) / (a * a1 + 1)) / Math.PI * 180;
        // Example: a touch up and to the right with dy = -dx gives tanValue 45 and angle 315; a
        // touch exactly at the centre falls through to 0.
        if (x > centerX && y < centerY) {
            angle = 360 - tanValue;
        } else if (x > centerX && y > centerY) {
            angle = tanValue;
        } else if (x < centerX && y > centerY) {
            angle = 180 - tanValue;
        } else if (x < centerX && y < centerY) {
            angle = 180 + tanValue;
        } else if (x == centerX && y < centerY) {
            angle = 270;
        } else if (x == centerX && y > centerY) {
            angle = 90;
        } else {
            angle = 0;
        }
        return (int) angle;
    }



    public int getMax() {
        return max;
    }

    /**
     * Changes only the scale used by later touches and setProgress calls; the current angle and
     * progress stay as they are and no redraw is requested.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Derives the angle on the same 300-degree sweep, so 50 of 100 gives 150; the value is not
     * clamped and the listener is not called.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        angle = (int)(this.progress * 1.0f / this.max * sweepAngle);

        invalidate();
    }

    public void setIsSelectedStatus(boolean isSelected){
        this.isSelected = isSelected;
        invalidate();
    }



    public void setListener(CrollerListener listener) {
        this.listener = listener;
    }

    /**
     * Recycles each live bitmap and nulls its field so the next onMeasure decodes fresh copies;
     * clearing the paint and listener also stops all further callbacks.
     */
    public void recycleBitmaps(){

        if (bodyActiveBitmap != null && !bodyActiveBitmap.isRecycled()){
            bodyActiveBitmap.recycle();
            bodyActiveBitmap = null;
        }

        if (bodyBitmap != null && !bodyBitmap.isRecycled()){
            bodyBitmap.recycle();
            bodyBitmap = null;
        }

        if (nativeBitmap != null && !nativeBitmap.isRecycled()){
            nativeBitmap.recycle();
            nativeBitmap = null;
        }

        if (activeBitmap != null && !activeBitmap.isRecycled()){
            activeBitmap.recycle();
            activeBitmap = null;
        }

        if (lessBitmap != null && !lessBitmap.isRecycled()){
            lessBitmap.recycle();
            lessBitmap = null;
        }

        if (plusBitmap != null && !plusBitmap.isRecycled()){
            plusBitmap.recycle();
            plusBitmap = null;
        }

        paint = null;
        setListener(null);

    }


}
