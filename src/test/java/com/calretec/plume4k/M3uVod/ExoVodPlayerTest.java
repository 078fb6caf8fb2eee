package com.calretec.plume4k.M3uVod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.calretec.plume4k.Flow;
import com.quanotec.flix.FlixPlayback;
import com.quanotec.flix.PlaybackIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class ExoVodPlayerTest {
    static final String MOVIE = "http://127.0.0.1:8089/movie/demo/demo123/1001.wav";

    static ActivityController<ExoVodPlayerActivity> open(Intent intent) throws Exception {
        Flow.server();
        return Robolectric.buildActivity(ExoVodPlayerActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ExoVodPlayerActivity.class)).setup();
    }

    static void play(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    @Test
    public void aSecondOpeningPromptsAndResumeSeeksToTheSavedPosition() throws Exception {
        ActivityController<ExoVodPlayerActivity> first = open(new Intent().putExtra("url", MOVIE));
        Flow.until(() -> FlixPlayback.position(first.get().player) > 4000);
        first.pause().stop().destroy();
        long saved = RuntimeEnvironment.getApplication().getSharedPreferences("flix-playback-v1", Context.MODE_PRIVATE)
                .getLong("position:" + PlaybackIdentity.key(MOVIE), 0);
        assertTrue(saved > 4000);
        ExoVodPlayerActivity second = open(new Intent().putExtra("url", MOVIE)).get();
        Flow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Flow.until(() -> Math.abs(FlixPlayback.position(second.player) - saved) < 1500);
    }

    @Test
    public void cancelOnThePromptClosesTheScreen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("flix-playback-v1", Context.MODE_PRIVATE)
                .edit().putLong("position:" + PlaybackIdentity.key(MOVIE), 5000).commit();
        ExoVodPlayerActivity screen = open(new Intent().putExtra("url", MOVIE)).get();
        Flow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
