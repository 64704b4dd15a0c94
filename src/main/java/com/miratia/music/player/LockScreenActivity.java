/*
 * Shows a lock-screen style page with the clock, the date, the current track over a blurred cover
 * and buttons for previous, play/pause and next. While the activity is started it receives the
 * minute-tick broadcast to refresh the clock and is registered with PlayerListenerManager for
 * track and state changes; onStop undoes both. Touches on the decor view drag and fade the window
 * content to the right, and the page closes once a drag passes half the screen width. The switch
 * button stores the lock-screen setting as off and finishes the activity.
 */
package com.miratia.music.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratia.music.player.base.BaseActivity;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.AppSettings;
import com.miratia.music.player.util.DensityUtils;
import com.miratia.music.player.util.ImageLoader;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.player.PlayerController;
import com.miratia.music.player.player.PlayerListenerManager;

import java.text.SimpleDateFormat;

public class LockScreenActivity extends BaseActivity implements View.OnTouchListener, PlayerListenerManager.PlayerListener {
    private TextView hourView;
    private TextView dateView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView blurView;
    private ImageView playStateView;
    private ImageView switchView;
    /**
     * Created lazily in updateTime and reused, with its pattern switched on each call.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * X of the last ACTION_DOWN, which is the origin for drag offsets.
     */
    private float touchStartX = 0.0F;
    /**
     * Screen width in pixels, set in onCreate; half of it is the close threshold.
     */
    private int screenWidth = 0;
    /**
     * Becomes true once a drag passes the threshold, and while true, up and cancel events no
     * longer snap the view back.
     */
    private boolean swiping = false;
    private Music currentMusic = null;
    /**
     * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered at runtime, as
     * this one is in onStart.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                LockScreenActivity.this.updateTime();
            }

        }
    };

    @Override
    public void onProgressChanged(int progress, int total) {
    }

    public void onPrevious(View view) {
        PlayerController.getInstance().playPrevious();
    }

    public void onNext(View view) {
        PlayerController.getInstance().playNext();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lock_screen);
        this.init();
        this.screenWidth = DensityUtils.getScreenWidth(this);
        // Listening on the decor view lets a drag anywhere move the whole window content.
        this.getWindow().getDecorView().setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The clock is set at once, because the first tick can be up to a minute away.
        this.updateTime();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        this.registerReceiver(this.timeReceiver, intentFilter);
        this.refreshPlayState();
        PlayerListenerManager.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must pair with registerReceiver in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.timeReceiver);
        PlayerListenerManager.getInstance().removeListener(this);
    }

    @Override
    protected void init() {
        this.hourView = this.findViewById(R.id.timeHour);
        this.dateView = this.findViewById(R.id.timeDate);
        this.titleView = this.findViewById(R.id.title);
        this.subtitleView = this.findViewById(R.id.subtitle);
        this.blurView = this.findViewById(R.id.blurBackground);
        this.playStateView = this.findViewById(R.id.playState);
        this.playStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerController.getInstance().togglePlay();
            }
        });
        this.switchView = this.findViewById(R.id.switch_look);
        // Selected state shows the lock screen as enabled.
        this.switchView.setSelected(true);
        // turn the lock screen off and leave
        this.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores false under "_key_lock_screen_" before closing.
                AppSettings.put(LockScreenActivity.this, "_key_lock_screen_", false);
                LockScreenActivity.this.finish();
            }
        });
    }

    /**
     * One formatter switches between two patterns: hh is a 12-hour field with no AM/PM marker, so
     * 15:07 shows as "03:07", and the date uses the default locale's short month name.
     */
    private void updateTime() {
        if (this.dateFormat == null) {
            this.dateFormat = new SimpleDateFormat();
        }

        this.dateFormat.applyPattern("hh:mm");
        this.hourView.setText(this.dateFormat.format(System.currentTimeMillis()));
        this.dateFormat.applyPattern("MMM dd, yyyy");
        this.dateView.setText(this.dateFormat.format(System.currentTimeMillis()));
    }

    // swiping right past half the screen width closes the lock screen
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release below the threshold snaps the view back to its original position and
                // full opacity.
                if (!this.swiping) {
                    view.setAlpha(1.0F);
                    view.setTranslationX(0.0F);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only rightward drags move the view. The offset is the distance from touch-down,
                // and alpha falls by 1.0 per 1000 px: a 300 px drag gives translation 300 and
                // alpha 0.7. On a 1080 px wide screen the page closes once the offset passes 540.
                float offset = event.getX();
                if (offset > this.touchStartX) {
                    offset -= this.touchStartX;
                    view.setTranslationX(offset);
                    view.setAlpha(1.0F - offset / 1000.0F);
                    if (offset > this.screenWidth / 2) {
                        this.swiping = true;
                        this.onBackPressed();
                        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    } else {
                        this.swiping = false;
                    }
                }
        }

        // Returning false lets the decor view's own touch handling run as well.
        return false;
    }

    /**
     * Reads the current track and play state directly from PlayerController; called from onStart
     * before the listener is added.
     */
    private void refreshPlayState() {
        this.currentMusic = PlayerController.getInstance().getCurrentMusic();
        this.refreshMusicInfo();
        if (PlayerController.getInstance().getPlayState().equals("_music_playing_")) {
            this.playStateView.setSelected(true);
        } else {
            this.playStateView.setSelected(false);
        }

    }

    /**
     * Does nothing without a track; otherwise it sets title and author and loads a blurred cover
     * into the background view.
     */
    private void refreshMusicInfo() throws NullPointerException {
        if (this.currentMusic != null) {
            this.titleView.setText(this.currentMusic.title);
            this.subtitleView.setText(this.currentMusic.author);
            ImageLoader.loadBlur(this.blurView.getContext(), this.blurView, this.currentMusic.pic);
        }

    }

    /**
     * Posted to MainHandler; "_music_playing_" selects the play view and any other state clears
     * it.
     */
    @Override
    public void onStateChanged(final String state) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (state.equals("_music_playing_")) {
                    if (LockScreenActivity.this.playStateView != null) {
                        LockScreenActivity.this.playStateView.setSelected(true);
                    }
                } else if (LockScreenActivity.this.playStateView != null) {
                    LockScreenActivity.this.playStateView.setSelected(false);
                }

            }
        });
    }

    @Override
    public void onMusicChanged(final Music music) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stores the track before refreshing so the refresh shows it; exceptions from
                    // the refresh are printed and swallowed.
                    LockScreenActivity.this.currentMusic = music;
                    LockScreenActivity.this.refreshMusicInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onAudioSessionChanged(int audioSessionId) {
    }
}
