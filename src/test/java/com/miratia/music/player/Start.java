/*
 * Renders the launcher activity under Robolectric with native graphics and saves the result as a
 * PNG. The device is set up first, then the library is optionally filled from the directory given
 * by the music system property, then MainActivity is built and the services it started are run.
 * The decor view is then measured and laid out at the display size of the configured qualifiers,
 * drawn into a bitmap and written to target/start.png.
 */
package com.miratia.music.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.miratia.music.player.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the device's part, the audio files under -Dmusic=DIR as its media library, then
 * MainActivity, the launcher activity, as Robolectric hosts it; saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Device set-up comes first, because addSongs writes into Device.mediaStore and the
        // activity is built only after both.
        Device.setUp();
        String music = System.getProperty("music");
        // Without the property the library stays empty.
        if (music != null) addSongs(new File(music));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This runs only after setupActivity, so the services the activity started while being
        // created are the ones run here.
        Device.runStartedServices();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation);
        assertNotNull(drawer);
        assertTrue(navigation.getHeaderCount() > 0);

        View screen = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The decor view gets the full display size in pixels. For w411dp-h731dp at xhdpi (density
        // 2.0) that is 822 by 1462.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        assertTrue(activity.findViewById(R.id.viewPager).getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen: " + png);
    }

    /**
     * Walks the tree recursively and matches audio extensions case-insensitively. The title is the
     * name without its last extension, so "Song.live.MP3" gives "Song.live", and the album is the
     * parent folder's name. The pattern needs at least one character before the dot, so a file
     * named just ".mp3" is skipped. listFiles returns null for a path that is not a readable
     * directory, and that adds nothing.
     */
    private static void addSongs(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addSongs(file);
            } else if (name.matches("(?i).+\\.(mp3|m4a|aac|ogg|oga|opus|flac|wav|amr|mid)")) {
                Device.mediaStore.addSong(file.getAbsolutePath(), name.replaceAll("\\.[^.]+$", ""),
                        "<unknown>", dir.getName(), Device.DURATION);
            }
        }
    }
}
