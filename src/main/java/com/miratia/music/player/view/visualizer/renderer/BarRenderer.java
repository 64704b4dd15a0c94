/*
 * Renderer layer that turns raw FFT bytes into an FftSpectrum and draws it as bars. The drawing is
 * also a static helper, which SurfaceRenderer calls with its own buffer and paint. An instance
 * keeps one buffer of divisions entries for all frames.
 */
package com.miratia.music.player.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.miratia.music.player.view.visualizer.FftSpectrum;

/**
 * Draws the spectrum as bars rising from the bottom edge, one per division, each as wide as
 * the paint's stroke.
 */
public class BarRenderer extends Renderer {

    private int divisions;
    private float[] spectrum;

    public BarRenderer(Paint paint, int divisions, boolean cycleColor) {
        super(paint, cycleColor);
        this.divisions = divisions;
        spectrum = new float[divisions];
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, int width, int height) {
        // Null or under 4 bytes draws nothing and leaves the colour unchanged.
        if (fft == null || fft.length < 4) {
            return;
        }
        // The colour turns once per drawn frame, before drawing.
        nextColor();
        drawBars(canvas, new FftSpectrum(fft, 0, fft.length), spectrum, width, height, paint);
    }

    /**
     * Resamples fft to spectrum.length bars across width, each rising from the bottom edge.
     */
    public static void drawBars(Canvas canvas, FftSpectrum fft, float[] spectrum, int width, int height,
                                Paint paint) {
        // The buffer is filled in place, and its length sets the number of bars.
        fft.computeSpectrum(spectrum.length, spectrum);
        // Example: width 1000 and 50 bars give 20-pixel slots centred at 10, 30, and so on up to
        // 990.
        float slot = width / (float) spectrum.length;
        for (int i = 0; i < spectrum.length; i++) {
            float x = slot * i + slot / 2;
            // Values above 1 are clamped to full height.
            canvas.drawLine(x, height, x, height - Math.min(spectrum[i], 1f) * height, paint);
        }
    }
}
