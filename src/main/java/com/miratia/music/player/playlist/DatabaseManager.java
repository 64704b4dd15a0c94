/*
 * Provides one shared access point for song lists and their songs in player.db. getInstance hands
 * out a single lazily built manager, and getHelper builds the DatabaseHelper from the context of
 * its first call and reuses it afterward. List rows live in SONGLIST and song rows in MENU, linked
 * by menu_id, so deleting a list also deletes its songs. The read methods catch query errors and
 * return whatever rows were read, which is an empty list if the query fails at once.
 */
package com.miratia.music.player.playlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miratia.music.player.bean.Music;
import com.miratia.music.player.bean.Songlist;

import java.util.ArrayList;

public class DatabaseManager {
    private static DatabaseManager instance;
    private DatabaseHelper helper = null;

    private DatabaseManager() {
    }

    /**
     * Double-checked lock: the outer test skips locking once the instance exists, and the inner
     * test keeps two racing threads from each creating one.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    private DatabaseHelper getHelper(Context context) {
        // Once helper exists, the context passed on later calls is not used.
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        return helper;
    }

    public void insertSonglist(Context context, String id, String title) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // SONGLIST.id is unique, so inserting an id that already exists keeps its old title;
        // renaming goes through updateSonglistTitle.
        db.execSQL("insert or ignore into SONGLIST(id, title) values(?,?)", new String[]{id, title});
    }

    public ArrayList<Songlist> getSonglists(Context context) {
        ArrayList<Songlist> songlists = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getHelper(context).getReadableDatabase();
            cursor = db.rawQuery("select * from SONGLIST", null);
            // The cursor starts before the first row, so the loop visits every row and ends at
            // once on an empty table.
            while (cursor.moveToNext()) {
                Songlist songlist = new Songlist();
                songlist.id = cursor.getString(cursor.getColumnIndex("id"));
                songlist.title = cursor.getString(cursor.getColumnIndex("title"));
                songlists.add(songlist);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return songlists;
    }

    public void updateSonglistTitle(Context context, String id, String newTitle) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // An id with no matching row changes nothing and raises no error.
        db.execSQL("update SONGLIST set title=? where id=?", new String[]{newTitle, id});
    }

    public void deleteSonglist(Context context, String id) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        db.execSQL("delete from SONGLIST where id=?", new String[]{id});
        // The list's songs are removed by menu_id as well, so none of them stay behind in MENU.
        db.execSQL("delete from MENU where menu_id=?", new String[]{id});
    }

    public void addToMenu(Context context, String id, Music music) {
        Cursor cursor = null;
        boolean shouldAdd = true;
        try {
            SQLiteDatabase db = getHelper(context).getReadableDatabase();
            cursor = db.rawQuery("select * from MENU where id=? and menu_id=?", new String[]{music.id, id});
            // shouldAdd starts true, so if the lookup throws, the insert is still tried; only an
            // existing row for this song in this list blocks it.
            shouldAdd = cursor.getCount() <= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // If closing the cursor fails, the method returns without inserting.
                return;
            }
        }
        // Example: adding song "a" to list "L" twice. The first call finds 0 rows and inserts, and
        // the second finds 1 row and skips.
        if (shouldAdd) {
            try{
                SQLiteDatabase db = getHelper(context).getWritableDatabase();
                db.execSQL("insert into MENU(menu_id, id, author, title, lrc, pic, url) values(?,?,?,?,?,?,?)",
                        new String[]{id, music.id, music.author, music.title, music.lrc, music.pic, music.url});
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public void removeFromMenu(Context context, String menuId, String id) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // Removes this song only from this list; the same song stays in any other list.
        db.execSQL("delete from MENU where menu_id=? and id=?", new String[]{menuId, id});
    }

    public ArrayList<Music> getMenuSongs(Context context, String menuId) {
        ArrayList<Music> musics = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getHelper(context).getReadableDatabase();
            // Each Music is rebuilt by column name, so the order of columns in MENU does not
            // matter to this loop.
            cursor = db.rawQuery("select * from MENU where menu_id=?", new String[]{menuId});
            while (cursor.moveToNext()) {
                Music music = new Music();
                music.id = cursor.getString(cursor.getColumnIndex("id"));
                music.author = cursor.getString(cursor.getColumnIndex("author"));
                music.title = cursor.getString(cursor.getColumnIndex("title"));
                music.lrc = cursor.getString(cursor.getColumnIndex("lrc"));
                music.pic = cursor.getString(cursor.getColumnIndex("pic"));
                music.url = cursor.getString(cursor.getColumnIndex("url"));
                musics.add(music);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return musics;
    }

}
