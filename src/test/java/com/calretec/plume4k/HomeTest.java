/*
 * Checks HomeActivity's first start against the local provider server. It covers the loading
 * overlay, which is shown while dynamicBusy is true and removed afterwards, and the categories,
 * channels and series the start stores. It also checks that a destroyed home can still be
 * collected while startup work finishes. The last two tests cover CatalogPrefetch: catalogue
 * requests answered from its cache, and liveGate answering while a download hangs. Each test signs
 * in through Flow and builds home from the intent that login started.
 */
package com.calretec.plume4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.quanotec.flix.CatalogPrefetch;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A CatalogRequest for "get_vod_categories" that keeps the answer handed to h as a string, so
     * a test can poll until body is set.
     */
    public static class Kept extends HomeActivity.CatalogRequest {
        String body;

        Kept(HomeActivity home) { super(home, "get_vod_categories"); }

        @Override public void h(Object answer) { body = String.valueOf(answer); }
    }

    @Test
    public void theFirstStartShowsTheOverlayAndEndsOnHomeWithTheListsStored() throws Exception {
        Flow.server();
        LoginActivity login = Flow.signIn("demo", "demo123");
        Flow.until(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).setup();
        HomeActivity home = controller.get();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // The overlay is taken to be the decor's last child, meaning it sits on top; while startup
        // runs, its first child must be a ProgressBar.
        android.view.View overlay = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(home.dynamicBusy && ((ViewGroup) overlay).getChildAt(0) instanceof android.widget.ProgressBar);
        Flow.until(() -> !home.dynamicBusy);
        // A null parent after startup shows the overlay was detached from the decor, not just
        // hidden.
        assertEquals(null, overlay.getParent());
        // The counts are the ones the test expects from the server's demo data: two live
        // categories, three channels in category "1", two VOD categories with three streams in the
        // first, and two series in the first series category.
        assertEquals(2, home.i0.loadCategories(HomeActivity.LIVE_CATEGORIES).size());
        assertEquals(3, home.j0.getChannels(HomeActivity.channelTable("1")).size());
        assertEquals(2, n8.n.categories.size());
        assertEquals(3, n8.n.categories.get(0).streams.size());
        assertEquals(2, n8.u.categories.get(0).series.size());
    }

    @Test
    public void homeClosedDuringItsFirstStartIsNotKeptAliveByTheOverlay() throws Exception {
        LoginActivity login = Flow.signIn("demo", "demo123");
        Flow.until(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).setup();
        WeakReference<HomeActivity> closed = new WeakReference<>(controller.get());
        // Home is destroyed while its startup may still be running. Nulling the controller leaves
        // the WeakReference as the test's only hold on it.
        controller.pause().stop().destroy();
        controller = null;
        android.content.SharedPreferences schema = login.getSharedPreferences("provider-category-schema", 0);
        // Waiting for schema version 3 lets the startup work finish first. System.gc runs inside
        // the loop because one call need not collect the activity.
        Flow.until(() -> schema.getInt("version", 0) == 3);
        Flow.until(() -> { System.gc(); return closed.get() == null; });
    }

    @Test
    public void aHomeCatalogueRequestIsAnsweredFromThePrefetchCache() throws Exception {
        HomeActivity home = Flow.home().get();
        Kept request = new Kept(home);
        HomeActivity.queue().add(request);
        Flow.until(() -> request.body != null);
        assertTrue(request.body.contains("Action"));
        // Once answered, the request is expected to keep sequence 0 and to be gone from the
        // queue's currentRequests.
        assertEquals(0, request.sequence);
        assertFalse(HomeActivity.queue().currentRequests.contains(request));
        assertFalse(home.dynamicBusy);
    }

    @Test
    public void theLiveGateAnswersWhileACatalogueDownloadWaitsOnTheServer() throws Exception {
        HomeActivity home = Flow.home().get();
        String host = f8.h.k;
        // The socket binds a free port, accepts the connection and never replies, so the download
        // that CatalogPrefetch.start opens stays blocked. The 20 s timeout bounds accept.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(20000);
            // The test assigns the silent socket's address to f8.h.k; the finally block puts the
            // old value back so later tests are unaffected.
            f8.h.k = "http://127.0.0.1:" + silent.getLocalPort();
            CatalogPrefetch.start(home);
            try (Socket download = silent.accept()) {
                // liveGate runs on its own thread with a 5 s limit, so a gate that blocks behind
                // the download fails the test instead of hanging it.
                FutureTask<Integer> gate = new FutureTask<>(CatalogPrefetch::liveGate);
                new Thread(gate).start();
                assertEquals(1, (int) gate.get(5, TimeUnit.SECONDS));
            }
        } finally {
            f8.h.k = host;
        }
    }
}
