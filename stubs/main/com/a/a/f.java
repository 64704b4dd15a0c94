package com.a.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Small replacement for the HTTP stream cache that CacheProvider builds (the original library is
 * not served). a(url) gives the cached copy's path when the directory holds one for that url;
 * otherwise it gives the url itself, for the player to stream, while a background thread copies
 * the stream into the directory. Past maxBytes the oldest files are dropped.
 */
public final class f {
    private final long maxBytes;
    private final File dir;

    private f(long maxBytes, File dir) {
        this.maxBytes = maxBytes;
        this.dir = dir;
    }

    public String a(final String url) {
        final File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
            return file.getAbsolutePath();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(url, file);
            }
        }).start();
        return url;
    }

    private void copy(String url, File file) {
        File part = new File(dir, file.getName() + ".part");
        try {
            dir.mkdirs();
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            if (part.renameTo(file)) {
                trim();
            }
        } catch (Exception e) {
            part.delete();
        }
    }

    private synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File x, File y) {
                return Long.compare(y.lastModified(), x.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > maxBytes) {
                file.delete();
            }
        }
    }

    /** Builder: new f.a(ctx).a(maxBytes).a(dir).a() */
    public static final class a {
        private long maxBytes;
        private File dir;

        public a(Context context) {
            dir = new File(context.getCacheDir(), "stream-cache");
        }

        public a a(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public a a(File dir) {
            this.dir = dir;
            return this;
        }

        public f a() {
            return new f(maxBytes, dir);
        }
    }
}
