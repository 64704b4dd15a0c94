/*
 * Factory hook that TextureRenderer calls with a context and surface size; a subclass builds a
 * SurfaceRenderer and passes it to setRenderer, and TextureRenderer reads the package-private
 * field on each frame.
 */
package com.miratia.music.player.view.texture.core;

import android.content.Context;

import com.miratia.music.player.view.texture.renderer.SurfaceRenderer;

/**
 * Builds the renderer of a TextureRenderer for the size of its surface. onCreateRenderer is called
 * whenever that size is known or changes, and hands the new renderer to setRenderer.
 */
public abstract class RendererCallback {

    /**
     * Null until setRenderer is called; until then TextureRenderer draws nothing.
     */
    SurfaceRenderer renderer = null;

    public abstract void onCreateRenderer(Context context, int width, int height);

    public void setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }
}
