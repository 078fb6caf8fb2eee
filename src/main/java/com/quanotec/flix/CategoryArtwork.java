/*
 * Loads category images by URL through a 12 MiB memory cache, a disk cache and a four-thread pool
 * ordered by priority. request merges duplicate requests in jobs so each URL has one Job
 * collecting callbacks. A Job tries disk, then network, shrinks the image so its longest side is
 * near 192 pixels, stores it in memory and posts every callback on Artwork.main, success or not.
 */
package com.quanotec.flix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CategoryArtwork {
    static final int MAX = 192;
    /**
     * Sizes are counted in bytes, so the budget is 12 MiB of pixel data rather than a number of
     * entries.
     */
    static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Queued jobs are ordered by Job.compareTo, so fetch (priority 0) runs ahead of prefetch
     * (priority 1), and equal priorities run in submission order.
     */
    static final ThreadPoolExecutor work = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());
    static final Map<String, Job> jobs = new HashMap<>();
    static long sequence;

    static void prefetch(String url) { request(url, null, 1); }

    static void fetch(String url, Runnable callback) { request(url, callback, 0); }

    /**
     * A memory hit posts the callback at once. For a URL already pending, a lower priority number
     * re-queues the job ahead; work.remove fails once the job has started, and its priority then
     * stays. Example: prefetch(u) waits at 1, then fetch(u) removes it, sets 0 and re-queues it.
     */
    static void request(String url, Runnable callback, int priority) {
        if (memory.get(url) != null) {
            if (callback != null) Artwork.main.post(callback);
            return;
        }
        synchronized (jobs) {
            Job job = jobs.get(url);
            if (job != null) {
                if (callback != null) job.callbacks.add(callback);
                if (priority < job.priority && work.remove(job)) {
                    job.priority = priority;
                    work.execute(job);
                }
                return;
            }
            job = new Job(url, priority, sequence++);
            if (callback != null) job.callbacks.add(callback);
            jobs.put(url, job);
            work.execute(job);
        }
    }

    /**
     * The first pass reads only dimensions; the sample doubles until the longest side fits MAX.
     * Example: 1000x600 gives 1000, 500, 250, then 125 at sample 8.
     */
    static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    }

    static final class Job implements Runnable, Comparable<Job> {
        final String url;
        final long order;
        final List<Runnable> callbacks = new ArrayList<>();
        int priority;

        Job(String url, int priority, long order) {
            this.url = url;
            this.priority = priority;
            this.order = order;
        }

        public int compareTo(Job other) {
            int value = Integer.compare(priority, other.priority);
            return value == 0 ? Long.compare(order, other.order) : value;
        }

        public void run() {
            long start = SystemClock.elapsedRealtime();
            boolean disk = false;
            try {
                File dir = new File(Artwork.app.getCacheDir(), "provider-artwork-v3");
                dir.mkdirs();
                // The disk file name comes from PlaybackIdentity.key(url).
                File file = new File(dir, com.quanotec.flix.PlaybackIdentity.key(url));
                Bitmap bitmap = null;
                if (file.isFile()) {
                    try {
                        bitmap = decode(Artwork.read(new FileInputStream(file)));
                    } catch (Exception exception) {
                        // An unreadable disk copy falls back to the network.
                        bitmap = null;
                    }
                }
                disk = bitmap != null;
                if (bitmap == null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(12000);
                        connection.setRequestProperty("User-Agent", "drydenting");
                        if (connection.getResponseCode() == 200) {
                            byte[] bytes = Artwork.read(connection.getInputStream());
                            bitmap = decode(bytes);
                            // Bytes are saved only after they decode, so unusable responses are
                            // never cached.
                            if (bitmap != null) try (FileOutputStream output =
                                    new FileOutputStream(file)) {
                                output.write(bytes);
                            }
                        }
                    } finally { connection.disconnect(); }
                }
                if (bitmap != null) memory.put(url, bitmap);
            } catch (Exception ignored) {
                // Waiting callbacks are still notified below.
            }
            List<Runnable> ready;
            // Removing the job and copying callbacks under the lock request uses means a
            // concurrent callback is either in this copy or starts a new Job.
            synchronized (jobs) { jobs.remove(url); ready = new ArrayList<>(callbacks); }
            // Callbacks run even after a failure, so they must check memory themselves.
            for (Runnable callback : ready) Artwork.main.post(callback);
            Log.i("PlumeCategoryCache", "ready=" + (memory.get(url) != null)
                    + " disk=" + disk + " ms=" + (SystemClock.elapsedRealtime() - start));
        }
    }
}
