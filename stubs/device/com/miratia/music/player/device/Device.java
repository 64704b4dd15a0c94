/*
 * Plays the system's part for each test: setUp clears state left by the previous test, then
 * creates ERemotePlayerService and answers every bind to it with one binder; later starts reuse
 * that instance.
 */
package com.miratia.music.player.device;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.miratia.music.player.player.e_player.ERemotePlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, shared by the start and the tests: what the system
 * would do for the app. Grants the permissions, puts a MediaStore in place, decodes any media
 * as a track of DURATION ms, binds ERemotePlayerService as the system would and runs the
 * services that the app starts. The app's process singletons are dropped first, since
 * Robolectric keeps static fields from one test to the next while the system would start a
 * new process.
 */
public final class Device {
    public static final int DURATION = 180000;
    private static final String[] SINGLETONS = {
            "player.PlayerController", "player.PlayerListenerManager", "util.SleepTimer",
            "util.MainHandler", "util.event.EventBus", "util.media.MediaScanner",
            "util.audio.BassBoost", "util.audio.EqualizerManager", "util.audio.EffectManager",
            "player.basic.CacheProvider", "player.notification.MusicNotifier",
            "playlist.DatabaseManager"};

    public static MediaStoreProvider mediaStore;
    public static ERemotePlayerService player;
    private static final Map<Class<?>, Service> running = new HashMap<>();

    public static void setUp() {
        dropSingletons();
        running.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Any source, even a missing file, becomes a DURATION ms track ready at once; a
                // real MediaPlayer cannot open a missing file.
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        player = (ERemotePlayerService) start(ERemotePlayerService.class, null);
        shadow.setComponentNameAndServiceForBindService(
                new ComponentName(app, ERemotePlayerService.class), player.onBind(new Intent()));
        runStartedServices();
    }

    /** Creates each service the app has asked to start (once), and hands it the intent. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                start(Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, 5 s at most: work on background threads
     * (RxJava's io scheduler, the player's binder) posts its results back to it.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static Service start(Class<?> type, Intent intent) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService((Class<Service>) type, intent).create().get();
            running.put(type, service);
        }
        // Every start passes flags 0 and startId 1, whereas Android gives each start of a running
        // service a new, higher startId.
        if (intent != null) service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static void dropSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName("com.miratia.music.player." + name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                            && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
