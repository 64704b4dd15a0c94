/*
 * Shows one album's tracks by giving FolderContentActivity a MediaStore query keyed by the album
 * id.
 */
package com.miratia.music.player;

import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MusicLoader;

import java.util.ArrayList;

/**
 * Lists the songs of one album, started with its "id" and its name as "title". Everything but the
 * query is FolderContentActivity's.
 */
public class AlbumContentsActivity extends FolderContentActivity {

    @Override
    protected ArrayList<Music> queryMusics(String title) {
        // The title argument goes unused; only the "id" extra selects which album's rows come
        // back.
        return MusicLoader.getAlbumMusics(App.getInstance(), getIntent().getStringExtra("id"));
    }
}
