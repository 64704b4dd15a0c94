/*
 * Serves every uri under the media authority from one SQLite audio table created in memory, so
 * image, video and audio uris all read and write the same rows, unlike the device's MediaStore,
 * which keeps these collections apart.
 */
package com.miratia.music.player.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's MediaStore (authority "media") for Robolectric, which has none: one SQLite table
 * of audio rows that answers the app's queries, inserts, updates and deletes on any media uri.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _size INTEGER, mime_type TEXT,"
                + " is_music INTEGER DEFAULT 1, date_added INTEGER, date_modified INTEGER,"
                + " year INTEGER, track INTEGER)");
        return true;
    }

    /** Puts one audio file's row in, the way the media scanner would. */
    public long addSong(String path, String title, String artist, String album, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new java.io.File(path).getName());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ARTIST_ID, idOf("artist", artist));
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, idOf("album", album));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.SIZE, new java.io.File(path).length());
        // Every row is typed audio/mpeg whatever the file's extension, whereas the device's media
        // scanner takes the type from the file itself.
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return db.insert("audio", null, values);
    }

    /** The id that the rows already give this artist or album, or a new one. */
    private long idOf(String column, String name) {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ?",
                new String[]{name});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null,
                null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A collection uri also gets audio/mpeg here, where the device's MediaStore answers a
        // directory type for it.
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    /** A uri that ends in a row id narrows the selection to that row. */
    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = uri.getLastPathSegment();
        return args;
    }
}
