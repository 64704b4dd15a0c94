/*
 * Shows the device's artists in a vertical list and opens an artist's contents screen when a row
 * is tapped. loadData queries MusicLoader on an io thread and delivers the result, or an empty
 * list on failure, to showArtists on the main thread. The subscription lands in the inherited
 * disposable field, which the base onDestroyView disposes. showArtists creates the adapter and
 * attaches it once per view, and later results only replace its items. onDestroyView detaches and
 * releases the adapter, then clears the field.
 */
package com.miratia.music.player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miratia.music.player.ArtistContentsActivity;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.ArtistAdapter;
import com.miratia.music.player.adapter.OnItemClickListener;
import com.miratia.music.player.base.App;
import com.miratia.music.player.bean.Artist;
import com.miratia.music.player.util.MusicLoader;

import io.reactivex.Observable;

import java.util.ArrayList;

public final class ArtistListFragment extends BaseListFragment {

    /**
     * Null until the first result arrives and again after onDestroyView; showArtists uses that to
     * decide between first-time setup and an item update.
     */
    private AbstractListAdapter adapter = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing on this screen uses the shared float button, so it is hidden.
        this.floatButton.setVisibility(View.GONE);
        this.loadData();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached before release, and the field is cleared so the next view builds
        // a new adapter.
        if ( this.recyclerView != null )
            this.recyclerView.setAdapter(null);

        if ( this.adapter != null )
            this.adapter.release();

        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    void loadData() {
        // load ignores the seed string; MusicLoader.getArtists runs on an io thread, and the
        // consumers switch back to the main thread before touching views.
        this.disposable = Observable.just("local_artist")
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((String) o);
                    }

                    public ArrayList<Artist> load(String data) throws Exception {
                        return MusicLoader.getArtists(App.getInstance());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoaded((ArrayList<Artist>) o);
                    }

                    public void onLoaded(ArrayList<Artist> artists) throws Exception {
                        try {
                            // The overlay is hidden before showArtists runs, so the
                            // NullPointerException caught below cannot leave it on screen.
                            ArtistListFragment.this.setLoading(false);
                            ArtistListFragment.this.showArtists(artists);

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
                        // On failure the screen shows an empty list rather than staying in the
                        // loading state.
                        ArtistListFragment.this.setLoading(false);
                        ArtistListFragment.this.showArtists(new ArrayList<Artist>());
                    }
                });
    }

    private void showArtists(ArrayList<Artist> artists) throws NullPointerException {
        if ( this.adapter == null ) {
            this.adapter = new ArtistAdapter(artists);
            this.adapter.setOnItemClickListener(new OnItemClickListener<Artist>() {

                @Override
                public void onItemClick(Artist artist, int position) {
                    // The artist's id and name are passed as the "id" and "title" extras of
                    // ArtistContentsActivity.
                    Intent intent = new Intent(ArtistListFragment.this.getContext(), ArtistContentsActivity.class);
                    intent.putExtra("id", artist.id);
                    intent.putExtra("title", artist.name);
                    ArtistListFragment.this.startActivity(intent);
                }
            });
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setAdapter(this.adapter);

        }
        else {
            this.adapter.setItems(artists);
        }
    }
}
