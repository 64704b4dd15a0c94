/*
 * Static helpers used across screens: time text, new list ids, sharing a track, opening a store
 * page, and pacing full-screen ads with a process-wide counter.
 */
package com.miratia.music.player.util;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.miratia.music.player.bean.Music;

import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers shared by the screens.
 */
public final class MusicUtils {
    /**
     * A full-screen ad is let through on every FULL_AD_INTERVAL-th call only.
     */
    private static final int FULL_AD_INTERVAL = 5;
    private static int fullAdCalls = 0;

    /**
     * 65000 ms gives "01:05".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3,723,000 ms is 3723 s and gives "62:03".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A new unique id for a song list.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Offers the track's MediaStore uri to the apps that take audio, through the system chooser.
     */
    public static void share(Context context, Music music) {
        // The track id becomes its MediaStore content uri, so the receiving app reads the track
        // through the uri, not the file path.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(music.id));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the uri without holding its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, music.title);
        // Needed because the context may be the application or a service rather than an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Opens the store page of the package; the web page when no store app is installed.
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is now aimed at the web page, so the new-task flag carries over.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static boolean shouldShowFullAd() {
        // Counts every call, whether an ad is shown or not: calls 5, 10 and 15 return true and the
        // rest return false.
        fullAdCalls++;
        return fullAdCalls % FULL_AD_INTERVAL == 0;
    }
}
