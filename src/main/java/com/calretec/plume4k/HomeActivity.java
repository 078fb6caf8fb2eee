/*
 * Home screen that routes to live TV, movies or series, keeps the chosen player in shared
 * preferences, and loads the catalogue through one shared RequestQueue. Loading is a chain. Each
 * response reaches loaded, which either stores the data and requests the next action, or hands off
 * to an AsyncTask or listener that does so. The order is live categories, live streams, VOD
 * categories, VOD streams, series categories, then series. A failed request, or an exception while
 * handling a response, calls StartupFlow.failed, and no further action is requested.
 */
package com.calretec.plume4k;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.db.CategoryDatabase;
import app.db.ChannelDatabase;
import app.request.Cache;
import app.request.Network;
import app.request.NetworkDispatcher;
import app.request.Request;
import app.request.RequestQueue;

import com.calretec.plume4k.LiveTv.TvBoxExoNormalTvPlayerActivity;
import com.calretec.plume4k.LiveTv.TvBoxExoTvPlayerActivity;
import com.calretec.plume4k.LiveTv.TvBoxIjkTvPlayerActivity;
import com.calretec.plume4k.LiveTv.TvBoxVlcNormalTvPlayerActivity;
import com.calretec.plume4k.LiveTv.TvBoxVlcTvPlayerActivity;
import com.calretec.plume4k.M3uVod.M3uMoviesActivity;
import com.calretec.plume4k.M3uVod.M3uMoviesMobileActivity;
import com.calretec.plume4k.M3uVod.M3uTvSeriesActivity;
import com.calretec.plume4k.M3uVod.M3uTvSeriesMobileActivity;
import com.nova4k.app.R;
import com.quanotec.flix.CatalogPrefetch;
import com.quanotec.flix.ModelDispatch;
import com.quanotec.flix.StartupFlow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import model.category.ChannelEntry;
import model.category.ParentLiveCategory;
import model.category.SeriesCategory;
import model.category.VodCategory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home: Live TV, Movies and Series, the player choice, and the catalogue loading. */
public class HomeActivity extends Activity {
    /**
     * Table name that c0 writes here and that LiveTvActivity reads back.
     */
    public static final String LIVE_CATEGORIES = "LiveCategories";
    /**
     * Created lazily by queue() and shared by every HomeActivity instance for the life of the
     * process.
     */
    static RequestQueue queue;

    /** TV layout forced. */
    public boolean T;
    /**
     * Read in onCreate; tv() reads densityDpi from it, so tv() depends on onCreate having run.
     */
    public DisplayMetrics S;
    public boolean dynamicRefresh, dynamicBusy;
    /**
     * Live category store; loaded checks whether its table is empty, and c0 clears and refills
     * that table.
     */
    public CategoryDatabase i0;
    /**
     * Live channel store, with one table per category named by channelTable.
     */
    public ChannelDatabase j0;

    /** The queue of catalogue requests, with its dispatchers started. */
    public static synchronized RequestQueue queue() {
        // Synchronized so two first calls cannot each start a set of dispatcher threads.
        if (queue == null) queue = NetworkDispatcher.start(new Cache(), new Network());
        return queue;
    }

    /** The table of a live category's channels. */
    public static String channelTable(String categoryId) {
        // For example, category id 12 maps to table Channels12; d0 writes these tables and
        // LiveTvActivity reads them.
        return "Channels" + categoryId;
    }

    /** The stored player choice: exo, vlc or ijk. */
    public static String player(Context context) {
        // Defaults to exo when nothing is stored; the checks against vlc and ijk elsewhere treat
        // any other value as exo.
        return context.getSharedPreferences("player", MODE_PRIVATE).getString("player", "exo");
    }

    /**
     * Because && binds tighter than ||, a null manager still lets a DENSITY_TV screen count as TV.
     */
    public static boolean J(UiModeManager manager, int densityDpi) {
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || densityDpi == DisplayMetrics.DENSITY_TV;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        S = getResources().getDisplayMetrics();
        // When this flag is set, tv() reports true even if J sees a handheld device.
        T = getSharedPreferences("player", MODE_PRIVATE).getBoolean("tv_layout", false);
        i0 = new CategoryDatabase(this);
        j0 = new ChannelDatabase(this);
        for (int id : new int[]{R.id.tv_layout, R.id.movies_layout, R.id.series_layout})
            findViewById(id).setOnClickListener(this::row);
        RadioGroup choice = findViewById(R.id.player_choice);
        String player = player(this);
        // Maps the stored string to a radio id; the listener below writes back the reverse
        // mapping, and both directions fall back to exo.
        choice.check(player.equals("vlc") ? R.id.player_vlc : player.equals("ijk") ? R.id.player_ijk : R.id.player_exo);
        choice.setOnCheckedChangeListener((group, id) -> getSharedPreferences("player", MODE_PRIVATE).edit()
                .putString("player", id == R.id.player_vlc ? "vlc" : id == R.id.player_ijk ? "ijk" : "exo").apply());
        // Asks for notifications only on a fresh start on API 33 or later, where
        // POST_NOTIFICATIONS is a runtime permission; recreated activities skip the request.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        StartupFlow.start(this);
    }

