/*
 * Robolectric tests of subscription updates. One builds the home screen and rewrites the stored
 * expiry between main looper advances to watch its label. One fires a boot broadcast, then runs
 * the refresh job by hand and checks what it stored. One checks when the expiry reminder is
 * posted.
 */
package com.quanotec.flix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretec.plume4k.Flow;
import com.calretec.plume4k.HomeActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomerUpdatesTest {
    /** The expiry label under a view, or null. */
    public static String label(View view) {
        // Depth-first search in child order for the first TextView whose text starts with
        // "Subscription"; a null result makes the startsWith assertions below throw rather than
        // fail.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Subscription"))
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = label(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The address written to f8.h.k is also the preferences key the first test stores its expiry
     * under, so the two must match.
     */
    static void signedIn(String user) {
        f8.h.k = "http://127.0.0.1:8089";
        f8.h.m = user;
        f8.h.n = "demo123";
    }

    @Test
    public void homeAsksForNotificationsAndItsLabelShowsTheDateUnlimitedOrUnavailable() throws Exception {
        Flow.server();
        signedIn("demo");
        Application app = RuntimeEnvironment.getApplication();
        // Expiry stored as epoch seconds: 1893456000 s is 2030-01-01 00:00 UTC, the date the label
        // must start with.
        app.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).edit().putString(f8.h.k, "1893456000").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertTrue(label(home.getWindow().getDecorView()).startsWith("Subscription expiry: 2030-01-01"));
        app.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).edit().putString(f8.h.k, "Unlimited").commit();
        // Nothing else prompts the label to change, so it must re-read preferences within 60
        // seconds of main looper time.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(label(home.getWindow().getDecorView()).startsWith("Subscription: Unlimited"));
        signedIn("newcomer");
        // With a different user and the preferences cleared, no expiry is stored, which must show
        // as unavailable.
        app.getSharedPreferences("M3UPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(label(home.getWindow().getDecorView()).startsWith("Subscription expiry: unavailable"));
    }

    @Test
    public void theJobStoresTheServersExpiryAndTheCatalogue() throws Exception {
        Flow.server();
        Application app = RuntimeEnvironment.getApplication();
        // The stored expiry string is "Unlimited", so the numeric expiryEpoch checked below has to
        // come from the server's answer.
        CustomerUpdates.prefs(app).edit().putString("host", "http://127.0.0.1:8089").putString("user", "demo")
                .putString("pass", "demo123").putString("expiry", "Unlimited").commit();
        // Idling the main looper lets the boot receiver run before the pending job is looked up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(CustomerUpdates.JOB));
        // The refresh job is started by hand with null parameters, not by the scheduler.
        Robolectric.buildService(CustomerUpdates.RefreshJob.class).create().get().onStartJob(null);
        File catalogue = new File(app.getCacheDir(), "flix-catalog-" + AccountIdentity.key("http://127.0.0.1:8089", "demo"));
        Flow.until(() -> new File(catalogue, "get_series.json").isFile());
        // The server's expiry arrives in epoch seconds and is stored in milliseconds: 1893456000 ×
        // 1000 = 1893456000000.
        assertEquals(1893456000000L, CustomerUpdates.prefs(app).getLong("expiryEpoch", 0));
        assertEquals(6, catalogue.list((dir, name) -> name.endsWith(".json")).length);
    }

    @Test
    public void theReminderIsPostedOnceWhenDueAndNotSixDaysAhead() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 6 × 86,400,000 ms puts the expiry six days ahead, which must not yet trigger a reminder.
        CustomerUpdates.prefs(app).edit().putString("identity", "a").putLong("expiryEpoch", System.currentTimeMillis() + 6 * 86_400_000L).commit();
        app.sendBroadcast(new Intent(app, CustomerUpdates.ReminderReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(manager).size());
        CustomerUpdates.prefs(app).edit().putLong("expiryEpoch", System.currentTimeMillis() + 3 * 86_400_000L).commit();
        // notifyDue is called directly; with the expiry three days ahead it must post exactly one
        // notification.
        CustomerUpdates.notifyDue(app);
        assertEquals(1, shadowOf(manager).size());
        // The notification's tap intent must be addressed to the app's own package.
        assertEquals(app.getPackageName(), shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent().getPackage());
        manager.cancelAll();
        // After the posted reminder is cancelled, a second call for the same expiry posts nothing,
        // so it is sent only once.
        CustomerUpdates.notifyDue(app);
        assertEquals(0, shadowOf(manager).size());
    }
}
