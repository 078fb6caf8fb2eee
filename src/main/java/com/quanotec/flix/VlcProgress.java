/*
 * Saves and offers to resume playback positions in VLC movie, series and VOD activities.
 * Registered as lifecycle callbacks, it runs a one-second tick while a supported activity is
 * resumed. The tick finds the activity's libVLC MediaPlayer by reflection, reads the current media
 * URI and keeps one Session per activity, replacing it when the URI changes. A Session decides
 * once per item whether to prompt for resume, then saves the position on later polls, on pause and
 * on close.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class VlcProgress implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by install; restore does nothing before that.
     */
    static VlcProgress instance;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<Activity, Session> sessions = new WeakHashMap<>();
    /**
     * The only activity whose player is polled; cleared when it pauses.
     */
    Activity foreground;

    final Runnable tick = new Runnable() {
        @Override public void run() {
            Activity activity = foreground;
            if (activity == null) return;
            try {
                Object player = player(activity);
                if (player != null) {
                    Object media = call(player, "getMedia");
                    if (media != null) {
                        String uri;
                        try { uri = String.valueOf(call(media, "getUri")); }
                        finally { call(media, "release"); }
                        Session session = sessions.get(activity);
                        // A different URI means a new item: the old session saves its position and
                        // dismisses any prompt before being replaced.
                        if (session == null || !session.uri.equals(uri)) {
                            if (session != null) session.close();
                            session = new Session(activity, player, uri);
                            sessions.put(activity, session);
                        }
                        session.poll();
                    }
                }
            } catch (Exception ignored) {}
            // Rescheduled outside the try, so a failing tick does not stop polling; polling ends
            // only when foreground is cleared or the callback is removed.
            main.postDelayed(this, 1000);
        }
    };

    public static void install(Application application) {
        instance = new VlcProgress();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static boolean supports(Activity activity) {
        // Example: VlcVodActivity lowercases to vlcvodactivity, which starts with vlc, contains
        // vod and lacks live, so it is supported.
        String name = activity.getClass().getSimpleName().toLowerCase(Locale.US);
        return name.startsWith("vlc") && !name.contains("live") &&
                (name.contains("movie") || name.contains("series") || name.contains("vod"));
    }

    public static void restore(Activity activity) {
        if (instance == null) return;
        Session session = instance.sessions.get(activity);
        // Resumes only after a choice was made and no prompt is showing; during the prompt the
        // player stays paused.
        if (session != null && session.chosen && !session.prompting) {
            try { call(session.player, "play"); } catch (Exception ignored) {}
        }
    }

    static final class Session {
        final Activity activity;
        final Object player;
        final String uri;
        final String key;
        final SharedPreferences prefs;
        boolean chosen;
        boolean prompting;
        AlertDialog dialog;

        Session(Activity activity, Object player, String uri) {
            this.activity = activity;
            this.player = player;
            this.uri = uri;
            // Each URI gets its own key, so every item keeps a separate saved position.
            key = "position:" + PlaybackIdentity.key(uri);
            prefs = activity.getSharedPreferences("flix-playback-v1", Activity.MODE_PRIVATE);
        }

        void poll() throws Exception {
            long length = number(player, "getLength");
            number(player, "getTime");
            // Each poll during the prompt pauses the player again, so playback cannot start behind
            // the dialog.
            if (prompting) { call(player, "pause"); return; }
            if (!chosen) {
                // Until the length is known and the media is seekable, nothing is decided and the
                // next tick retries.
                if (length <= 0 || !Boolean.TRUE.equals(call(player, "isSeekable"))) return;
                long saved = prefs.getLong(key, 0);
                // A saved value of one second or less, or within ten seconds of the end, plays on
                // without a prompt; with length 3,600,000 a saved 3,595,000 is past 3,590,000, so
                // no prompt.
                if (saved <= 1000 || saved >= length - 10_000) { chosen = true; }
                else {
                    prompting = true;
                    call(player, "pause");
                    dialog = new AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("Continue watching?")
                            .setMessage("Saved position: " + (saved / 3600000L) + ":" +
                                    String.format(Locale.US, "%02d:%02d",
                                            (saved / 60000L) % 60, (saved / 1000L) % 60))
                            .setPositiveButton("Resume", (ignored, button) -> choose(saved))
                            .setNegativeButton("Start from beginning", (ignored, button) -> choose(0))
                            .setOnCancelListener(ignored -> activity.finish())
                            .create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                    return;
                }
            }
            save();
        }

        void choose(long position) {
            try {
                player.getClass().getMethod("setTime", long.class).invoke(player, position);
                // Storing the choice at once means choosing 0 stores 0, which counts as one second
                // or less, so the next open plays on without a prompt.
                prefs.edit().putLong(key, position).commit();
                prompting = false;
                chosen = true;
                dialog = null;
                call(player, "play");
            } catch (Exception ignored) { activity.finish(); }
        }

        void save() {
            // Nothing is written before a choice or while prompting, so the still-unrestored early
            // position cannot overwrite the saved one.
            if (!chosen || prompting) return;
            try {
                long time = number(player, "getTime");
                long length = number(player, "getLength");
                // Within five seconds of the end the entry is removed, so a finished item does not
                // prompt; under one second nothing is written and the old value stays.
                if (length > 0 && time >= length - 5000) prefs.edit().remove(key).commit();
                else if (time >= 1000) prefs.edit().putLong(key, time).commit();
            } catch (Exception ignored) {}
        }

        void close() {
            save();
            if (dialog != null) dialog.dismiss();
        }
    }

    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    static long number(Object target, String method) throws Exception {
        return ((Number) call(target, method)).longValue();
    }

    static Object player(Activity activity) throws Exception {
        // Searches declared fields of every class up the hierarchy, private ones included, and
        // returns the first non-null field whose type is exactly libVLC's MediaPlayer.
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType().getName().equals("org.videolan.libvlc.MediaPlayer")) {
                    field.setAccessible(true);
                    Object player = field.get(activity);
                    if (player != null) return player;
                }
            }
        }
        return null;
    }

    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityResumed(Activity activity) {
        if (!supports(activity)) return;
        foreground = activity;
        // Removing first keeps a single tick chain; the first tick runs 500 ms after resume.
        main.removeCallbacks(tick);
        main.postDelayed(tick, 500);
    }
    @Override public void onActivityPaused(Activity activity) {
        Session session = sessions.get(activity);
        // Saves for any activity with a session, supported or not, before it leaves the
        // foreground.
        if (session != null) session.save();
        if (foreground == activity) {
            foreground = null;
            main.removeCallbacks(tick);
        }
    }
    @Override public void onActivityDestroyed(Activity activity) {
        // Drops the session along with the activity and saves its last position.
        Session session = sessions.remove(activity);
        if (session != null) session.close();
    }
}
