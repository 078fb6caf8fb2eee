/*
 * Supports a VLC-based playback activity. replaceLivePlayer swaps the MediaPlayer held in the
 * activity's fields for a new one built on the same LibVLC, and styleSeekBar recolors a seek bar.
 * The activity's fields are reached by reflection under the names E, D and F, and the old player
 * is stopped and released on a background thread.
 */
package com.quanotec.playerupgrade;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public final class PlaybackUiFix {
    /**
     * A single daemon thread runs queued releases one at a time, in order, without keeping the
     * process alive.
     */
    private static final ExecutorService cleanup = Executors
            .newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "VLC-stream-cleanup");
                thread.setDaemon(true);
                return thread;
            });

    private static Field field(Activity activity, String name) throws Exception {
        // getDeclaredField looks only in the activity's own class, not its superclasses, so the
        // fields must be declared there.
        Field found = activity.getClass().getDeclaredField(name);
        found.setAccessible(true);
        return found;
    }

    public static MediaPlayer replaceLivePlayer(Activity activity) {
        try {
            Field playerField = field(activity, "E");
            MediaPlayer previous = (MediaPlayer) playerField.get(activity);
            LibVLC libVlc = (LibVLC) field(activity, "D").get(activity);

            // The old player's listener and views are removed before the new player takes its
            // place, so its events no longer reach a listener.
            if (previous != null) {
                previous.setEventListener(null);
                previous.detachViews();
            }

            // The new player shares the LibVLC read from field D; F is then set to the new
            // player's video output so it matches E.
            MediaPlayer fresh = new MediaPlayer(libVlc);
            fresh.setAudioOutput(VlcCompat.audioOutput());
            fresh.setAudioOutputDevice("stereo");
            playerField.set(activity, fresh);
            field(activity, "F").set(activity, fresh.getVLCVout());

            if (previous != null) {
                // Stop and release the old player off the calling thread
                cleanup.execute(() -> {
                    try {
                        // release still runs if stop throws.
                        previous.stop();
                    } finally {
                        previous.release();
                    }
                });
            }
            return fresh;
        } catch (Exception e) {
            // Missing fields, wrong types and any other exception all come out as
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Cannot initialize live player", e);
        }
    }

    public static void styleSeekBar(SeekBar bar) {
        if (bar == null) {
            return;
        }
        final int active = 0xffffffff;
        final int progress = 0xffbdbdbd;
        final int background = 0xff666666;

        bar.setProgressTintList(ColorStateList.valueOf(active));
        bar.setThumbTintList(ColorStateList.valueOf(active));
        bar.setSecondaryProgressTintList(ColorStateList.valueOf(progress));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(background));
    }
}