    boolean tv() {
        // The forced flag wins; otherwise the device's UI mode and density decide through J.
        return T || J((UiModeManager) getSystemService(UI_MODE_SERVICE), S.densityDpi);
    }

    void row(View row) {
        // CatalogPrefetch sees every selection before routing.
        CatalogPrefetch.select(this, row);
        if (row.getId() == R.id.tv_layout) {
            // Live opens only when liveGate returns 0; any other value shows the loading toast
            // instead.
            if (CatalogPrefetch.liveGate() == 0) StartupFlow.nextLive(this);
            else Toast.makeText(this, R.string.live_loading, Toast.LENGTH_SHORT).show();
        } else if (row.getId() == R.id.movies_layout) {
            // Movies and series open the TV screens when tv() is true and the phone screens
            // through M otherwise.
            if (tv()) open(new Intent(this, M3uMoviesActivity.class));
            else M("movies");
        } else if (tv()) open(new Intent(this, M3uTvSeriesActivity.class));
        else M("series");
    }

    void open(Intent intent) {
        // StartupFlow launches the screen while it is active; otherwise CatalogPrefetch does.
        if (StartupFlow.active(this)) StartupFlow.launch(this, intent);
        else CatalogPrefetch.launch(this, intent);
    }

    /** Opens live TV on a TV. */
    public void L() {
        String player = player(this);
        // vlc and ijk each have their own TV live screen; any other stored value opens the Exo
        // screen.
        open(new Intent(this, player.equals("vlc") ? TvBoxVlcTvPlayerActivity.class
                : player.equals("ijk") ? TvBoxIjkTvPlayerActivity.class : TvBoxExoTvPlayerActivity.class));
    }

    /** Opens a section on a phone. */
    public void M(String section) {
        // A section other than movies or series opens the phone live screen. That screen has only
        // VLC and Exo variants, so an ijk choice gets Exo here.
        open(new Intent(this, section.equals("movies") ? M3uMoviesMobileActivity.class
                : section.equals("series") ? M3uTvSeriesMobileActivity.class
                : player(this).equals("vlc") ? TvBoxVlcNormalTvPlayerActivity.class : TvBoxExoNormalTvPlayerActivity.class));
    }

    /** Loads the six catalogue lists, one after another, then completes startup. */
    public void N() {
        // Starts only the first step; each later action is requested after the previous response
        // has been handled.
        load("get_live_categories");
    }

    void load(String action) {
        // Each CatalogRequest carries its action, which h passes back to loaded to pick the
        // branch.
        queue().add(new CatalogRequest(this, action));
    }

