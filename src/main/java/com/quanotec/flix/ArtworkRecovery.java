/*
 * Binds artwork to ImageViews for objects that expose a string field J and a method y. It tries
 * the memory cache first, then the disk directory shared with Artwork, then up to two downloads.
 * glide records in targets which address each view expects, and the main-thread callback touches
 * the view only if that address is still current. fetch merges concurrent requests in loading and
 * can call a waiter twice: once with a stale disk copy through deliver, and again with the final
 * result. A null result passes the view to y.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

/**
 * Loads artwork through memory and disk caches; stale disk copies are shown while a fresh copy
 * downloads, and failures fall back to the native loader.
 */
public final class ArtworkRecovery {

    /**
     * Loads from screens whose activity class name contains ".LiveTv." use the two-thread logos
     * pool; others use the four-thread posters pool, so each kind queues only behind its own.
     */
    static final ExecutorService posters = Executors.newFixedThreadPool(4);
    static final ExecutorService logos = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let discarded views drop out; each value is the last address glide bound to that
     * view.
     */
    static final Map<ImageView, String> targets = Collections.synchronizedMap(new WeakHashMap<>());
    static final Map<String, List<Result>> loading = new HashMap<>();
    /**
     * Set only around the call to y inside the main-thread callback.
     */
    static final ThreadLocal<Boolean> nativeFallback = new ThreadLocal<>();
    /**
     * Separate from Artwork.memory; holds up to 24 MiB of decoded bytes.
     */
    static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * Returns true once this loader has taken the view, even before the image arrives. Returns
     * false on any failure, leaving the view to the caller.
     */
    public static boolean glide(Object director, ImageView view) {
        // While y runs from the callback below, a nested call on the same thread returns false at
        // once instead of starting another load.
        if (Boolean.TRUE.equals(nativeFallback.get())) {
            return false;
        }
        try {
            // A view bound to an item this loader leaves to the caller drops its older URL, so
            // that download's late callback does not land on the new item.
            targets.remove(view);
            Object source = director.getClass().getField("J").get(director);
            if (!(source instanceof String)) {
                return false;
            }
            String url = Artwork.url((String) source);
            if (url.isEmpty()) {
                return false;
            }
            // Sets Artwork.app, which fetch needs in order to find the cache directory.
            Artwork.initialize(view.getContext());
            targets.put(view, url);
            view.setVisibility(View.VISIBLE);
            Bitmap cached = memory.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return true;
            }
            // The gallery icon shows until the callback replaces it.
            view.setImageResource(android.R.drawable.ic_menu_gallery);
            Context context = view.getContext();
            // Unwraps ContextWrapper layers until an Activity or a non-wrapper is reached, so the
            // screen's class name can be checked.
            while (context instanceof ContextWrapper
                    && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            boolean live = context.getClass().getName().contains(".LiveTv.");
            fetch(url, live, bitmap -> {
                // A later glide call may have rebound or cleared this view while the download ran;
                // the result is then dropped.
                if (!url.equals(targets.get(view))) {
                    return;
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                    return;
                }
                try {
                    nativeFallback.set(true);
                    director.getClass().getMethod("y", ImageView.class).invoke(director, view);
                    Log.i("PlumeArtwork", "native_fallback");
                } catch (Exception ignored) {
                } finally {
                    nativeFallback.remove();
                }
            });
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns null when the bounds pass finds no width or height, which rejects unreadable bytes.
     * A 3000-pixel side goes 3000, 1500, 750, giving sample 4 under the 768 limit.
     */
    static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 768) {
            sample *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    /**
     * Copies the waiters under the lock and posts each the bitmap, but leaves the entry
     * registered, so the same waiters are called again when the job ends.
     */
    static void deliver(String key, Bitmap bitmap) {
        List<Result> waiters;
        synchronized (loading) {
            waiters = new ArrayList<>(loading.get(key));
        }
        for (Result waiter : waiters) {
            Artwork.main.post(() -> waiter.ready(bitmap));
        }
    }

    static void fetch(String key, boolean live, Result callback) {
        synchronized (loading) {
            List<Result> waiters = loading.get(key);
            if (waiters != null) {
                waiters.add(callback);
                return;
            }
            List<Result> created = new ArrayList<>();
            created.add(callback);
            loading.put(key, created);
        }
        (live ? logos : posters).execute(() -> {
            // Timing, disk hit and last HTTP status feed the log line at the end.
            long startedAt = SystemClock.elapsedRealtime();
            Bitmap bitmap = null;
            boolean diskHit = false;
            int statusCode = 0;
            try {
                File directory = new File(Artwork.app.getCacheDir(), "provider-artwork-v3");
                directory.mkdirs();
                File disk = new File(directory, PlaybackIdentity.key(key));
                if (disk.isFile()) {
                    try {
                        bitmap = decode(Artwork.read(new FileInputStream(disk)));
                        diskHit = bitmap != null;
                    } catch (Exception ignored) {
                        bitmap = null;
                    }
                }
                // A stale disk copy is shown right away while a fresh one is downloaded.
                if (bitmap != null
                        && System.currentTimeMillis() - disk.lastModified() >= 259200000L) {
                    // The stale copy also goes into memory, so glide calls made during the
                    // download show it at once.
                    memory.put(key, bitmap);
                    deliver(key, bitmap);
                }
                // Downloads when the disk gave nothing usable or the copy is three days old or
                // more. There are up to two attempts; a status other than 200, a decode failure or
                // an exception moves on to the next.
                if (bitmap == null || System.currentTimeMillis() - disk.lastModified() >= 259200000L) {
                    for (int attempt = 0; attempt < 2; attempt++) {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(key).openConnection();
                            connection.setConnectTimeout(7000);
                            connection.setReadTimeout(10000);
                            connection.setRequestProperty("User-Agent", "drydenting");
                            statusCode = connection.getResponseCode();
                            if (statusCode == 200) {
                                byte[] bytes = Artwork.read(connection.getInputStream());
                                Bitmap downloaded = decode(bytes);
                                if (downloaded != null) {
                                    bitmap = downloaded;
                                    // Bytes are written to a temporary file in the same directory
                                    // and then renamed onto disk, so disk never holds a partly
                                    // written copy. The delete only has something to remove when
                                    // the rename did not happen.
                                    File temporary = File.createTempFile(
                                            "artwork-", ".tmp", directory);
                                    try {
                                        try (FileOutputStream output =
                                                new FileOutputStream(temporary)) {
                                            output.write(bytes);
                                        }
                                        temporary.renameTo(disk);
                                    } finally {
                                        temporary.delete();
                                    }
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                }
                // If both attempts fail after a stale disk copy, bitmap still holds that copy, so
                // it is cached and delivered again.
                if (bitmap != null) {
                    memory.put(key, bitmap);
                }
            } catch (Exception ignored) {
            }
            // Waiters get null when nothing loaded, which sends glide's callback to y.
            List<Result> waiters;
            synchronized (loading) {
                waiters = loading.remove(key);
            }
            if (waiters != null) {
                Bitmap ready = bitmap;
                for (Result waiter : waiters) {
                    Artwork.main.post(() -> waiter.ready(ready));
                }
            }
            Log.i("PlumeArtwork", "live=" + live + " ready=" + (bitmap != null)
                    + " disk=" + diskHit + " status=" + statusCode + " ms="
                    + (SystemClock.elapsedRealtime() - startedAt));
        });
    }

    /**
     * Implemented by glide's callback; ready always runs on the main thread through Artwork.main,
     * and null means no image.
     */
    interface Result {
        void ready(Bitmap bitmap);
    }
}
