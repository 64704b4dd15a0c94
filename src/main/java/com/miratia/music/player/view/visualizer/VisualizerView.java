/*
 * Custom View that holds the latest raw waveform and FFT bytes, redraws on each update and lets
 * each renderer paint over the one before. link sets a platform Visualizer to push captures to an
 * outside listener; the view itself gets data only through updateWaveform and updateFft. stopped
 * persists across links. release frees every Visualizer ever linked.
 */
package com.miratia.music.player.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.miratia.music.player.view.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest capture of a linked platform Visualizer through its renderers, in the order
 * they were added.
 */
public class VisualizerView extends View {

    private List<Renderer> renderers = new ArrayList<>();
    /** Every Visualizer linked so far, released together in release. */
    private List<Visualizer> linked = new ArrayList<>();
    /**
     * The active Visualizer; setStopped toggles only this one.
     */
    private Visualizer visualizer = null;
    private byte[] waveform = null;
    private byte[] fft = null;
    /**
     * Survives link, so a Visualizer linked while stopped starts disabled.
     */
    private boolean stopped = false;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
        invalidate();
    }

    public void clearRenderers() {
        renderers.clear();
        invalidate();
    }

    /**
     * Sends the captures of visualizer to listener, waveform and FFT, at half the highest rate. The
     * Visualizer linked before stops capturing. The capture size is capped at 512 bytes, the size
     * VisualizerActivity's texture renderer is built for. Throws what the platform throws.
     */
    public void link(Visualizer visualizer, Visualizer.OnDataCaptureListener listener) {
        // Only disabled; the previous one stays in linked until release.
        if (this.visualizer != null && this.visualizer != visualizer) {
            this.visualizer.setEnabled(false);
        }
        // The capture size can only be set while capture is off.
        visualizer.setEnabled(false);
        // Example: a device maximum of 1024 gives 512, and a maximum of 256 gives 256.
        visualizer.setCaptureSize(Math.min(Visualizer.getCaptureSizeRange()[1], 512));
        // The rate is in millihertz, as the platform reports it; both waveform and FFT capture are
        // requested.
        visualizer.setDataCaptureListener(listener, Visualizer.getMaxCaptureRate() / 2, true, true);
        // Capture resumes only when the view is not stopped.
        visualizer.setEnabled(!stopped);
        this.visualizer = visualizer;
        // Keeps a Visualizer linked twice from being released twice.
        if (!linked.contains(visualizer)) {
            linked.add(visualizer);
        }
    }

    /**
     * Stopping turns capture off and keeps the last frame; starting turns it on again.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (visualizer != null) {
            visualizer.setEnabled(!stopped);
        }
    }

    public void updateWaveform(byte[] bytes) {
        waveform = bytes;
        // invalidate needs the UI thread, so a listener called elsewhere must post these updates.
        invalidate();
    }

    public void updateFft(byte[] bytes) {
        fft = bytes;
        invalidate();
    }

    public void release() {
        for (Visualizer v : linked) {
            // Disabled ones are released too; none can be used afterwards.
            v.release();
        }
        linked.clear();
        // setStopped becomes a no-op until the next link; renderers and data stay, so the last
        // frame still draws.
        visualizer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each renderer gets the raw bytes, either possibly null, and the current view size.
        for (Renderer renderer : renderers) {
            renderer.render(canvas, waveform, fft, getWidth(), getHeight());
        }
    }
}
