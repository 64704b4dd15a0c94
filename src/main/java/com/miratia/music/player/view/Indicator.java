/*
 * Draws a tab-style bar under a ViewPager: the width is split into one equal slot per page, and
 * the current page's slot is filled yellow. setViewPager reads the page count and current page and
 * registers a listener. That listener moves the bar and forwards each selection to an optional
 * PageListener. reset unregisters the listener and drops both references.
 */
package com.miratia.music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class Indicator extends View {

    private int width;
    private int height;
    private ViewPager viewPager = null;
    private int count = 0;
    private int currentIndex = 0;
    private Paint paint = null;
    private PageListener listener = null;

    public Indicator(Context context) {
        super(context);
        initPaint();
    }

    public Indicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public Indicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    private void initPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#fcd439"));
        }
    }

    /**
     * 绑定ViewPager
     */
    public void setViewPager(ViewPager v) {
        if (null == v) {
            throw new IllegalArgumentException("ViewPager can not be null !!!");
        }

        viewPager = v;
        // The count is read only here, so pages added to the adapter later do not change the
        // number of slots. The pager must already have an adapter.
        count = v.getAdapter().getCount();
        currentIndex = v.getCurrentItem();

        // The pager holds this listener, and through it this view, until reset is called.
        viewPager.addOnPageChangeListener(pageChangeListener);
        invalidate();
    }

    /**
     * 释放ViewPager
     */
    public void reset() {
        // count and currentIndex are kept, so after reset the last bar keeps drawing.
        listener = null;
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = null;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The index is updated before the callback, so a redraw triggered from onPageSelected
            // sees the new page.
            currentIndex = position;
            if (listener != null) {
                listener.onPageSelected(position);
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A zero count means no pager is bound yet or the adapter is empty. Returning here avoids
        // dividing by zero.
        if (count == 0) {
            return;
        }
        // Integer division: a width of 1000 with 3 pages gives slots of 333 px, so page 2 spans
        // 666 to 999 and the last pixel stays empty.
        int itemWidth = width / count;
        int left = currentIndex * itemWidth;
        canvas.drawRect(left, 0, left + itemWidth, height, paint);
    }

    public interface PageListener {
        void onPageSelected(int position);
    }
}
