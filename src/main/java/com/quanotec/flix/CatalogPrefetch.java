/*
 * Prefetches six catalogue lists from a player_api.php endpoint into a per-account cache directory
 * and answers matching home-screen requests from those files. start and handle both go through
 * schedule, which runs downloads on a two-thread background pool, skips an action already in
 * flight via the shared State, and parks one Waiter per action. When a run finishes, the waiting
 * request gets the cached body on the main thread, or fallback re-enqueues it with a bypass mark
 * so handle lets it pass. prepare downloads when needed and hands every list to CategoryUi before
 * posting ready. select, launch and resumed track per-activity section choices so a section screen
 * opens once per choice.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.nova4k.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CatalogPrefetch {
    /**
     * Each action is both the POST action value and the cache file name action + ".json"; handle
     * only intercepts requests whose action appears here.
     */
    private static final String[] ACTIONS = {
            "get_live_categories", "get_vod_categories",
            "get_series_categories", "get_live_streams",
            "get_vod_streams", "get_series"
    };
    /**
     * The priority is set inside the wrapped runnable because Process.setThreadPriority applies to
     * the calling thread, so it must run on the worker itself.
     */
    private static final ExecutorService workers =
            Executors.newFixedThreadPool(2, runnable -> new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "Flix-CatalogPrefetch"));
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds requests that fallback has re-enqueued; handle consumes the mark and returns false, so
     * such a request is sent once without being captured again.
     */
    private static final Set<Object> bypass = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * An empty string, as warm stores, makes launch drop every section launch until select records
     * a real choice.
     */
    private static final Map<Activity, String> selections = new WeakHashMap<>();
    /**
     * Activities that already launched a section screen; launch refuses another until select or
     * resumed removes the entry.
     */
    private static final Set<Activity> opened = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Activity> warming = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Cleared by start whenever the account changes, so sections must be reported ready again.
     */
    private static final Set<String> prepared = Collections.synchronizedSet(new HashSet<>());
    /**
     * Zero means no live wait window is open.
     */
    private static long liveSince;
    private static State state;
    private static final Object downloads = new Object();

    /**
     * Bookkeeping is guarded by synchronizing on the State itself: running holds actions queued or
     * downloading, and waiting holds at most one Waiter per action, a later handle replacing an
     * earlier one.
     */
    static final class State {
        final String host, user, pass;
        final File dir;
        final Map<String, Waiter> waiting = new HashMap<>();
        final Set<String> running = new HashSet<>();

        State(Context context, String host, String user, String pass) throws Exception {
            this.host = host;
            this.user = user;
            this.pass = pass;
            String key = AccountIdentity.key(host, user);
            // The name depends on AccountIdentity.key(host, user), so accounts get separate
            // caches; if the directory cannot be created the constructor throws and every caller
            // catches it.
            dir = new File(context.getCacheDir(), "flix-catalog-" + key);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cache unavailable");
        }
    }

    /**
     * Keeps the queue alongside the request so fallback can re-enqueue it, and the owner so UI
     * work is skipped once the activity is closing.
     */
    private static final class Waiter {
        final Object queue, request;
        final Activity owner;

        Waiter(Object queue, Object request, Activity owner) {
            this.queue = queue;
            this.request = request;
            this.owner = owner;
        }
    }

    /**
     * Returns 0 once "live" is prepared, 2 while the last opening is under 90 seconds old, and
     * otherwise stamps now and returns 1. Example: a call at time t returns 1, one at t+30 s
     * returns 2, and one at t+95 s returns 1 and restarts the window.
     */
    public static int liveGate() {
        synchronized (CatalogPrefetch.class) {
            if (prepared.contains("live")) return 0;
            if (liveSince != 0L && System.currentTimeMillis() - liveSince < 90000L) return 2;
            liveSince = System.currentTimeMillis();
            return 1;
        }
    }

    public static void ready(Activity activity, String section) {
        prepared.add(section);
        // Clearing liveSince means later liveGate calls answer 0 through prepared rather than by
        // elapsed time.
        if (section.equals("live")) liveSince = 0L;
        Log.i("FlixPrepare", section + " ready");
    }

    /**
     * Runs at most once per activity because warming.add fails on repeats; the empty selection
     * blocks section launches until select runs.
     */
    private static void warm(Activity activity) {
        if (!warming.add(activity)) return;
        selections.put(activity, "");
        main.post(() -> {
            // The posted work can run after the activity has started closing, so it stops there.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                Field tvField = activity.getClass().getField("T");
                boolean isTv = tvField.getBoolean(activity);
                // When field T is false, J is invoked with the "uimode" system service and the
                // densityDpi of field S to decide between calling L or M("live").
                if (!isTv) {
                    Object uiModeManager = activity.getClass()
                            .getMethod("getSystemService", String.class)
                            .invoke(activity, "uimode");
                    Object screenInfo = activity.getClass().getField("S").get(activity);
                    int density = screenInfo.getClass().getField("densityDpi").getInt(screenInfo);
                    isTv = (Boolean) activity.getClass().getMethod("J", Class.forName("android.app.UiModeManager"), int.class)
                            .invoke(null, uiModeManager, density);
                }
                if (isTv) {
                    activity.getClass().getMethod("L").invoke(activity);
                } else {
                    activity.getClass().getMethod("M", String.class).invoke(activity, "live");
                }
            } catch (Exception ignored) {
                // Best effort: the activity may not expose these members.
            }
            // Each call has its own try so a missing N still lets O run.
            for (String method : new String[]{"N", "O"}) {
                try {
                    activity.getClass().getMethod(method).invoke(activity);
                } catch (Exception ignored) {
                    // Best effort: the activity may not expose this method.
                }
            }
        });
    }

    /**
     * Outside an active StartupFlow, dropping both entries lets the next launch from HomeActivity
     * go through without a fresh select.
     */
    public static void resumed(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("HomeActivity")) return;
        if (StartupFlow.active(activity)) return;
        opened.remove(activity);
        selections.remove(activity);
    }

    public static void select(Activity activity, View row) {
        int id = row.getId();
        // Any row other than the three known ids yields "", which then blocks every section
        // launch.
        String section = id == R.id.tv_layout ? "live"
                : id == R.id.movies_layout ? "movies"
                : id == R.id.series_layout ? "series" : "";
        selections.put(activity, section);
        opened.remove(activity);
    }

    /**
     * Intents whose class name matches no section always start. For a section, the launch goes
     * ahead only if it matches any recorded selection, the activity is not warming or the section
     * is prepared, and it is the first launch since the last select or resume. Example: after
     * select on tv_layout, a launch into a ".LiveTv." class starts once and a repeat returns
     * silently.
     */
    public static void launch(Activity activity, Intent intent) {
        String destination = intent.getComponent() == null ? ""
                : intent.getComponent().getClassName();
        String section = destination.endsWith("MoviesOneActivity")
                || destination.endsWith("MoviesMobileActivity") ? "movies"
                : destination.endsWith("TvSeriesOneActivity")
                || destination.endsWith("TvSeriesMobileActivity") ? "series"
                : destination.contains(".LiveTv.")
                || destination.endsWith("ExoMobileChannelsActivity")
                || destination.endsWith("IjkMobileTvSectionActivity")
                || destination.endsWith("VlcMobileLivePlayerActivity") ? "live" : null;
        if (section != null) {
            String selected = selections.get(activity);
            if (selected != null && !selected.equals(section)) return;
            if (warming.contains(activity) && !prepared.contains(section)) return;
            if (!opened.add(activity)) return;
        }
        activity.startActivity(intent);
    }

    public static synchronized void start(Activity activity) {
        try {
            Class<?> auth = Class.forName("f8.h");
            // Credentials are read from the static fields k, m and n of f8.h; a missing class or
            // field ends the call silently.
            String host = String.valueOf(auth.getField("k").get(null));
            String user = String.valueOf(auth.getField("m").get(null));
            String pass = String.valueOf(auth.getField("n").get(null));
            if (!host.startsWith("http") || user.isEmpty() || pass.isEmpty()) return;
            // A changed host, user or password builds a new State and clears prepared; otherwise
            // the existing State is reused and schedule skips actions already running.
            if (state == null || !state.host.equals(host)
                    || !state.user.equals(user) || !state.pass.equals(pass)) {
                state = new State(activity, host, user, pass);
                prepared.clear();
            }
            for (String action : ACTIONS) schedule(state, action);
        } catch (Exception ignored) {
        }
    }

    /**
     * Downloads every action on the calling thread with no freshness check; one failed action is
     * logged and the rest still run, and the static state is left unchanged.
     */
    public static void background(Context context, String host, String user, String pass) {
        try {
            State current = new State(context, host, user, pass);
            for (String action : ACTIONS) {
                File target = new File(current.dir, action + ".json");
                try {
                    download(current, action, target);
                } catch (Exception exception) {
                    Log.w("PlumeRefresh", "Refresh deferred");
                }
            }
        } catch (Exception exception) {
            Log.w("PlumeRefresh", "Cache unavailable");
        }
    }

    public static void prepare(Activity activity, boolean retry,
                               Runnable ready, Runnable error) {
        try {
            String host = CustomerUpdates.global("k");
            String user = CustomerUpdates.global("m");
            String pass = CustomerUpdates.global("n");
            // This local shadows the static prepared set, so inside the lambda prepared means this
            // State.
            State prepared = new State(activity, host, user, pass);
            synchronized (CatalogPrefetch.class) { state = prepared; }
            workers.execute(() -> {
                try {
                    for (String action : ACTIONS) {
                        File target = new File(prepared.dir, action + ".json");
                        // An action is fetched on retry, when its file is missing, or for a
                        // categories action while the stored schema version is below 3.
                        if (retry || !target.isFile()
                                || (action.endsWith("categories")
                                && activity.getSharedPreferences("provider-category-schema", Context.MODE_PRIVATE)
                                .getInt("version", 0) < 3)) {
                            download(prepared, action, target);
                        }
                        CategoryUi.ingest(activity, action, read(target));
                    }
                    // The version is written only after all six lists were ingested, so any
                    // failure keeps forcing category downloads on the next prepare.
                    activity.getSharedPreferences("provider-category-schema", Context.MODE_PRIVATE)
                            .edit().putInt("version", 3).apply();
                    main.post(ready);
                } catch (Exception ignored) {
                    main.post(error);
                }
            });
        } catch (Exception ignored) { main.post(error); }
    }

    /**
     * Returns true only when the request has been taken over: its action is listed, its owner is a
     * HomeActivity, it has no category_id, and its username and password match the current State.
     * The parameters come from a requestSnapshot field or, without one, a copy of the map returned
     * by C(). Any exception returns false so the caller proceeds normally.
     */
    public static boolean handle(Object queue, Object request) {
        if (bypass.remove(request)) return false;
        try {
            Map<?, ?> values;
            try {
                Field snapshot = request.getClass().getDeclaredField("requestSnapshot");
                snapshot.setAccessible(true);
                values = (Map<?, ?>) snapshot.get(request);
            } catch (NoSuchFieldException ignored) {
                values = new HashMap<>((Map<?, ?>) request.getClass()
                        .getMethod("C").invoke(request));
            }
            String action = String.valueOf(values.get("action"));
            if (!Arrays.asList(ACTIONS).contains(action)) return false;
            Activity activity = (Activity) request.getClass().getField("t").get(request);
            if (!activity.getClass().getSimpleName().equals("HomeActivity")
                    || values.containsKey("category_id")) return false;
            State current;
            synchronized (CatalogPrefetch.class) { current = state; }
            // A null state means nothing has been started, and the credential match keeps one
            // account's cache from answering another account's request.
            if (current == null || !current.user.equals(values.get("username"))
                    || !current.pass.equals(values.get("password"))) return false;
            synchronized (current) {
                current.waiting.put(action, new Waiter(queue, request, activity));
            }
            schedule(current, action);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * If the action is already running, the waiter just registered is served by that run. A file
     * missing or older than 259200000 ms (three days) is downloaded again.
     */
    private static void schedule(State current, String action) {
        synchronized (current) { if (!current.running.add(action)) return; }
        workers.execute(() -> {
            File target = new File(current.dir, action + ".json");
            Exception networkError = null;
            try {
                if (!target.isFile()
                        || System.currentTimeMillis() - target.lastModified() > 259200000L) {
                    download(current, action, target);
                }
            } catch (Exception exception) {
                // A failed download still serves an existing, possibly stale file; only a missing
                // file becomes an error.
                networkError = target.isFile() ? null : exception;
            }
            Waiter waiter;
            // Clearing running and waiting under one lock means a handle arriving later starts a
            // fresh run instead of parking a waiter nobody would serve.
            synchronized (current) {
                current.running.remove(action);
                waiter = current.waiting.remove(action);
            }
            if (waiter == null) return;
            try {
                if (networkError != null) throw networkError;
                String body = read(target);
                main.post(() -> {
                    if (waiter.owner.isFinishing() || waiter.owner.isDestroyed()) return;
                    try {
                        // The body goes to the request's h(Object) on the main thread; if that
                        // call throws, the request is sent normally through fallback.
                        waiter.request.getClass().getMethod("h", Object.class)
                                .invoke(waiter.request, body);
                    } catch (Exception exception) { fallback(waiter); }
                });
            } catch (Exception exception) { main.post(() -> fallback(waiter)); }
        });
    }

    /**
     * The bypass mark is set before add(Request) re-adds the request, so handle returns false for it;
     * if re-adding fails the mark is removed again.
     */
    private static void fallback(Waiter waiter) {
        if (waiter.owner.isFinishing() || waiter.owner.isDestroyed()) return;
        try {
            bypass.add(waiter.request);
            Class<?> request = Class.forName("app.request.Request");
            waiter.queue.getClass().getMethod("add", request).invoke(waiter.queue, waiter.request);
        } catch (Exception exception) { bypass.remove(waiter.request); }
    }

    /**
     * Held on the downloads lock, not the class lock that main-thread calls take, so only one
     * catalogue download runs at a time across workers and background callers. The body must
     * start, after leading whitespace, with '[' and stay within 64 MiB; it is written to a .tmp
     * file and renamed, so the target only ever holds a complete response.
     */
    private static void download(State current, String action, File target)
            throws Exception {
        synchronized (downloads) {
            String host = current.host;
            while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
            byte[] body = ("username=" + URLEncoder.encode(current.user, "UTF-8")
                    + "&password=" + URLEncoder.encode(current.pass, "UTF-8")
                    + "&action=" + action).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(host + "/player_api.php")
                    .openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "drydenting");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            File partial = new File(target.getPath() + ".tmp");
            try {
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                if (connection.getResponseCode() != 200) throw new IOException("Catalogue unavailable");
                try (InputStream raw = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    int first;
                    // Skips bytes from 0 to 0x20; an empty body reads -1, fails the '[' check and is
                    // rejected.
                    do { first = raw.read(); } while (first >= 0 && first <= 0x20);
                    if (first != '[') throw new IOException("Invalid catalogue");
                    output.write(first);
                    byte[] buffer = new byte[16384];
                    int read;
                    // Starts at 1 to count the byte already written.
                    long total = 1;
                    while ((read = raw.read(buffer)) != -1) {
                        if ((total += read) > 64L * 1024L * 1024L) throw new IOException("Catalogue limit");
                        output.write(buffer, 0, read);
                    }
                }
                // If the first rename fails, the old file is deleted and the rename retried once;
                // either failure raises.
                if (!partial.renameTo(target)) {
                    if (target.exists() && !target.delete()) throw new IOException("Cache update failed");
                    if (!partial.renameTo(target)) throw new IOException("Cache update failed");
                }
            } finally {
                connection.disconnect();
                // Runs whether writing or renaming failed, so no .tmp file is left behind.
                if (partial.exists()) partial.delete();
            }
        }
    }

    /**
     * Reads the whole file into one UTF-8 string, so a catalogue of up to 64 MiB is held in
     * memory.
     */
    private static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
