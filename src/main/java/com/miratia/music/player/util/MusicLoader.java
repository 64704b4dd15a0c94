/*
 * Turns MediaStore audio rows into Music, Artist and Album objects. Every query goes through open,
 * which fixes the table, the column list and the title sort. The IS_MUSIC filter comes in through
 * the selection, and filtered lists extend that selection with bound arguments. Artists and albums
 * are folded from the full song list by id, so no separate MediaStore table is read.
 */
package com.miratia.music.player.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.miratia.music.player.bean.Album;
import com.miratia.music.player.bean.Artist;
import com.miratia.music.player.bean.Music;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's music from MediaStore: every row that IS_MUSIC marks, ordered by title. A
 * query that gives no cursor gives an empty list.
 */
public final class MusicLoader {
    private static final String SELECTION = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    /**
     * Only these columns are read; a new field needs its column added here, or getColumnIndex
     * returns -1 for it.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA
    };

    public static ArrayList<Music> getMusics(Context context) {
        return query(context, SELECTION, null);
    }

    /**
     * Songs whose title or artist contains the query (case-insensitive for ASCII letters); its %
     * and _ are plain characters.
     */
    public static ArrayList<Music> search(Context context, String query) {
        // The backslash is escaped first so the escapes added after it are not doubled; "50%_off"
        // becomes "%50\%\_off%".
        String like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // Both placeholders take the same pattern, and the values go in as arguments, never into
        // the SQL text.
        return query(context, SELECTION + " and (" + MediaStore.Audio.Media.TITLE + " like ? escape '\\' or "
                + MediaStore.Audio.Media.ARTIST + " like ? escape '\\')", new String[]{like, like});
    }

    public static ArrayList<Music> getArtistMusics(Context context, String artistId) {
        // The id comes in as a string and is bound as an argument, so it never enters the SQL
        // text.
        return query(context, SELECTION + " and " + MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{artistId});
    }

    public static ArrayList<Music> getAlbumMusics(Context context, String albumId) {
        return query(context, SELECTION + " and " + MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{albumId});
    }

    /**
     * One artist per artist id, in the order of its first song.
     */
    public static ArrayList<Artist> getArtists(Context context) {
        // Insertion order is kept and rows arrive sorted by song title, so artists appear in the
        // order of their alphabetically first song.
        Map<String, Artist> artists = new LinkedHashMap<>();
        Cursor cursor = open(context, SELECTION, null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                // Only the first row of each id sets the name; later rows under the same id with
                // another name are ignored.
                if (!artists.containsKey(id)) {
                    Artist artist = new Artist();
                    artist.id = id;
                    artist.name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    artists.put(id, artist);
                }
            }
        } finally {
            // Closed in finally so that a failing row read does not leak the cursor.
            cursor.close();
        }
        return new ArrayList<>(artists.values());
    }

    /**
     * One album per album id: title is the album name, url its artist and text its cover uri.
     */
    public static ArrayList<Album> getAlbums(Context context) {
        Map<String, Album> albums = new LinkedHashMap<>();
        Cursor cursor = open(context, SELECTION, null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                if (!albums.containsKey(id)) {
                    Album album = new Album();
                    album.id = id;
                    album.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    album.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // The cover is the album-art uri built from the id whether or not art exists;
                    // when it cannot be read, ImageLoader's placeholder stays.
                    album.cover = coverUri(id);
                    albums.put(id, album);
                }
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(albums.values());
    }

    private static Cursor open(Context context, String selection, String[] selectionArgs) {
        // Every caller checks for a null cursor from the resolver and returns an empty result for
        // it.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArgs, MediaStore.Audio.Media.TITLE);
    }

    private static ArrayList<Music> query(Context context, String selection, String[] selectionArgs) {
        ArrayList<Music> musics = new ArrayList<>();
        Cursor cursor = open(context, selection, selectionArgs);
        if (cursor == null) {
            return musics;
        }
        try {
            while (cursor.moveToNext()) {
                Music music = new Music();
                music.id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                music.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                music.author = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                // The cover uri comes from the row's album id, so every song of one album shares
                // one cover.
                music.pic = coverUri(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                // DATA is the file path that the player opens.
                music.url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                musics.add(music);
            }
        } finally {
            cursor.close();
        }
        return musics;
    }

    /**
     * The album art that MediaStore serves for an album id.
     */
    private static String coverUri(String albumId) {
        return "content://media/external/audio/albumart/" + albumId;
    }
}
