/*
 * Tests ExoVodPlayerActivity playing WAV files from the local server on port 8089. It covers the
 * Aspect button, which toggles the video surface between fitted and full height, and the position
 * saved on close. It also covers the resume prompt on reopening, auto-next between episodes, and
 * cancel on that prompt. open starts the server and builds the activity from a bare intent
 * redirected to the player class; button finds controls by walking the view tree. Saved positions
 * live in "flix-playback-v1" under "position:" plus PlaybackIdentity.key of the URL.
 */
package com.calretec.plume4k.M3uVod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calretec.plume4k.Flow;
import com.quanotec.flix.FlixPlayback;
import com.quanotec.flix.PlaybackIdentity;

import java.util.ArrayList;
import java.util.Arrays;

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
    static final String EPISODE = "http://127.0.0.1:8089/series/demo/demo123/";

    static ActivityController<ExoVodPlayerActivity> open(Intent intent) throws Exception {
        Flow.server();
        // setClass lets callers pass an intent that carries only extras.
        return Robolectric.buildActivity(ExoVodPlayerActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ExoVodPlayerActivity.class)).setup();
    }

    /** The last button whose text starts with text, or with a null text the last SurfaceView. */
    static View button(View view, String text) {
        // A view that matches is returned before its children are searched, so a matching
        // ViewGroup would shadow matches inside it.
        if (text == null ? view instanceof SurfaceView : view instanceof Button && ((Button) view).getText().toString().startsWith(text)) return view;
        // Children are walked from last to first and the first hit wins. With two buttons starting
        // with "Aspect", the later one in the tree is returned.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w1280dp-h960dp")
    public void aspectTogglesFillAndASecondOpeningPromptsAndResumeSeeksToTheSavedPosition() throws Exception {
        ActivityController<ExoVodPlayerActivity> first = open(new Intent().putExtra("url", MOVIE));
        // Playback runs past 4000 ms first, so the position saved on destroy can be checked as
        // greater than 4000.
        Flow.until(() -> FlixPlayback.position(first.get().player) > 4000);
        View surface = button(first.get().getWindow().getDecorView(), null), host = (View) surface.getParent();
        assertTrue(surface.getHeight() < host.getHeight());
        button(host.getRootView(), "Aspect").performClick();
        // Idling runs the relayout posted after the click, before the heights are compared.
        ShadowLooper.idleMainLooper();
        assertEquals(host.getHeight(), surface.getHeight());
        button(host.getRootView(), "Aspect").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(surface.getHeight() < host.getHeight());
        // Destroying the first screen is the step the test expects to write the saved position.
        first.pause().stop().destroy();
        long saved = RuntimeEnvironment.getApplication().getSharedPreferences("flix-playback-v1", Context.MODE_PRIVATE)
                .getLong("position:" + PlaybackIdentity.key(MOVIE), 0);
        assertTrue(saved > 4000);
        ExoVodPlayerActivity second = open(new Intent().putExtra("url", MOVIE)).get();
        Flow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After Resume, the position only has to come within 1500 ms of the saved value, because
        // playback keeps running after the seek.
        Flow.until(() -> Math.abs(FlixPlayback.position(second.player) - saved) < 1500);
    }

    @Test
    public void anEpisodesEndOpensTheNextEpisodeOnlyWithAutoNextOn() throws Exception {
        ArrayList<String> episodes = new ArrayList<>(Arrays.asList(EPISODE + "3011.wav", EPISODE + "3012.wav"));
        ActivityController<ExoVodPlayerActivity> on = open(new Intent().putExtra("url", episodes.get(0)).putExtra("series", true)
                .putStringArrayListExtra("episodes", episodes));
        // The first screen is expected to reach the second episode on its own; the Auto-next click
        // then switches the option off for the second opening.
        Flow.until(() -> String.valueOf(on.get().controller.uri).equals(episodes.get(1)));
        button(on.get().getWindow().getDecorView(), "Auto-next").performClick();
        on.pause().stop().destroy();
        ExoVodPlayerActivity off = open(new Intent().putExtra("url", episodes.get(0)).putExtra("series", true)
                .putStringArrayListExtra("episodes", episodes)).get();
        // Once FlixPlayback.state reports 4, one more idle lets anything posted on the looper run
        // before checking that uri still names the first episode.
        Flow.until(() -> FlixPlayback.state(off.player) == 4);
        ShadowLooper.idleMainLooper();
        assertEquals(episodes.get(0), String.valueOf(off.controller.uri));
    }

    @Test
    public void cancelOnThePromptClosesTheScreen() throws Exception {
        // Seeding 5000 ms means the prompt appears without an earlier playback run.
        RuntimeEnvironment.getApplication().getSharedPreferences("flix-playback-v1", Context.MODE_PRIVATE)
                .edit().putLong("position:" + PlaybackIdentity.key(MOVIE), 5000).commit();
        ExoVodPlayerActivity screen = open(new Intent().putExtra("url", MOVIE)).get();
        Flow.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // cancel, not a button click, is what must close the screen here.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
