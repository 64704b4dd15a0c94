/*
 * Creates player.db at version 1 with two tables: SONGLIST for named lists, and MENU for song
 * rows, each tagged with the menu_id of the list it belongs to.
 */
package com.miratia.music.player.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "player.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE id is what lets insertSonglist's "insert or ignore" skip duplicate lists.
        db.execSQL("create table if not exists SONGLIST(id varchar(100) UNIQUE, title varchar(100))");
        // MENU has no unique key, so nothing in the schema stops a song from repeating in a list;
        // addToMenu checks for an existing (id, menu_id) row before inserting.
        db.execSQL("create table if not exists MENU(menu_id varchar(100), id varchar(100), author varchar(100), title varchar(100), lrc varchar(100), pic varchar(100), url varchar(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
