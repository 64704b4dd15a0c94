/*
 * Base class that gives each layer a paint and an optional hue cycle; subclasses draw in render
 * and call nextColor once per drawn frame.
 */
package com.miratia.music.player.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One layer of a VisualizerView. Each frame it gets the latest waveform and FFT bytes of the
 * platform Visualizer (either may still be null) and the size of the view.
 */
public abstract class Renderer {

    protected Paint paint;
    private boolean cycleColor;
    /**
     * Taken from the paint at construction; only the hue changes afterwards, so while cycling, a
     * colour set on the paint later is overwritten at the next frame.
     */
    private float[] hsv = new float[3];

    /**
     * With cycleColor the paint's hue turns one degree on each frame, starting from its colour.
     */
    public Renderer(Paint paint, boolean cycleColor) {
        this.paint = paint;
        this.cycleColor = cycleColor;
        Color.colorToHSV(paint.getColor(), hsv);
    }

    public abstract void render(Canvas canvas, byte[] waveform, byte[] fft, int width, int height);

    protected void nextColor() {
        if (cycleColor) {
            // Example: hue 359 becomes 0, so the cycle repeats every 360 frames.
            hsv[0] = (hsv[0] + 1) % 360;
            // Keeps the paint's current alpha.
            paint.setColor(Color.HSVToColor(Color.alpha(paint.getColor()), hsv));
        }
    }
}
