/*
 * Builds one f instance on first request and keeps it in a static field, configured through f.a
 * with a size limit and a folder under external storage, so every caller shares the same instance.
 */
package com.miratia.music.player.player.basic;

import android.content.Context;
import android.os.Environment;

import com.a.a.f;

import java.io.File;

public final class CacheProvider {

    private static f cache ;

    /**
     * The first call builds the instance from the given context; later calls ignore their context
     * and return the stored one.
     */
    public static f getCache(Context context) {
        if (cache == null) {
            cache = createCache(context);
        }
        return cache ;
    }

    private static f createCache(Context c) {

        // 300 MB cache on external storage
        return new f.a(c)
                .a(314572800L)
                .a(new File(Environment.getExternalStorageDirectory(),
                        "freeOnLineMusic/cache/"))
                .a();
    }
}
