/*
 * Shows a category list and an item list for movies or series, chosen by whether the subclass name
 * contains "Series". Picking a category fills items from the n8.n or n8.u catalogue. applySort
 * then copies them into shown in the stored order and puts their names in the adapter. For series,
 * picking a show queues an EpisodesRequest whose answer replaces items with episodes, and from
 * then on a pick plays. Playback opens the VLC or Exo VOD player; for episodes it passes the whole
 * shown URL list and the index.
 */
package com.calretec.plume4k.M3uVod;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import adapter.ImageRequest;
import app.button.style.MaterialButtonHelper;
import app.dialog.DelegatingDialog;
import app.request.Request;

import com.calretec.plume4k.HomeActivity;
import com.google.android.material.button.MaterialButton;
import com.nova4k.app.R;
import com.quanotec.flix.CategoryUi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.category.SeriesCategory;
import model.category.SeriesEpisode;
import model.category.VodCategory;
import model.category.VodStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movie or series categories with their items, as home loaded them, ordered by the stored sort
 * choice. Choosing a movie or an episode opens the VOD player of home's player choice.
 */
public abstract class VodListActivity extends Activity {
    /**
     * Decided from the runtime subclass name, so the M3uTvSeries screens are series and the
     * M3uMovies screens are movies.
     */
    final boolean series = getClass().getSimpleName().contains("Series");
    /**
     * Also used as the key prefix: the choice is read from preferences + "_name" in this file.
     */
    final String preferences = series ? "stb_series_sort_Pref" : "stb_sort_Pref";
    /** Items of the chosen category in provider order: names, stream URLs (series ids for series) and posters. */
    final List<String[]> items = new ArrayList<>();
    /**
     * items in the current sort order. Adapter rows and click positions index into this list, not
     * into items.
     */
    final List<String[]> shown = new ArrayList<>();
    ArrayAdapter<String> adapter;
    /**
     * True once items holds one series' episodes instead of series; pick then plays instead of
     * loading episodes.
     */
    boolean episodes;

