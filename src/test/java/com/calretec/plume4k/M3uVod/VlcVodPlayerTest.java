/*
 * Tests VlcVodPlayerActivity's resume prompt and its LibVLC options. open starts the server, seeds
 * a saved position for MOVIE and builds the screen. It then waits until mediaPlayer reports a
 * length, so each test starts with the media's duration known. The tests accept the prompt, check
 * that a late position plays on from the start, and count each expected option in library.options.
 */
package com.calretec.plume4k.M3uVod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.calretec.plume4k.Flow;
import com.quanotec.flix.PlaybackIdentity;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VlcVodPlayerTest {
    static final String MOVIE = "http://127.0.0.1:8089/movie/demo/demo123/1001.wav";

    static VlcVodPlayerActivity open(long saved) throws Exception {
        Flow.server();
        // commit writes synchronously, so the seeded position is stored before the screen is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("flix-playback-v1", Context.MODE_PRIVATE)
                .edit().putLong("position:" + PlaybackIdentity.key(MOVIE), saved).commit();
        VlcVodPlayerActivity screen = Robolectric.buildActivity(VlcVodPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VlcVodPlayerActivity.class).putExtra("url", MOVIE)).setup().get();
        Flow.until(() -> screen.mediaPlayer.getLength() > 0);
        return screen;
    }

    @Test
    public void reopeningPromptsAndResumeSetsTheSavedPosition() throws Exception {
        VlcVodPlayerActivity screen = open(20000);
        Flow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After Resume, the playback time must be within 1000 ms of the seeded 20000.
        assertTrue(Math.abs(screen.mediaPlayer.getTime() - 20000) < 1000);
    }

    @Test
    public void aPositionInTheLastTenSecondsPlaysOnWithoutAPrompt() throws Exception {
        // The test expects 35000 ms to count as the last ten seconds of MOVIE. After 2 s of idling
        // no prompt may be showing, and playback must still be under 5000 ms, so no seek happened.
        VlcVodPlayerActivity screen = open(35000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.mediaPlayer.getTime() < 5000);
    }

    @Test
    public void theOptionsHoldVlcOptionsValuesOnceEach() throws Exception {
        VlcVodPlayerActivity screen = open(0);
        for (String option : new String[]{"--aout=android_audiotrack", "--vout=gles2", "--android-display-chroma=RV32",
                "--http-user-agent=drydenting", "--network-caching=1200"})
            assertEquals(option, 1, Collections.frequency(screen.library.options, option));
    }
}
