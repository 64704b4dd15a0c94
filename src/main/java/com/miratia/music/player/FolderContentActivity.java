/*
 * Shows the songs in one folder, named by the intent's "title" extra, which also becomes the page
 * title. The first intent and any later one delivered to onNewIntent take the same path.
 * loadMusics filters songs on an io thread through queryMusics and hands the result to showMusics
 * on the main thread. An error hands over an empty list instead.
 */
package com.miratia.music.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.miratia.music.player.base.App;
import com.miratia.music.player.base.BaseContentsActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MusicLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;

public class FolderContentActivity extends BaseContentsActivity {

    protected TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        init();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached from the list before it is released, and then cleared so nothing
        // else reaches it.
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        if (adapter != null)
            adapter.release();
        adapter = null;
        super.onDestroy();
    }

    @Override
    protected void init() {
        titleView = findViewById(R.id.pageTitle);
        recyclerView = findViewById(R.id.recyclerView);
        loadingView = findViewById(R.id.loadingLayout);
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        // With no intent there is no folder to show, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }
        // Routing through onNewIntent makes first launch and a reused activity share one loading
        // path.
        onNewIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String title = intent.getStringExtra("title");
        // A missing title keeps the current page title but is still passed on to loadMusics.
        if (title != null) {
            titleView.setText(title);
        }
        loadMusics(title);
    }

    /**
     * Runs off the main thread. The artist, album and song list screens override it with their
     * own songs.
     */
    protected ArrayList<Music> queryMusics(String folder) {
        ArrayList<Music> allMusics = MusicLoader.getMusics(App.getInstance());
        ArrayList<Music> folderMusics = new ArrayList<Music>();
        // Only the parent directory's name is compared, so songs in two same-named folders at
        // different paths are both listed. A song whose path has no parent is skipped through the
        // catch.
        for (Music music : allMusics) {
            try {
                String parentName = new File(music.url).getParentFile().getName();
                if (parentName.equals(folder)) {
                    folderMusics.add(music);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return folderMusics;
    }

    @Override
    protected void loadMusics(String title) {
        // loads the songs whose parent folder has the given name
        disposable = Observable.just(title).map(new Function<String, ArrayList<Music>>() {
            @Override
            public ArrayList<Music> apply(String folder) throws Exception {
                return queryMusics(folder);
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<Music>>() {
                    @Override
                    public void accept(ArrayList<Music> musics) throws Exception {
                        try {
                            setLoadingVisible(false);
                            showMusics(musics);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error the loading view is still hidden, and an empty list replaces
                        // any shown songs.
                        setLoadingVisible(false);
                        showMusics(new ArrayList<Music>());
                    }
                });
    }
}
