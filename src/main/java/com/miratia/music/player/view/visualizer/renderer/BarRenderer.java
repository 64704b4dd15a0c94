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
        if (fft == null || fft.length < 4) {
            return;
        }
        new FftSpectrum(fft, 0, fft.length).computeSpectrum(divisions, spectrum);
        nextColor();
        float slot = width / (float) divisions;
        for (int i = 0; i < divisions; i++) {
            float x = slot * i + slot / 2;
            float top = height - Math.min(spectrum[i], 1f) * height;
            canvas.drawLine(x, height, x, top, paint);
        }
    }
}
