/*
 * Bridges a TextureView to a SurfaceRenderer. The surface listener methods track the Surface and
 * its size, and a known or changed size asks the callback for a new renderer. Each updateWaveform
 * or updateFft stores its data and redraws at once by locking the surface's canvas, so every frame
 * pairs the newest waveform with the newest spectrum. Calls that come before the surface exists or
 * before a renderer is set only store data.
 */
package com.miratia.music.player.view.texture.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.miratia.music.player.view.visualizer.FftSpectrum;
import com.miratia.music.player.view.visualizer.WaveformData;

/**
 * Draws the latest waveform and spectrum onto a TextureView's surface through the renderer its
 * callback builds. size is the number of spectrum points drawn.
 */
public class TextureRenderer implements TextureView.SurfaceTextureListener {

    private Context context;
    private int size;
    private RendererCallback callback = null;
    private Surface surface = null;
    private int width = 0;
    private int height = 0;
    private WaveformData waveform = null;
    private FftSpectrum fft = null;

    public TextureRenderer(Context context, int size) {
        this.context = context;
        this.size = size;
    }

    public void setRendererCallback(RendererCallback callback) {
        this.callback = callback;
        // Builds at once when the size is already known; otherwise onSurfaceTextureAvailable does
        // it.
        if (width > 0 && height > 0) {
            callback.onCreateRenderer(context, width, height);
        }
    }

    public void updateWaveform(WaveformData data) {
        waveform = data;
        draw();
    }

    public void updateFft(FftSpectrum spectrum) {
        fft = spectrum;
        draw();
    }

    private void draw() {
        // Data arriving now is kept and drawn with the next update that finds everything ready.
        if (surface == null || callback == null || callback.renderer == null) {
            return;
        }
        // A null dirty rectangle locks the whole surface, which the renderer repaints entirely.
        Canvas canvas = surface.lockCanvas(null);
        try {
            callback.renderer.render(canvas, waveform, fft, size);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Wraps the texture so frames can be drawn with a Canvas.
        surface = new Surface(surfaceTexture);
        this.width = width;
        this.height = height;
        if (callback != null) {
            callback.onCreateRenderer(context, width, height);
        }
    }

    /**
     * surfaceTexture may be null: the size alone counts, and a renderer is built only when it
     * differs from the last one.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Example: a change to 1080x600 right after becoming available at 1080x600 is ignored and
        // no renderer is rebuilt.
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        // Zero sizes are stored but build nothing.
        if (callback != null && width > 0 && height > 0) {
            callback.onCreateRenderer(context, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // width and height are kept, so when the surface returns, the available path rebuilds
        // without comparing sizes. true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
