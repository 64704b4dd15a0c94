/*
 * Renderer layer that joins each pair of neighbouring samples with a segment and draws them all in
 * one drawLines call, reusing its point buffer while the sample count stays the same.
 */
package com.miratia.music.player.view.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the waveform as a line across the view, silence (sample 128) on the middle line.
 */
public class WaveRenderer extends Renderer {

    private float[] points = null;

    public WaveRenderer(Paint paint, boolean cycleColor) {
        super(paint, cycleColor);
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, int width, int height) {
        // At least two samples are needed to form one segment.
        if (waveform == null || waveform.length < 2) {
            return;
        }
        // length samples give length - 1 segments of four floats each: x0, y0, x1, y1.
        int n = waveform.length - 1;
        if (points == null || points.length != n * 4) {
            points = new float[n * 4];
        }
        float half = height / 2f;
        for (int i = 0; i < n; i++) {
            // The samples are unsigned 8 bit, so 0 and 255 reach the top and bottom edges.
            points[i * 4] = width * i / (float) n;
            // Example: height 200 gives half 100; sample 0 maps to y 0, 128 to 100 and 255 to
            // about 199.2.
            points[i * 4 + 1] = half + ((waveform[i] & 0xff) - 128) * half / 128f;
            // The last segment ends exactly at width.
            points[i * 4 + 2] = width * (i + 1) / (float) n;
            points[i * 4 + 3] = half + ((waveform[i + 1] & 0xff) - 128) * half / 128f;
        }
        // The hue turns only on frames that draw.
        nextColor();
        canvas.drawLines(points, paint);
    }
}
