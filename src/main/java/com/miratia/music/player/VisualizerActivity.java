/*
 * Shows the current track's title and author, and draws live audio from the player's audio session
 * in one of two ways: renderers on a VisualizerView in mode 0, or a TextureView-backed renderer in
 * mode 1. While resumed it listens to the player. Once RECORD_AUDIO is granted it binds a
 * Visualizer to the session id and sends its waveform and FFT captures to whichever surface the
 * current mode selects. Session changes rebind through a per-session cache. Mode changes clear and
 * rebuild the renderers so they never stack.
 */
package com.miratia.music.player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.PlayerListenerManager;
import com.miratia.music.player.util.DensityUtils;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.view.visualizer.FftSpectrum;
import com.miratia.music.player.view.visualizer.WaveformData;
import com.miratia.music.player.view.texture.core.RendererCallback;
import com.miratia.music.player.view.texture.core.TextureRenderer;
import com.miratia.music.player.view.texture.renderer.SurfaceRenderer;
import com.miratia.music.player.view.visualizer.VisualizerView;
import com.miratia.music.player.view.visualizer.renderer.BarRenderer;
import com.miratia.music.player.view.visualizer.renderer.WaveRenderer;

import java.util.HashMap;
import java.util.Map;

public class VisualizerActivity extends BaseActivity implements Visualizer.OnDataCaptureListener, PlayerListenerManager.PlayerListener {

    /**
     * Holds one Visualizer per audio session id, so returning to a session that was bound before
     * reuses its instance instead of constructing another.
     */
    private Map<Integer, Visualizer> visualizerMap = new HashMap<>();

    /**
     * The Visualizer most recently linked to visualizerView by bindVisualizer.
     */
    private Visualizer visualizer = null;
    private VisualizerView visualizerView = null;
    private TextView titleView = null;
    private TextView subtitleView = null;

    private TextureView textureView = null;
    private TextureRenderer textureListener = null;
    private RendererCallback surfaceCallback = null;
    /**
     * Set by the first startTextureMode call and never reset, so the TextureRenderer and its
     * listeners are built once and reused on every later switch to mode 1.
     */
    private boolean rendererInitialized = false;
    /** 0 频率条模式，1 纹理渲染模式 */
    private int mode = 0;

