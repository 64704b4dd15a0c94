/*
 * Keeps one ongoing playback notification, built from a custom RemoteViews layout with play/pause,
 * next and cancel buttons. updateMusic and refresh post their work to the main handler. There, the
 * first call builds and posts the notification through show, and later calls rewrite the same
 * views through update. Both paths read the shared music field and the player state, then pass the
 * views to loadCover. loadCover fetches the cover in the background and reposts only if the song
 * has not changed in the meantime. cancel removes the notification and clears it, so the next call
 * builds it again.
 */
package com.miratia.music.player.player.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.miratia.music.player.MainActivity;
import com.miratia.music.player.R;
import com.miratia.music.player.bean.Music;
import com.miratia.music.player.util.MainHandler;
import com.miratia.music.player.player.PlayerController;

public class MusicNotifier {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static MusicNotifier instance = null;

    /**
     * The notification that is currently posted, or null when none is shown. Null sends the next
     * call to show instead of update. It is reset by cancel and by a show that failed.
     */
    Notification notification = null;
    /**
     * A fixed id for notify and cancel, so each post replaces the previous notification instead of
     * adding another.
     */
    int notificationId = 1;
    /**
     * Cached by getNotificationManager; cancel does its own lookup instead of using this field.
     */
    NotificationManager notificationManager = null;
    String channelId = "channel_02";
    String channelName = "Music";
    /**
     * The song shown in the notification. It is written only by updateMusic, and the cover
     * callback compares against it to drop stale images.
     */
    Music music = null;

    private MusicNotifier() {
    }

    public static MusicNotifier getInstance() {
        if (instance == null) {
            synchronized (MusicNotifier.class) {
                instance = new MusicNotifier();
            }
        }

        return instance;
    }

    /**
     * Runs on the main handler. music is stored before show or update, because both read it. A
     * NullPointerException from show is caught and clears the half-built notification, so the
     * next call shows it again.
     */
    public void updateMusic(final Context context, final Music music) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MusicNotifier.this.music = music;
                try {
                    if (notification == null) {
                        show(context);
                    } else {
                        update(context);
                    }
                } catch (NullPointerException e) {
                    notification = null;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as updateMusic but keeps the current music. If updateMusic has never run, music is
     * null, show ends in the caught NullPointerException, and nothing is posted.
     */
    public void refresh(final Context context) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (notification == null) {
                        show(context);
                    } else {
                        update(context);
                    }
                } catch (NullPointerException e) {
                    notification = null;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on every show. The channel id is fixed, so creating it again does not add a second
     * channel. Low importance keeps the notification silent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    /**
     * Caches the manager from whichever context arrives first.
     */
    private NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Clearing notification makes the next updateMusic or refresh go through show.
     */
    public void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        notification = null;
    }

    /**
     * On API 26 and higher the builder needs the channel id. setOngoing(true) keeps the user from
     * swiping the notification away, and setAutoCancel(false) keeps a tap from dismissing it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder createBuilder(Context context, PendingIntent contentIntent) {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_music_gray)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true);
    }

    /**
     * Used below API 26, where no channel is needed.
     */
    private NotificationCompat.Builder createCompatBuilder(Context context, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_music_gray)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true);
    }

    /**
     * The content intent reopens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an instance
     * already on top. NEW_TASK allows the start from a non-activity context.
     */
    private void show(Context context) throws NullPointerException {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            this.notification = createBuilder(context, contentIntent).build();
            // bindRemoteViews must run after build, because it writes into the built notification.
            // If music is null it throws before notify, so nothing is posted and the caller clears
            // notification.
            bindRemoteViews(context);
            getNotificationManager(context).notify(notificationId, this.notification);
        } else {
            this.notification = createCompatBuilder(context, contentIntent).build();
            bindRemoteViews(context);
            getNotificationManager(context).notify(notificationId, this.notification);
        }
    }

    /**
     * Request codes 2, 3 and 4 keep the three broadcast pending intents apart. Each intent carries
     * only an action string, and MusicNotificationReceiver dispatches on that string.
     */
    private void bindRemoteViews(Context context) throws NullPointerException {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        //播放或暂停
        PendingIntent playIntent = PendingIntent.getBroadcast(context, 2, new Intent("com.android.process.player.state"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.playStatus, playIntent);

        //下一首
        PendingIntent nextIntent = PendingIntent.getBroadcast(context, 3, new Intent("com.android.process.player.next"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.playNext, nextIntent);

        //取消
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 4, new Intent("com.android.process.player.cancel"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.cancel, cancelIntent);

        contentView.setTextViewText(R.id.title, music.title);
        contentView.setTextViewText(R.id.singer, music.author);
        // The placeholder cover is shown until loadCover delivers a bitmap.
        contentView.setImageViewResource(R.id.cover, R.mipmap.ic_place);
        // Every state that does not end with the playing suffix, stopped included, shows the
        // paused icon.
        contentView.setImageViewResource(R.id.playStatus, PlayerController.getInstance().getPlayState().endsWith("_music_playing_") ? R.mipmap.ic_notification_playing : R.mipmap.ic_notification_paused);
        loadCover(context, music.pic, music.id, contentView);

        // The caller posts the notification after this, so the new layout appears with that post.
        this.notification.contentView = contentView;
    }

    /**
     * A null or empty path leaves the placeholder in place. Glide decodes the image at 144 by 144
     * px and calls back later. Exceptions thrown while starting the load are printed and ignored.
     */
    private void loadCover(final Context context, String path, final String musicId, final RemoteViews contentView) {
        if (path == null) {
            return;
        }
        try {
            if (path.length() == 0) {
                return;
            }

            Glide.with(context)
                    .load(path)
                    .asBitmap()
                    .override(144, 144)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            try {
                                //防止快速切歌时，有可能会出现图片不对应歌曲的问题
                                if (musicId.equals(music.id) && notification != null) {
                                    contentView.setImageViewBitmap(R.id.cover, bitmap);
                                    // A repost is needed for the system to pick up the changed
                                    // RemoteViews.
                                    getNotificationManager(context).notify(notificationId, notification);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the RemoteViews already attached to the notification, so the button intents set in
     * show stay in place; only the text, cover and play icon change. Every exception, a null music
     * included, is printed here and not passed on. The caller therefore never clears notification
     * on this path.
     */
    private void update(Context context) {
        try {
            Notification notification = this.notification;
            RemoteViews contentView = notification.contentView;
            contentView.setTextViewText(R.id.title, music.title);
            contentView.setTextViewText(R.id.singer, music.author);
            contentView.setImageViewResource(R.id.cover, R.mipmap.ic_place);
            contentView.setImageViewResource(R.id.playStatus, PlayerController.getInstance().getPlayState().endsWith("_music_playing_") ? R.mipmap.ic_notification_playing : R.mipmap.ic_notification_paused);
            loadCover(context, music.pic, music.id, contentView);
            // This post shows the placeholder cover. The real cover arrives in a later repost from
            // the Glide callback.
            getNotificationManager(context).notify(notificationId, notification);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
