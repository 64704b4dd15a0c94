/*
 * Shows the device's albums in a vertical list and opens an album's contents screen when a row is
 * tapped. loadData reads the albums through MusicLoader on an io thread and passes the result to
 * showAlbums on the main thread. The subscription is kept in the base class's disposable field, so
 * the base onDestroyView can dispose it. showAlbums builds the adapter and wires the RecyclerView
 * on the first result, and only swaps items on later results. onDestroyView detaches and releases
 * that adapter, so a new view starts from scratch.
 */
package com.miratia.music.player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.AlbumContentsActivity;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.AlbumAdapter;
import com.miratia.music.player.adapter.OnItemClickListener;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Album;
import com.miratia.music.player.util.MusicLoader;

import io.reactivex.Observable;

import java.util.ArrayList;

public final class AlbumListFragment extends BaseListFragment {

    /**
     * Created by the first showAlbums call and set back to null in onDestroyView; while it is
     * null, the next result builds a new adapter and layout manager.
     */
    private AbstractListAdapter adapter = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shared layout's float button has no action on this screen, so it is hidden.
        this.floatButton.setVisibility(View.GONE);
        this.loadData();
    }

    @Override
    public void onDestroyView() {
        // The RecyclerView lets go of the adapter before the adapter is released, and the field is
        // cleared so the next onViewCreated builds a fresh adapter for the new view.
        if ( this.recyclerView != null )
            this.recyclerView.setAdapter(null);

        if ( this.adapter != null )
            this.adapter.release();

        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    void loadData() {
        // The seed string given to just is never used by load; the real work is the MusicLoader
        // query, which runs on an io thread, while both consumers run on the main thread where
        // views may be touched.
        this.disposable = Observable.just("local_album")
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((String) o);
                    }

                    public ArrayList<Album> load(String data) throws Exception {
                        return MusicLoader.getAlbums(App.getInstance());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoaded((ArrayList<Album>) o);
                    }

                    public void onLoaded(ArrayList<Album> albums) throws Exception {
                        try {
                            // The loading overlay is hidden before the list is shown, so it goes
                            // away even when showAlbums throws the NullPointerException caught
                            // below.
                            AlbumListFragment.this.setLoading(false);
                            AlbumListFragment.this.showAlbums(albums);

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
                        // A failed load is shown as an empty list, so the overlay still disappears
                        // and an adapter exists for later results.
                        AlbumListFragment.this.setLoading(false);
                        AlbumListFragment.this.showAlbums(new ArrayList<Album>());
                    }
                });
    }

    private void showAlbums(ArrayList<Album> albums) throws NullPointerException {
        if ( this.adapter == null ) {
            this.adapter = new AlbumAdapter(albums);
            this.adapter.setOnItemClickListener(new OnItemClickListener<Album>() {

                @Override
                public void onItemClick(Album album, int position) {
                    // The tapped album's id and title go to AlbumContentsActivity as the "id" and
                    // "title" extras.
                    Intent intent = new Intent(AlbumListFragment.this.getContext(), AlbumContentsActivity.class);
                    intent.putExtra("id", album.id);
                    intent.putExtra("title", album.title);
                    AlbumListFragment.this.startActivity(intent);
                }
            });
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);

        }
        else {
            this.adapter.setItems(albums);
        }
    }
}
