/*
 * Groups every local track by the name of the directory that holds it and lists those folder
 * names; a tap opens the folder's contents screen. The grouping is done in loadData's map step on
 * an io thread, and the resulting map, or an empty map on failure, goes to showFolders on the main
 * thread. showFolders builds a FolderAdapter once per view and hands later maps to setFolders.
 * onDestroyView detaches and releases the adapter before the base class disposes the running load.
 */
package com.miratia.music.player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.FolderContentActivity;
import com.miratia.music.player.adapter.FolderAdapter;
import com.miratia.music.player.adapter.OnItemClickListener;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MusicLoader;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FolderListFragment extends BaseListFragment {

    /**
     * Typed as FolderAdapter rather than AbstractListAdapter because updates go through its
     * map-based setFolders.
     */
    private FolderAdapter adapter = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The float button is not used on this screen and is hidden.
        this.floatButton.setVisibility(View.GONE);
        this.loadData();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached, released and cleared, so a new view gets a new adapter.
        if ( this.recyclerView != null )
            this.recyclerView.setAdapter(null);

        if ( this.adapter != null )
            this.adapter.release();

        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    void loadData() {
        // Both the MusicLoader query and the grouping below run on the io thread; only the
        // finished map reaches the main thread.
        this.disposable = Observable.just("local_folder")
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((String) o);
                    }

                    public Map<String, ArrayList<Music>> load(String data) throws Exception {

                        ArrayList<Music> list = MusicLoader.getMusics(App.getInstance());
                        // A missing or empty track list gives an empty map: RxJava 2 carries no
                        // null, which would end in onError.
                        if ( list == null )
                            return new HashMap<String, ArrayList<Music>>();
                        else if ( list.size() == 0 )
                            return new HashMap<String, ArrayList<Music>>();

                        Map<String, ArrayList<Music>> folders = new HashMap<>();
                        for ( Music music: list ) {
                            // The key is just the last segment of the parent path: a track at
                            // "/sdcard/Music/a.mp3" is filed under "Music".
                            File parent = new File(music.url).getParentFile();
                            String folderName = parent.getName();
                            // The first track of a folder creates its list, and later tracks of
                            // the same folder are appended, so each list keeps the order
                            // MusicLoader returned.
                            if ( folders.containsKey(folderName) ) {
                                ArrayList<Music> musics = folders.get(folderName);
                                musics.add(music);
                            }
                            else {
                                ArrayList<Music> musics = new ArrayList<>();
                                musics.add(music);
                                folders.put(folderName, musics);
                            }
                        }
                        // HashMap keeps no order of its own, so folder order does not follow track
                        // order.
                        return folders;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoaded((Map<String, ArrayList<Music>>) o);
                    }

                    public void onLoaded(Map<String, ArrayList<Music>> folders) throws Exception {
                        try {
                            // The overlay is hidden before showFolders, so the
                            // NullPointerException caught below still leaves it hidden.
                            FolderListFragment.this.setLoading(false);
                            FolderListFragment.this.showFolders(folders);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        // A failed load shows an empty map, so the overlay goes away and the
                        // adapter exists for later loads.
                        FolderListFragment.this.setLoading(false);
                        FolderListFragment.this.showFolders(new HashMap<String, ArrayList<Music>>());
                    }
                });
    }

    private void showFolders(Map<String, ArrayList<Music>> folders) throws NullPointerException {
        if ( this.adapter == null ) {
            this.adapter = new FolderAdapter(folders);
            // Items here are folder names, so the listener is typed on String.
            this.adapter.setOnItemClickListener(new OnItemClickListener<String>() {

                @Override
                public void onItemClick(String folder, int position) {
                    Intent intent = new Intent(FolderListFragment.this.getContext(), FolderContentActivity.class);
                    // Only the folder name is passed, as the "title" extra; no "id" extra is sent.
                    intent.putExtra("title", folder);
                    FolderListFragment.this.startActivity(intent);
                }
            });
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);

        }
        else {
            // Later maps go to setFolders, because FolderAdapter is fed a map rather than a list.
            this.adapter.setFolders(folders);
        }
    }
}
