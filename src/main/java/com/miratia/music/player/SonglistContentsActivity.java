/*
 * Shows one saved song list's tracks, read through DatabaseManager rather than MediaStore and
 * keyed by the list id.
 */
package com.miratia.music.player;

import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.playlist.DatabaseManager;

import java.util.ArrayList;

/**
 * Lists the songs of one song list, started with its "id" and "title". Everything but the query is
 * FolderContentActivity's.
 */
public class SonglistContentsActivity extends FolderContentActivity {

    @Override
    protected ArrayList<Music> queryMusics(String title) {
        // The title argument goes unused; only the "id" extra selects which list's songs are read.
        return DatabaseManager.getInstance().getMenuSongs(App.getInstance(), getIntent().getStringExtra("id"));
    }
}