    /**
     * Flips between mode 0 and mode 1. Renderers are cleared before setupRenderers runs again, so
     * the view never holds two wave and bar pairs. Texture mode needs no rebuild because
     * startTextureMode returns early after its first run.
     */
    public void onLeft(View v){
        if(mode == 0){
            mode = 1;
            if (visualizerView != null) {
                visualizerView.setVisibility(View.GONE);
                visualizerView.clearRenderers();
            }
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
            }
            startTextureMode();
        }else if (mode == 1) {
            mode = 0;
            if (visualizerView != null) {
                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.clearRenderers();
            }

            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            setupRenderers(visualizerView);
        }
    }
    /**
     * Same toggle as onLeft, so either control switches the mode.
     */
    public void onRight(View v){
        if(mode == 0){
            mode = 1;
            if (visualizerView != null) {
                visualizerView.setVisibility(View.GONE);
                visualizerView.clearRenderers();
            }
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
            }
            startTextureMode();
        }else if (mode == 1) {
            mode = 0;
            if (visualizerView != null) {
                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.clearRenderers();
            }

            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            setupRenderers(visualizerView);
        }
    }




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualize);
        init();
    }

    @Override
    protected void init() {
        visualizerView = findViewById(R.id.visualizerView);
        textureView = findViewById(R.id.textureView);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        // Mode 0 renderers are added at creation, matching the mode value set just after.
        setupRenderers(visualizerView);
        mode = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // With no current track, showMusicInfo dereferences null; the exception is swallowed
            // and the title views keep their layout text.
            Music music = PlayerController.getInstance().getCurrentMusic();
            showMusicInfo(music);
        } catch (NullPointerException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so player callbacks reach this activity only while it
        // is resumed.
        PlayerListenerManager.getInstance().addListener(this);
        // A Visualizer needs RECORD_AUDIO. Without it a request with code 1 is made and nothing is
        // bound; onRequestPermissionsResult does not bind on grant either.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            try {
                int audioSessionId = PlayerController.getInstance().getAudioSessionId();
                bindVisualizer(audioSessionId);
                visualizerView.setStopped(false);
            } catch (RuntimeException e) {
                finish();
            }
        } else {
            ActivityCompat.requestPermissions(VisualizerActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerListenerManager.getInstance().removeListener(this);
        // Drawing stops while the activity is not in front and restarts in onResume.
        visualizerView.setStopped(true);
    }

    @Override
    protected void onDestroy() {
        // -1 matches neither branch of the capture callbacks, so captures that arrive during
        // teardown are ignored.
        mode = -1;
        if (visualizerView != null) {
            visualizerView.clearRenderers();
            visualizerView.release();
        }
        if (visualizerMap != null) {
            visualizerMap.clear();
            visualizerMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // A result that is not exactly one permission with one grant value, as when the
                // arrays come back empty, is treated the same as a denial.
                if (permissions.length != 1 || grantResults.length != 1) {
                    showToast(R.string.permission_not_allowed);
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast(R.string.permission_not_allowed);
                }
                break;
            }
        }
    }

    /**
     * Adds two renderers in the same colour: a 1dp WaveRenderer and a 3dp BarRenderer. The bar
     * paint uses LIGHTEN, so wherever bars and wave line overlap each pixel keeps the lighter
     * colour of the two. A null visualizerView ends in the NullPointerException catch, which only
     * logs.
     */
    private void setupRenderers(VisualizerView visualizerView) {
        try {
            Paint paint = new Paint();
            paint.setStrokeWidth(DensityUtils.dpToPx(VisualizerActivity.this, 1));
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(255, 222, 92, 143));
            WaveRenderer r = new WaveRenderer(paint, true);
            visualizerView.addRenderer(r);

            // overlap with existing renderer
            paint = new Paint();
            paint.setStrokeWidth(DensityUtils.dpToPx(VisualizerActivity.this, 3));
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
            paint.setColor(Color.argb(255, 222, 92, 143));
            BarRenderer barRenderer = new BarRenderer(paint, 32, true);
            visualizerView.addRenderer(barRenderer);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the TextureView to a TextureRenderer on the first call only; later calls return at
     * once because rendererInitialized is already true.
     */
    private void startTextureMode() {
        try {
            if (rendererInitialized) {
                return;
            }
            rendererInitialized = true;

            // Takes the top of the platform's capture size range, caps it at 512 and passes half
            // to TextureRenderer: a maximum of 1024 becomes 512 and then 256.
            int captureSize = Visualizer.getCaptureSizeRange()[1];
            if (captureSize > 512) {
                captureSize = 512;
            }
            textureListener = new TextureRenderer(VisualizerActivity.this, captureSize / 2);
            textureView.setSurfaceTextureListener(textureListener);
            // Each layout change is forwarded as a size change with a null SurfaceTexture, so the
            // renderer tracks the view's current width and height; requestLayout forces a first
            // pass.
            textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    textureListener.onSurfaceTextureSizeChanged(
                            null, view.getWidth(), view.getHeight());
                }
            });
            textureView.requestLayout();
            // When TextureRenderer asks for a renderer, a SurfaceRenderer sized to the given width
            // and height is installed and the options menu is rebuilt.
            surfaceCallback = new RendererCallback() {
                @Override
                public void onCreateRenderer(Context context, int width, int height) {
                    setRenderer(new SurfaceRenderer(context, width, height));
                    invalidateOptionsMenu();
                }
            };
            textureListener.setRendererCallback(surfaceCallback);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the cached Visualizer for this session, or creates one, links it and then caches it.
     * Either way the view is linked with this activity as capture listener, then the current mode
     * is reapplied. A Visualizer is cached only after its constructor and link succeed.
     */
    private void bindVisualizer(int audioSessionId) {
        try {
            if (visualizerMap.containsKey(audioSessionId)) {
                visualizer = visualizerMap.get(audioSessionId);
                visualizerView.link(visualizer, this);
            } else {
                visualizer = new Visualizer(audioSessionId);
                visualizerView.link(visualizer, this);
                visualizerMap.put(audioSessionId, visualizer);
            }
            switchMode(mode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always clears renderers first, so repeated binds do not stack duplicates. Mode 0 shows the
     * VisualizerView and re-adds its renderers; mode 1 shows the TextureView. Any other value,
     * such as -1 after onDestroy, leaves both views as they are with no renderers.
     */
    private void switchMode(int mode) {
        visualizerView.clearRenderers();
        if (mode == 0) {
            visualizerView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
            setupRenderers(visualizerView);
        } else if (mode == 1) {
            visualizerView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            startTextureMode();
        }
    }

    @Override
    public void onProgressChanged(int progress, int total) {

    }

    @Override
    public void onMusicChanged(final Music music) {
        // The update is posted through MainHandler instead of running on the caller's thread; a
        // null track is swallowed as in onStart.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    showMusicInfo(music);
                } catch (NullPointerException e) {
                }
            }
        });
    }

    @Override
    public void onAudioSessionChanged(final int audioSessionId) {
        // Rebinds through bindVisualizer, which reuses a cached Visualizer if this session id was
        // seen before.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                bindVisualizer(audioSessionId);
            }
        });
    }

    @Override
    public void onStateChanged(String state) {

    }





    /**
     * Throws NullPointerException when music is null; both callers catch it.
     */
    private void showMusicInfo(Music music) throws NullPointerException {
        titleView.setText(music.title);
        subtitleView.setText(music.author);
    }





    /**
     * In mode 0 the raw bytes go to visualizerView. In mode 1 they are wrapped as WaveformData
     * with offset 0 and half the array length, e.g. 512 for 1024 bytes. Any other mode drops the
     * capture.
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mode == 0) {
            if (visualizerView != null) {
                visualizerView.updateWaveform(bytes);
            }
        } else if (mode == 1) {
            if (textureListener != null) {
                textureListener.updateWaveform(new WaveformData(bytes, 0, bytes.length / 2));
            }
        }
    }

    /**
     * Routed the same way as waveform data: raw bytes to visualizerView in mode 0, or an
     * FftSpectrum built with offset 0 and half the array length in mode 1.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mode == 0) {
            if (visualizerView != null) {
                visualizerView.updateFft(bytes);
            }
        } else if (mode == 1) {
            if (textureListener != null) {
                textureListener.updateFft(new FftSpectrum(bytes, 0, bytes.length / 2));
            }
        }
    }
}
