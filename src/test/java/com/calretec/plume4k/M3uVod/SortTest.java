/*
 * Tests the sort dialog on the M3U movie and series lists. shown reads the vod_items adapter's
 * items as strings, and choose clicks sort_button and then an option in the newest dialog. Each
 * test first reaches home through Flow.home so the catalogue is stored, then builds the list
 * screens straight from their classes. The expectations check three things. The movie choice is
 * shared by the TV and phone screens and kept across reopening. Series keep a separate choice.
 * sort_default brings back the provider order at once.
 */
package com.calretec.plume4k.M3uVod;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calretec.plume4k.Flow;
import com.nova4k.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SortTest {
    static List<String> shown(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.vod_items)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(String.valueOf(adapter.getItem(i)));
        return names;
    }

    /**
     * The dialog is dismissed so the next choose reads its own dialog from getLatestDialog.
     */
    static void choose(Activity screen, int option) {
        screen.findViewById(R.id.sort_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        dialog.dismiss();
    }

    @Test
    public void sortingReordersSurvivesReopeningAndDefaultRestoresTheProviderOrderAtOnce() throws Exception {
        Flow.home();
        M3uMoviesActivity movies = Robolectric.buildActivity(M3uMoviesActivity.class).setup().get();
        // This unsorted order is what sort_default is later expected to restore.
        assertEquals(Arrays.asList("Storm Rider", "Blue Harbor", "Night Train"), shown(movies));
        choose(movies, R.id.sort_ascending);
        assertEquals(Arrays.asList("Blue Harbor", "Night Train", "Storm Rider"), shown(movies));
        // A phone screen built after the TV screen's choice must already show ascending order.
        M3uMoviesMobileActivity phone = Robolectric.buildActivity(M3uMoviesMobileActivity.class).setup().get();
        assertEquals(Arrays.asList("Blue Harbor", "Night Train", "Storm Rider"), shown(phone));
        choose(phone, R.id.sort_descending);
        assertEquals(Arrays.asList("Storm Rider", "Night Train", "Blue Harbor"), shown(phone));
        choose(phone, R.id.sort_default);
        assertEquals(Arrays.asList("Storm Rider", "Blue Harbor", "Night Train"), shown(phone));
        // A fresh TV screen confirms that the default choice was stored too, not just shown.
        assertEquals(Arrays.asList("Storm Rider", "Blue Harbor", "Night Train"),
                shown(Robolectric.buildActivity(M3uMoviesActivity.class).setup().get()));
    }

    @Test
    public void seriesKeepTheirOwnChoiceAndListEpisodes() throws Exception {
        Flow.home();
        M3uTvSeriesMobileActivity phone = Robolectric.buildActivity(M3uTvSeriesMobileActivity.class).setup().get();
        choose(phone, R.id.sort_ascending);
        M3uTvSeriesActivity tv = Robolectric.buildActivity(M3uTvSeriesActivity.class).setup().get();
        assertEquals(Arrays.asList("City Nights", "Harbor Lights"), shown(tv));
        // Sorting series ascending must leave the movies in provider order.
        assertEquals(Arrays.asList("Storm Rider", "Blue Harbor", "Night Train"),
                shown(Robolectric.buildActivity(M3uMoviesActivity.class).setup().get()));
        ListView list = tv.findViewById(R.id.vod_items);
        // Clicks position 1 and id 1 with no row view; the list is then expected to fill with that
        // series' episodes, which arrive asynchronously.
        list.performItemClick(null, 1, 1);
        Flow.until(() -> shown(tv).contains("Harbor Lights S01E01"));
    }
}
