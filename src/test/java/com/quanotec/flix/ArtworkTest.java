/*
 * Tests category icons and posters. Movie and live category rows must show icons, and the panel's
 * icon refresh must be stored per account and restored on a later start without calling the panel.
 * A poster must come from its disk copy once the server stops, and a reused ImageView must not
 * receive an older poster. movies() signs in and opens the phone movies screen through home's
 * movies tile. Posters count as shown only when the ImageView holds the same bitmap object as
 * ArtworkRecovery.memory.
 */
package com.quanotec.flix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.plume4k.Flow;
import com.calretec.plume4k.HomeActivity;
import com.calretec.plume4k.LiveTv.TvBoxExoNormalTvPlayerActivity;
import com.calretec.plume4k.M3uVod.M3uMoviesMobileActivity;
import com.nova4k.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adapter.ImageRequest;
import provider.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    static final String POSTER = "http://127.0.0.1:8089/art/1001.png";

    static Activity movies() throws Exception {
        HomeActivity home = Flow.home().get();
        home.findViewById(R.id.movies_layout).performClick();
        return Flow.started(home, M3uMoviesMobileActivity.class);
    }

    @Test
    public void aCategoryWithACatalogueIconShowsItOnItsRow() throws Exception {
        // The first row of vod_categories is taken as a TextView; its icon arrives later as
        // compound drawable 0, the left one.
        TextView action = (TextView) ((ListView) movies().findViewById(R.id.vod_categories)).getChildAt(0);
        Flow.until(() -> action.getCompoundDrawables()[0] instanceof BitmapDrawable);
        Activity live = Robolectric.buildActivity(TvBoxExoNormalTvPlayerActivity.class).setup().get();
        TextView news = (TextView) ((ViewGroup) live.findViewById(R.id.cat_list)).getChildAt(0);
        // On the live screen the category icon is expected to be a LiveIconTile rather than a
        // plain bitmap drawable.
        Flow.until(() -> news.getCompoundDrawables()[0] instanceof LiveIconTile);
    }

    @Test
    public void thePanelRefreshIsStoredAndASecondStartRestoresItWithoutThePanel() throws Exception {
        Flow.home();
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences(
                "plume-panel-art-cache-" + PanelCategoryArtwork.identity("demo", "demo123"), Context.MODE_PRIVATE);
        String comedy = "http://127.0.0.1:8089/art/comedy-panel.png";
        Flow.until(() -> cache.getLong("updated", 0) > 0 && comedy.equals(CategoryUi.icons.get("vod|comedy")));
        // The server's hit count for panel:movies_cat is taken before the second start, so an
        // equal count afterwards shows home made no new panel call.
        Integer calls = ProviderServer.hits.get("panel:movies_cat");
        // Clearing the icons means the value read after the new HomeActivity can only come from
        // the stored cache.
        CategoryUi.icons.clear();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(comedy, CategoryUi.icons.get("vod|comedy"));
        assertEquals(calls, ProviderServer.hits.get("panel:movies_cat"));
    }

    @Test
    public void aPosterThatTheServerNoLongerServesComesFromTheDiskCopy() throws Exception {
        // Starting from an empty memory cache forces the poster to be downloaded while the server
        // still runs.
        ArtworkRecovery.memory.evictAll();
        movies();
        Flow.until(() -> ArtworkRecovery.memory.get(POSTER) != null);
        // Once the server has stopped and memory is empty again, the second screen can only get
        // the poster from the disk copy.
        ProviderServer.stop();
        ArtworkRecovery.memory.evictAll();
        Activity again = Robolectric.buildActivity(M3uMoviesMobileActivity.class).setup().get();
        ImageView poster = ((ListView) again.findViewById(R.id.vod_items)).getChildAt(0).findViewById(R.id.item_poster);
        Flow.until(() -> ArtworkRecovery.memory.get(POSTER) != null && poster.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) poster.getDrawable()).getBitmap() == ArtworkRecovery.memory.get(POSTER));
    }

    @Test
    public void aRowReboundToAnItemWithoutArtworkDoesNotGetTheOlderPoster() throws Exception {
        Flow.server();
        ArtworkRecovery.memory.evictAll();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView row = new ImageView(screen), witness = new ImageView(screen);
        // Binds the same row to POSTER and then to "" with no artwork, as a reused list row would
        // be. The witness loads POSTER as well, so the test knows when that download has finished.
        new ImageRequest(POSTER).y(row);
        new ImageRequest("").y(row);
        new ImageRequest(POSTER).y(witness);
        Flow.until(() -> witness.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) witness.getDrawable()).getBitmap() == ArtworkRecovery.memory.get(POSTER));
        // One more idle lets any callback still pending for row run before the final check.
        ShadowLooper.idleMainLooper();
        assertFalse(row.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) row.getDrawable()).getBitmap() == ArtworkRecovery.memory.get(POSTER));
    }
}