    void loaded(String action, String body) throws Exception {
        switch (action) {
            case "get_live_categories":
                // needsLiveRefresh is told whether the stored categories are empty. When it
                // answers no, both live downloads are skipped and the chain goes on from
                // liveReady.
                if (!StartupFlow.needsLiveRefresh(this, i0.loadCategories(LIVE_CATEGORIES).isEmpty())) {
                    liveReady();
                    return;
                }
                JSONArray rows = new JSONArray(body);
                Vector<ParentLiveCategory> categories = new Vector<>();
                for (int i = 0; i < rows.length(); i++) categories.add(ParentLiveCategory.fromJson(rows.getJSONObject(i), i));
                // Stores the categories off the main thread; c0 then requests the live streams.
                new c0(this).execute(categories);
                break;
            case "get_live_streams":
                JSONArray streams = new JSONArray(body);
                // Groups streams by category_id; the LinkedHashMap keeps categories in first-seen
                // order, so d0 writes the tables in that order.
                Map<String, Vector<ChannelEntry>> channels = new LinkedHashMap<>();
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject row = streams.getJSONObject(i);
                    String category = row.optString("category_id");
                    Vector<ChannelEntry> list = channels.computeIfAbsent(category, key -> new Vector<>());
                    // The last argument is the channel's position within its category at parse
                    // time: the first three streams of one category get 0, 1 and 2.
                    list.add(new ChannelEntry(row.optString("num"), row.optString("name"), row.optString("stream_id"),
                            row.optString("stream_icon"), category, row.optString("tv_archive"),
                            row.optString("tv_archive_duration"), "", "", String.valueOf(list.size())));
                }
                // d0 writes one table per category and calls liveReady when it is done.
                new d0(this).execute(channels);
                break;
            case "get_vod_categories":
                // Cleared first, so a repeated load replaces the list instead of appending to it.
                n8.n.categories.clear();
                JSONArray vod = new JSONArray(body);
                for (int i = 0; i < vod.length(); i++) n8.n.categories.add(VodCategory.fromJson(vod.getJSONObject(i)));
                load("get_vod_streams");
                break;
            case "get_vod_streams":
                // MoviesListener either hands the body to ModelDispatch, or marks movies ready and
                // asks for the series categories.
                new MoviesListener(this).a(body);
                break;
            case "get_series_categories":
                n8.u.categories.clear();
                JSONArray series = new JSONArray(body);
                for (int i = 0; i < series.length(); i++) n8.u.categories.add(SeriesCategory.fromJson(series.getJSONObject(i)));
                load("get_series");
                break;
            // Only get_series reaches this branch, since it is the only requested action not named
            // above.
            default:
                new SeriesListener(this).a(body);
        }
    }

    void liveReady() {
        // Clears the per-category channel lists that LiveTvActivity caches, so its next open reads
        // the fresh tables.
        n8.o.j.clear();
        CatalogPrefetch.ready(this, "live");
        load("get_vod_categories");
    }

    /** A catalogue request of the signed-in account. */
    public static class CatalogRequest extends Request<String> {
        /**
         * Held as an Activity and cast back to HomeActivity in h.
         */
        public Activity t;
        /**
         * Copy of the parameters made at construction; h reads the action from it.
         */
        public Map<String, String> requestSnapshot;

        CatalogRequest(HomeActivity activity, String action) {
            // The fields of f8.h are read when each request is built, so a later change to them
            // affects only newer requests.
            super(f8.h.k + "/player_api.php", params(action));
            t = activity;
            requestSnapshot = new HashMap<>(params);
        }

        static Map<String, String> params(String action) {
            Map<String, String> params = new HashMap<>();
            params.put("username", f8.h.m);
            params.put("password", f8.h.n);
            params.put("action", action);
            return params;
        }

        @Override
        public void h(Object body) {
            // Any exception while handling the body, including a JSON parse error, goes to error,
            // so the startup flow hears of it.
            try {
                ((HomeActivity) t).loaded(requestSnapshot.get("action"), String.valueOf(body));
            } catch (Exception failure) {
                error(failure);
            }
        }

        @Override
        public void error(Exception failure) {
            // Network and handling failures both end here in StartupFlow.failed, and no retry is
            // made.
            StartupFlow.failed(t);
        }
    }

    /** Takes the movie list. */
    public static class MoviesListener {
        public final HomeActivity a;

        MoviesListener(HomeActivity activity) {
            a = activity;
        }

        public void a(Object json) {
            // When ModelDispatch takes the list it returns true, and this listener neither marks
            // movies ready nor requests series categories.
            if (ModelDispatch.dispatch(this, json, "movies")) return;
            CatalogPrefetch.ready(a, "movies");
            a.load("get_series_categories");
        }
    }

    /** Takes the series list. */
    public static class SeriesListener {
        public final HomeActivity a;

        SeriesListener(HomeActivity activity) {
            a = activity;
        }

        public void a(Object json) {
            // As with movies, a true result from ModelDispatch means StartupFlow.complete is not
            // called here.
            if (ModelDispatch.dispatch(this, json, "series")) return;
            CatalogPrefetch.ready(a, "series");
            StartupFlow.complete(a);
        }
    }

    /** Stores the live categories into i0. */
    public static class c0 extends AsyncTask<Object, Void, Object> {
        public final HomeActivity a;

        c0(HomeActivity activity) {
            a = activity;
        }

        @Override
        protected Object doInBackground(Object... args) {
            return ModelDispatch.liveBatch(this, args);
        }

        @SuppressWarnings("unchecked")
        public Object backgroundOriginal(Object[] args) {
            // args[0] is the Vector that loaded passed to execute; the table is cleared first so
            // it holds only this response's categories.
            a.i0.clearTable(LIVE_CATEGORIES);
            a.i0.insertCategories((Vector<ParentLiveCategory>) args[0], LIVE_CATEGORIES);
            return args[0];
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skips the next step once the activity is destroyed, which leaves the loading chain
            // unfinished.
            if (!a.isDestroyed()) a.load("get_live_streams");
        }
    }

    /** Stores the live channels into j0, one table per category. */
    public static class d0 extends AsyncTask<Object, Void, Object> {
        public final HomeActivity a;

        d0(HomeActivity activity) {
            a = activity;
        }

        @Override
        protected Object doInBackground(Object... args) {
            return ModelDispatch.liveBatch(this, args);
        }

        @SuppressWarnings("unchecked")
        public Object backgroundOriginal(Object[] args) {
            for (Map.Entry<String, Vector<ChannelEntry>> category : ((Map<String, Vector<ChannelEntry>>) args[0]).entrySet()) {
                // Each category in the response gets its table replaced whole; tables of
                // categories missing from this response keep their old rows.
                a.j0.clearTable(channelTable(category.getKey()));
                a.j0.insertChannels(category.getValue(), channelTable(category.getKey()));
            }
            return args[0];
        }

        @Override
        protected void onPostExecute(Object result) {
            // Same destroyed check as c0, so liveReady and the VOD steps run only while the
            // activity is alive.
            if (!a.isDestroyed()) a.liveReady();
        }
    }
}
