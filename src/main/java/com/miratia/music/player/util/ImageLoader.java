/*
 * Puts cover images into ImageViews through Glide, either plain with a placeholder or blurred
 * through a private transformation. The blur shrinks the bitmap and runs a horizontal, then a
 * vertical box pass over its packed ARGB pixels. It returns the small result for the view to
 * stretch.
 */
package com.miratia.music.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Loads covers into ImageViews with Glide. The path may be a file path or a content uri.
 */
public final class ImageLoader {

    /**
     * The placeholder shows while loading and stays when the path is null or cannot be read.
     */
    public static void loadImage(Context context, ImageView view, String path, int placeholderRes) {
        Glide.with(context).load(path).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    /**
     * Loads the image blurred, for backgrounds.
     */
    public static void loadBlur(Context context, ImageView view, String path) {
        Glide.with(context).load(path).bitmapTransform(new BlurTransformation(context)).into(view);
    }

    /**
     * Shrinks the bitmap to an eighth and box-blurs it; the view scales it back up.
     */
    private static final class BlurTransformation extends BitmapTransformation {
        private static final int SCALE = 8;
        private static final int RADIUS = 3;

        BlurTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Integer division gives 0 for sides under 8 pixels, so each side is kept at least 1;
            // a 100x6 image becomes 12x1.
            int width = Math.max(1, toTransform.getWidth() / SCALE);
            int height = Math.max(1, toTransform.getHeight() / SCALE);
            Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] temp = new int[pixels.length];
            // A horizontal pass writes into temp, then a vertical pass writes back into pixels;
            // the two passes make a square box blur.
            blur(pixels, temp, width, height, 1, width);
            blur(temp, pixels, height, width, width, 1);
            // createScaledBitmap returns the input itself when the size is unchanged, so a new
            // bitmap is made rather than writing pixels into the source.
            Bitmap result = small.isMutable() && small != toTransform ? small
                    : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        }

        /**
         * Averages each pixel with its RADIUS neighbours along one direction: "step" moves along a
         * line of "length" pixels, "lineStep" moves to the next of "lines" lines.
         */
        private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
            for (int line = 0; line < lines; line++) {
                int start = line * lineStep;
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    // The window is clamped at the line ends, so edge pixels average fewer
                    // samples: at i = 0 with RADIUS 3, k runs 0..3 and count is 4.
                    for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                        int color = in[start + k * step];
                        // The unsigned shift keeps alpha in 0..255; a signed shift would carry the
                        // top bit into negative sums.
                        a += color >>> 24;
                        r += (color >> 16) & 0xff;
                        g += (color >> 8) & 0xff;
                        b += color & 0xff;
                        count++;
                    }
                    out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
                }
            }
        }

        @Override
        public String getId() {
            // Glide keys its cache on this id, so putting SCALE and RADIUS in it keeps results
            // made with other settings apart.
            return "ImageLoader.BlurTransformation." + SCALE + "." + RADIUS;
        }
    }
}
