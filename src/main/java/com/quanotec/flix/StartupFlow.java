/*
 * Runs one startup refresh pass per activity. start records a State for the activity and works out
 * whether this account has never refreshed and whether a refresh is due. It raises the activity's
 * busy flags and shows a blocking overlay on a first run, then either finishes at once or hands
 * off to CatalogPrefetch. complete and failed end the pass: both mark it finishing, lower the
 * flags and remove the overlays. complete also records the account as hydrated and, when due, the
 * refresh time, while failed shows a toast. Activity hooks are reached by reflection, and errors
 * in start or nextLive route to failed.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nova4k.app.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class StartupFlow {
    public static final long INTERVAL = RefreshPolicy.INTERVAL;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity's state be collected; an existing entry also makes start
     * return early for that activity.
     */
    static final Map<Activity, State> states = new WeakHashMap<>();
    /**
     * Kept only in memory, so after a process restart even a not-due account goes through prefetch
     * again.
     */
    static final Set<String> hydrated = new HashSet<>();

    static final class State {
        final String account;
        /**
         * True when no refresh time is stored, which start reads as 0.
         */
        final boolean first;
        final boolean due;
        // Weak, since the overlay holds the activity that keys this state in the weak map.
        WeakReference<View> overlay;
        /**
         * Set by complete or failed; afterwards refreshing and active report false and complete
         * returns early.
         */
        boolean finishing;
        State(String account, boolean first, boolean due) {
            this.account = account;
            this.first = first;
            this.due = due;
        }
    }

    static String account() throws Exception {
        return AccountIdentity.key(CustomerUpdates.global("k"), CustomerUpdates.global("m"));
    }

    public static void start(Activity activity) {
        try {
            if (states.containsKey(activity)) return;
            String account = account();
            // 0 when nothing is stored for this account; RefreshPolicy treats that as due, so a
            // first run is also a due run.
            long refreshed = activity.getSharedPreferences("plume-startup-v2", Activity.MODE_PRIVATE).getLong(account, 0);
            State state = new State(account, refreshed == 0, RefreshPolicy.due(refreshed, System.currentTimeMillis()));
            states.put(activity, state);
            CategoryUi.initialize(activity);
            Artwork.initialize(activity);
            field(activity, "dynamicRefresh", true);
            field(activity, "dynamicBusy", true);
            // Only first runs get the blocking overlay; later due refreshes run behind the normal
            // UI.
            if (state.first) show(activity, state);
            hideLegacy(activity);
            // Prefetch is skipped only when no refresh is due and this account already finished a
            // pass in this process.
            if (!state.due && hydrated.contains(account)) {
                complete(activity);
                return;
            }
            CatalogPrefetch.prepare(activity, state.due, () -> {
                // The success callback does nothing if the activity finished or was destroyed
                // while prefetch ran.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try { activity.getClass().getMethod("N").invoke(activity); } catch (Exception error) { failed(activity); }
                }
            }, () -> failed(activity));
        } catch (Exception error) { failed(activity); }
    }

    static void field(Activity activity, String name, boolean value) throws Exception {
        // getField sees only public fields, inherited ones included; a missing field throws and
        // callers treat that as failure.
        activity.getClass().getField(name).setBoolean(activity, value);
    }

    public static boolean refreshing(Activity activity) {
        State state = states.get(activity);
        return state != null && !state.finishing && state.due;
    }

    public static boolean active(Activity activity) {
        State state = states.get(activity);
        return state != null && !state.finishing;
    }

    public static boolean needsLiveRefresh(Activity activity, boolean localCacheEmpty) {
        return localCacheEmpty || refreshing(activity);
    }

    public static void launch(Activity activity, Intent intent) {
        // While a pass is active, the request ends the pass and the intent is not started.
        if (active(activity)) complete(activity);
        else activity.startActivity(intent);
    }

    public static void nextLive(Activity activity) {
        try {
            boolean refreshing = activity.getClass().getField("T").getBoolean(activity);
            UiModeManager manager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            DisplayMetrics metrics = (DisplayMetrics) activity.getClass().getField("S").get(activity);
            boolean largeScreen = (boolean) activity.getClass().getMethod("J",
                    UiModeManager.class, int.class).invoke(null, manager, metrics.densityDpi);
            // Folds the large-screen result into refreshing, so either condition takes the first
            // branch.
            if (refreshing |= largeScreen) {
                // The map is cleared only while a due refresh is still running.
                if (refreshing(activity)) clearMap("n8.o", "j");
                activity.getClass().getMethod("L").invoke(activity);
            } else activity.getClass().getMethod("M", String.class).invoke(activity, "live");
        } catch (Exception error) { failed(activity); }
    }

    static void clearMap(String owner, String field) throws Exception {
        // Passing null to get reads a static field.
        Object map = Class.forName(owner).getField(field).get(null);
        ((Map<?, ?>) map).clear();
    }

    public static void complete(Activity activity) {
        State state = states.get(activity);
        // Repeat calls return here, so hydration and the timestamp are recorded once per pass.
        if (state == null || state.finishing) return;
        state.finishing = true;
        hydrated.add(state.account);
        try {
            field(activity, "dynamicRefresh", false);
            field(activity, "dynamicBusy", false);
            // Only due passes store a time, so a pass that was not due does not push back the next
            // refresh.
            if (state.due) {
                activity.getSharedPreferences("plume-startup-v2", Activity.MODE_PRIVATE)
                        .edit().putLong(state.account, System.currentTimeMillis()).apply();
            }
        } catch (Exception ignored) {}
        // Runs even if the flag writes failed, so the overlay is still removed.
        hide(activity, state);
    }

    public static void failed(Activity activity) {
        State state = states.get(activity);
        // State is null if start failed before storing it, for example when account() threw; then
        // only the flags and the toast apply.
        if (state != null) {
            state.finishing = true;
            hide(activity, state);
        }
        try {
            field(activity, "dynamicRefresh", false);
            field(activity, "dynamicBusy", false);
        } catch (Exception ignored) {}
        // failed stores no timestamp and does not mark the account hydrated, so the next start
        // retries the pass.
        if (!activity.isFinishing()) Toast.makeText(activity,
                "Refresh could not finish. Check your connection and reopen the app to retry.",
                Toast.LENGTH_LONG).show();
    }

    static void show(Activity activity, State state) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xFF10151E);
        // Clickable and focusable, so touches and key focus stop at the overlay instead of
        // reaching the views beneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFD166));
        // 56 dp in pixels, for example 112 at density 2.0.
        int size = (int) (activity.getResources().getDisplayMetrics().density * 56);
        overlay.addView(progress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        ((FrameLayout) activity.getWindow().getDecorView()).addView(overlay,
                new FrameLayout.LayoutParams(-1, -1));
        // If the decor view is not a FrameLayout, the cast throws before this point and start's
        // catch calls failed.
        state.overlay = new WeakReference<>(overlay);
        overlay.requestFocus();
    }

    static void hide(Activity activity, State state) {
        // The reference is null when no overlay was shown, or when it was collected.
        View overlay = state.overlay == null ? null : state.overlay.get();
        if (overlay != null) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            state.overlay = null;
        }
        hideLegacy(activity);
    }

    public static void hideLegacy(Activity activity) {
        View legacy = activity.findViewById(R.id.connecting_indicator);
        if (legacy != null) legacy.setVisibility(View.GONE);
    }
}
