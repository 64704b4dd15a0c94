/*
 * Built for one surface size by a RendererCallback and called by TextureRenderer for each frame.
 * It clears to black, draws the FFT bars through BarRenderer.drawBars, then the waveform through a
 * WaveRenderer with a fixed colour. The spectrum buffer is reused between frames and reallocated
 * only when the point count changes.
 */
package com.miratia.music.player.view.texture.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.miratia.music.player.util.DensityUtils;
import com.miratia.music.player.view.visualizer.FftSpectrum;
import com.miratia.music.player.view.visualizer.WaveformData;
import com.miratia.music.player.view.visualizer.renderer.BarRenderer;
import com.miratia.music.player.view.visualizer.renderer.WaveRenderer;

/**
 * Draws a whole frame of a width x height surface: a dark background, the spectrum as bars
 * rising from the bottom and the waveform as a line over them.
 */
public class SurfaceRenderer {

    private int width;
    private int height;
    private Paint barPaint = new Paint();
    private WaveRenderer waveRenderer;
    /**
     * Sized to points on first use and reused while points stays the same.
     */
    private float[] spectrum = null;

    public SurfaceRenderer(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        barPaint.setColor(Color.argb(255, 92, 143, 222));
        Paint wavePaint = new Paint();
        wavePaint.setColor(Color.argb(255, 222, 92, 143));
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
        // With cycleColor off the wave keeps one colour.
        waveRenderer = new WaveRenderer(wavePaint, false);
    }

    /**
     * Either data may be null before its first capture. The spectrum is resampled to points bars.
     */
    public void render(Canvas canvas, WaveformData waveform, FftSpectrum fft, int points) {
        canvas.drawColor(Color.BLACK);
        // Zero or negative points skip the bars, avoiding a zero-length buffer and a division by
        // zero.
        if (fft != null && points > 0) {
            if (spectrum == null || spectrum.length != points) {
                spectrum = new float[points];
            }
            // Example: width 1080 and 64 points give 16.875-pixel slots and 15.875-pixel bars,
            // leaving about a pixel between them; never thinner than 1.
            barPaint.setStrokeWidth(Math.max(1f, width / (float) points - 1));
            BarRenderer.drawBars(canvas, fft, spectrum, width, height, barPaint);
        }
        if (waveform != null) {
            // WaveRenderer ignores the FFT argument, so null is passed.
            waveRenderer.render(canvas, waveform.getBytes(), null, width, height);
        }
    }
}