    /** Puts the screen's own sort listeners on the dialog's options. */
    abstract void sortListeners(CheckBox byDefault, CheckBox ascending, CheckBox descending);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        List<String> names = new ArrayList<>();
        for (Object category : series ? n8.u.categories : n8.n.categories)
            names.add(series ? ((SeriesCategory) category).categoryName : ((VodCategory) category).categoryName);
        ListView categories = findViewById(R.id.vod_categories);
        categories.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // CategoryUi styles each row from its text.
                CategoryUi.bind(row, row.getText());
                return row;
            }
        });
        categories.setOnItemClickListener((list, row, position, id) -> category(position));
        ListView list = findViewById(R.id.vod_items);
        adapter = new ArrayAdapter<String>(this, R.layout.item_poster, R.id.item_name, new ArrayList<>()) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The poster is the item's third element; episodes carry an empty one.
                new ImageRequest(shown.get(position)[2]).y(row.findViewById(R.id.item_poster));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> pick(position));
        MaterialButton sort = findViewById(R.id.sort_button);
        MaterialButtonHelper style = new MaterialButtonHelper(sort, new v5.i_2(12));
        // The first state set matches when focused and the empty set matches every other state, so
        // the focused entry must come first.
        style.backgroundTint = new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}}, new int[]{0xFF3A5F8F, 0xFF202C3E});
        style.strokeColor = ColorStateList.valueOf(0xFFFFD166);
        style.strokeWidth = 2;
        style.updateBackground();
        sort.setOnClickListener(view -> sortDialog());
        // Opens the first category at once; with no categories, both lists stay empty.
        if (!names.isEmpty()) category(0);
    }

    void category(int position) {
        items.clear();
        // Reset so that picking a category after viewing episodes shows series again.
        episodes = false;
        // Series entries hold the series id in slot 1, not a stream URL; pick relies on this to
        // request episodes.
        if (series) for (SeriesEpisode show : n8.u.categories.get(position).series) items.add(new String[]{show.name, show.seriesId, show.cover});
        else for (VodStream movie : n8.n.categories.get(position).streams)
            items.add(new String[]{movie.name, url("movie", movie.streamId, movie.extension), movie.icon});
        applySort(true);
    }

    static String url(String kind, String id, String extension) {
        // Builds server/kind/user/password/id.extension; for example, movie 42 with "mkv" gives
        // host/movie/user/pass/42.mkv.
        return f8.h.k + "/" + kind + "/" + f8.h.m + "/" + f8.h.n + "/" + id + "." + extension;
    }

    void sortDialog() {
        DelegatingDialog dialog = new DelegatingDialog(this, 0);
        dialog.setContentView(R.layout.dialog_sort);
        dialog.setTitle(R.string.sort);
        // Listeners are attached anew for each dialog.
        sortListeners(dialog.findViewById(R.id.sort_default), dialog.findViewById(R.id.sort_ascending), dialog.findViewById(R.id.sort_descending));
        dialog.show();
    }

    /** Orders the shown items by the stored choice: by name, or the provider's order by default. */
    public void applySort(boolean refresh) {
        // A missing choice reads as an empty string, which falls to provider order below.
        String choice = getSharedPreferences(preferences, MODE_PRIVATE).getString(preferences + "_name", "");
        shown.clear();
        shown.addAll(items);
        Comparator<String[]> byName = (a, b) -> a[0].compareToIgnoreCase(b[0]);
        // Only the suffix counts; any other value keeps provider order. compareToIgnoreCase puts
        // "alpha" before "Beta".
        if (choice.endsWith("_ascending")) shown.sort(byName);
        else if (choice.endsWith("_descending")) shown.sort(byName.reversed());
        // With refresh false, only shown is rebuilt and the adapter keeps its rows.
        if (!refresh) return;
        adapter.clear();
        // Rows are added in shown order, so a clicked position maps back to shown.
        for (String[] item : shown) adapter.add(item[0]);
    }

    void pick(int position) {
        if (series && !episodes) {
            // The request goes to home's shared queue; its answer arrives later in h, which
            // replaces items.
            HomeActivity.queue().add(new EpisodesRequest(this, shown.get(position)[1]));
            return;
        }
        ArrayList<String> next = new ArrayList<>();
        // Every shown URL is collected in the current order, for the player to move through
        // episodes from the picked position.
        for (String[] item : shown) next.add(item[1]);
        // Any player choice other than "vlc" opens the Exo player.
        Intent play = new Intent(this, HomeActivity.player(this).equals("vlc") ? VlcVodPlayerActivity.class : ExoVodPlayerActivity.class)
                .putExtra("url", shown.get(position)[1]).putExtra("title", shown.get(position)[0]);
        if (episodes) play.putExtra("series", true).putStringArrayListExtra("episodes", next).putExtra("index", position);
        startActivity(play);
    }

    /** get_series_info of one series; its episodes replace the shown series. */
    static class EpisodesRequest extends Request<String> {
        final VodListActivity screen;

        EpisodesRequest(VodListActivity screen, String seriesId) {
            // Targets player_api.php on the signed-in server, with the credentials and series id
            // as parameters.
            super(f8.h.k + "/player_api.php", params(seriesId));
            this.screen = screen;
        }

        static Map<String, String> params(String seriesId) {
            Map<String, String> params = new HashMap<>();
            params.put("username", f8.h.m);
            params.put("password", f8.h.n);
            params.put("action", "get_series_info");
            params.put("series_id", seriesId);
            return params;
        }

        @Override
        public void h(Object body) {
            try {
                // "episodes" is an object keyed by season, each holding an array of episodes.
                // Seasons are read in the order keys returns them.
                JSONObject seasons = new JSONObject(String.valueOf(body)).getJSONObject("episodes");
                screen.items.clear();
                for (Iterator<String> season = seasons.keys(); season.hasNext(); ) {
                    JSONArray list = seasons.getJSONArray(season.next());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject episode = list.getJSONObject(i);
                        screen.items.add(new String[]{episode.optString("title"),
                                url("series", episode.optString("id"), episode.optString("container_extension", "mp4")), ""});
                    }
                }
                // Set only after items is filled, so a pick plays only once real episodes are
                // listed.
                screen.episodes = true;
                screen.applySort(true);
            } catch (Exception ignored) {
            }
        }
    }
}
