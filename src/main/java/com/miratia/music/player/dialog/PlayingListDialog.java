/*
 * Bottom sheet that lists the player's current queue over a blurred image of the playing track,
 * with a title showing the queue length. Tapping a row plays that position and closes the sheet. A
 * click on a view inside a row removes that track from both the player and the shown list. The
 * clear button empties the queue and stops playback. refreshContent reads PlayerController state
 * once when the views are created, and dismiss tears down the adapter.
 */
package com.miratia.music.player.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.music.player.R;
import com.miratia.music.player.adapter.AbstractListAdapter;
import com.miratia.music.player.adapter.OnItemViewClickListener;
import com.miratia.music.player.adapter.PlayingListAdapter;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.util.ImageLoader;

import java.util.ArrayList;

public final class PlayingListDialog extends BaseBottomSheetDialog {
    private ImageView backgroundView;
    private ImageView clearButton;
    private TextView titleView;
    private RecyclerView playlistView;

    /**
     * Created on the first refreshContent, then released and nulled in dismiss; while it is
     * non-null, later refreshes only swap its items.
     */
    private AbstractListAdapter playlistAdapter = null;

    public PlayingListDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    int getLayoutId() {
        return R.layout.playing_list_dialog;
    }

    @Override
    void initViews() {
        backgroundView = findViewById(R.id.blurBackground);
        clearButton = findViewById(R.id.clearBtn);
        titleView = findViewById(R.id.title);
        playlistView = findViewById(R.id.recyclerView);

        refreshContent();


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue is cleared before playback stops, and then the sheet closes.
                PlayerController.getInstance().clearPlayingList();
                PlayerController.getInstance().stop();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // The adapter is detached from the RecyclerView first and only then released.
        if (playlistView != null) {
            playlistView.setAdapter(null);
        }

        if (playlistAdapter != null) {
            playlistAdapter.release();
        }

        playlistAdapter = null;

        super.dismiss();
    }

    private void refreshContent() {
        Music music = PlayerController.getInstance().getCurrentMusic();
        // With no current track, no blurred background is loaded.
        if (music != null) {
            ImageLoader.loadBlur(backgroundView.getContext(), backgroundView, music.pic);
        }

        final ArrayList<Music> musicList = (ArrayList<Music>) PlayerController.getInstance().getPlayingList();
        // A null queue is shown as a count of 0.
        titleView.setText(String.format(getContext().getString(R.string.now_playing), musicList == null ? 0 : musicList.size()));

        setupPlaylist(musicList);
    }

    private void setupPlaylist(final ArrayList<Music> musicList) {
        if (playlistAdapter == null) {
            playlistAdapter = new PlayingListAdapter(musicList);
            playlistAdapter.setOnItemClickListener(new OnItemViewClickListener<Music>() {
                @Override
                public void onItemClick(Music item, int position) {
                    PlayerController.getInstance().playAt(position);
                    dismiss();
                }

                @Override
                public void onItemViewClick(Music music, int position, View view) {
                    // The track is removed from the player's queue and from the list the adapter
                    // was built with. Then only that row is animated out, and the count in the
                    // title is recomputed from the shortened list.
                    PlayerController.getInstance().remove(music);
                    musicList.remove(music);
                    playlistAdapter.notifyItemRemoved(position);
                    titleView.setText(String.format(getContext().getString(R.string.now_playing), musicList.size()));
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            playlistView.setLayoutManager(manager);
            playlistView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter.setItems(musicList);
        }
    }
}
