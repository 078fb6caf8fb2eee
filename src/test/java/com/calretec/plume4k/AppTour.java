/*
 * Walks the app end to end under Robolectric with native graphics. It builds LoginActivity from
 * the package's launch intent, types the demo account and clicks sign-in. Each next screen is
 * built from the intent the previous one started, through Flow.started. Flow.until waits between
 * steps because sign-in, home's startup and playback finish asynchronously. Along the way it
 * prints what home and the live screen show and saves a PNG of each screen through picture.
 */
package com.calretec.plume4k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretec.plume4k.LiveTv.TvBoxExoNormalTvPlayerActivity;
import com.quanotec.flix.CustomerUpdatesTest;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher, signs in as a new user and shows what home shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
    @Test
    public void tour() throws Exception {
        Flow.server();
        // A throwaway Activity is built only to reach the package manager and package name that
        // the launch-intent lookup needs.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        Intent launch = any.getPackageManager().getLaunchIntentForPackage(any.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((TextView) login.findViewById(com.nova4k.app.R.id.username)).setText("demo");
        ((TextView) login.findViewById(com.nova4k.app.R.id.password)).setText("demo123");
        picture(login, "sign-in");
        login.findViewById(com.nova4k.app.R.id.sign_in).performClick();
        // The click only queues the next intent; Flow.until idles the main looper in 50 ms steps
        // until it appears and fails after 20 s of real time.
        Flow.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Flow.started(login, HomeActivity.class);
        // Home's text is read only after dynamicBusy clears and CustomerUpdatesTest.label finds
        // something, so the printout does not catch the startup state.
        Flow.until(() -> !home.dynamicBusy && CustomerUpdatesTest.label(home.getWindow().getDecorView()) != null);
        System.out.println("Home shows:");
        for (int id : new int[]{com.nova4k.app.R.id.tv_layout, com.nova4k.app.R.id.movies_layout, com.nova4k.app.R.id.series_layout})
            System.out.println("  " + ((TextView) home.findViewById(id)).getText());
        System.out.println("  " + CustomerUpdatesTest.label(home.getWindow().getDecorView()).replace("\n", "\n  "));
        picture(home, "home");
        home.findViewById(com.nova4k.app.R.id.tv_layout).performClick();
        // The qualifier has to change before the next line, because Flow.started builds and sets
        // up the live screen at once.
        RuntimeEnvironment.setQualifiers("+land"); // the phone's live screen asks for landscape
        TvBoxExoNormalTvPlayerActivity live = Flow.started(home, TvBoxExoNormalTvPlayerActivity.class);
        ViewGroup channels = live.findViewById(com.nova4k.app.R.id.chan_list);
        // Clicking the first row starts playback, but the channel text fills in later, hence the
        // wait that follows.
        channels.getChildAt(0).performClick();
        Flow.until(() -> ((TextView) live.findViewById(com.nova4k.app.R.id.viewing_channel_text)).length() > 0);
        System.out.println("Live TV plays: " + ((TextView) live.findViewById(com.nova4k.app.R.id.viewing_channel_text)).getText());
        picture(live, "live-tv");
    }

    /**
     * Draws the window's decor view into an ARGB_8888 bitmap and writes it as a PNG at quality
     * 100. Width and height are raised to at least 1 because createBitmap rejects a zero size,
     * which a view that has not been laid out reports.
     */
    static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target directory.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }
}
