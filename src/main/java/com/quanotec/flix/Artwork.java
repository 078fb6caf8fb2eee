/*
 * Downloads remote images into an on-disk cache and a 16 MiB in-memory bitmap cache. It also holds
 * the main-thread handler, application context, URL normaliser and size-capped stream reader that
 * ArtworkRecovery uses too. url turns a provider reference into an absolute http or https address.
 * fetch runs one background job per address however many callers ask, then posts every waiting
 * callback to the main thread. initialize must have set app before a fetch can reach the cache
 * directory; without it the job fails silently and the callbacks still run. glide passes view
 * binding to ArtworkRecovery.
 */
package com.quanotec.flix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Artwork {

    static Context app;
    static final Handler main = new Handler(Looper.getMainLooper());
    static final ExecutorService work = Executors.newFixedThreadPool(3);
    static final Map<ImageView, String> targets = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Maps each address in flight to the callbacks waiting for it; every access synchronises on
     * the map itself.
     */
    static final Map<String, List<Runnable>> loading = new HashMap<>();
    /**
     * Capacity counts bytes because sizeOf returns each bitmap's byte count, so decoded pixels are
     * capped near 16 MiB.
     */
    static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static void initialize(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * Returns an empty string, never null, for anything it can't load: null, blank, local file,
     * content or resource references, and any failed resolution.
     */
    static String url(String url) {
        if (url == null) {
            return "";
        }
        if (url.trim().isEmpty() || url.startsWith("file:") || url.startsWith("content:")
                || url.startsWith("android.resource:")) {
            return "";
        }
        url = url.trim().replace("&amp;", "&").replace(" ", "%20");
        try {
            if (url.startsWith("//")) {
                url = "https:" + url;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
            String base = CustomerUpdates.global("k");
            if (!base.endsWith("/")) {
                base += "/";
            }
            return new URL(new URL(base), url).toString();
        } catch (Exception error) {
            return "";
        }
    }

    public static boolean glide(Object view, ImageView target) {
        return ArtworkRecovery.glide(view, target);
    }

    /**
     * Callbacks receive no bitmap. They run on the main thread after the job whether or not
     * loading worked, so each must look in memory for the result.
     */
    static void fetch(String source, Runnable callback) {
        synchronized (loading) {
            List<Runnable> waiters = loading.get(source);
            if (waiters != null) {
                waiters.add(callback);
                return;
            }
            List<Runnable> created = new ArrayList<>();
            created.add(callback);
            loading.put(source, created);
        }
        work.execute(() -> {
            try {
                File directory = new File(app.getCacheDir(), "provider-artwork-v3");
                directory.mkdirs();
                File disk = new File(directory, PlaybackIdentity.key(source));
                byte[] bytes = null;
                // A disk copy younger than 259,200,000 ms (three days) is used without going to
                // the network.
                if (disk.isFile() && System.currentTimeMillis() - disk.lastModified() < 259200000L) {
                    bytes = read(new FileInputStream(disk));
                }
                if (bytes == null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("User-Agent", "drydenting");
                    try {
                        // Only a 200 response is read; any other status leaves bytes null and
                        // writes nothing to disk.
                        if (connection.getResponseCode() == 200) {
                            bytes = read(connection.getInputStream());
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (bytes != null) {
                        try (FileOutputStream output = new FileOutputStream(disk)) {
                            output.write(bytes);
                        }
                    }
                }
                if (bytes != null) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    int sample = 1;
                    // Halves until the longer side is at most 1024 pixels: a 2500-pixel side gives
                    // 1250, then 625, so sample is 4.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) {
                        sample *= 2;
                    }
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bitmap != null) {
                        memory.put(source, bitmap);
                    }
                }
            } catch (Exception ignored) {
            }
            // Errors are swallowed above so the entry is always removed here; a leftover entry
            // would make later requests for this address queue forever.
            List<Runnable> waiters;
            synchronized (loading) {
                waiters = loading.remove(source);
            }
            if (waiters != null) {
                for (Runnable waiter : waiters) {
                    main.post(waiter);
                }
            }
        });
    }

    /** Reads the whole stream, closing it afterwards; fails once more than 8 MiB have been read. */
    static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = source.read(buffer)) != -1) {
                if (output.size() + length > 8 * 1024 * 1024) {
                    throw new IOException("Image too large");
                }
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

}
