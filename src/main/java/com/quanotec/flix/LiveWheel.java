/*
 * Turns mouse-wheel events and vertical finger drags on the live TV category and channel lists
 * into scrolling or selection moves. install puts a generic-motion listener on each named list it
 * finds. dispatch and touch take an activity and an event and report whether they consumed it;
 * touch turns drags into synthetic ACTION_SCROLL events. Every path ends in handle. It scrolls an
 * AbsListView by pixels; any other list has its selection moved by whole rows through reflection,
 * with plain scrollBy as the fallback. List views, row fractions and per-activity touch state are
 * all held in weak-keyed collections.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LiveWheel {
    /**
     * Weak-keyed, so each list gets one listener and is forgotten once it is gone.
     */
    final static Set<View> installed = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * This stores the leftover part of a row for each view, carried between events for lists that
     * move by selection.
     */
    final static Map<View, Float> fractions = new WeakHashMap<>();

    public static void install(Activity activity) {
        for (final String name : new String[]{"live_tv_cat_list_view", "live_tv_channels_list_view", "cat_list", "chan_list"}) {
            final View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (view instanceof ViewGroup && installed.add(view)) {
                // The listener returns handle's result, so non-scroll generic motion stays
                // unconsumed.
                view.setOnGenericMotionListener((ignored, event) -> handle(view, event, name));
            }
        }
    }

    /**
     * A scroll is consumed only when its raw screen point lies inside the shown category list. The
     * right and bottom edges count as outside.
     */
    public static boolean dispatch(Activity activity, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_SCROLL) return false;
        View view = activity.findViewById(activity.getResources().getIdentifier("live_tv_cat_list_view", "id", activity.getPackageName()));
        if (view == null || !view.isShown()) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX(), y = event.getRawY();
        if (x < location[0] || x >= location[0] + view.getWidth() || y < location[1] || y >= location[1] + view.getHeight()) return false;
        return handle(view, event, "live_tv_cat_list_view");
    }

    final static Map<Activity, Touch> touches = new WeakHashMap<>();

    // Turns a vertical drag on the category list into synthetic wheel scroll events.
    public static boolean touch(Activity activity, MotionEvent e) {
        int action = e.getActionMasked();
        // A down inside the category list starts tracking, and a down elsewhere drops stale state.
        // The down itself is never consumed, so the list still receives it.
        if (action == MotionEvent.ACTION_DOWN) {
            View view = activity.findViewById(activity.getResources().getIdentifier("live_tv_cat_list_view", "id", activity.getPackageName()));
            if (view != null && view.isShown()) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                float x = e.getRawX(), y = e.getRawY();
                if (x >= location[0] && x < location[0] + view.getWidth() && y >= location[1] && y < location[1] + view.getHeight()) {
                    touches.put(activity, new Touch(view, y));
                } else touches.remove(activity);
            }
            return false;
        }
        Touch touch = touches.get(activity);
        if (touch == null) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            float y = e.getRawY();
            // Once movement passes the touch slop, the drag takes over. A copy of the event sent
            // through the window as ACTION_CANCEL ends the gesture the views were tracking.
            if (!touch.dragging && Math.abs(y - touch.start) > ViewConfiguration.get(activity).getScaledTouchSlop()) {
                touch.dragging = true;
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                activity.getWindow().superDispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (touch.dragging) {
                ViewGroup group = (ViewGroup) touch.list;
                // The row height is the first child's height. It falls back to 52 dp when there is
                // no child or its height is zero.
                int child = group.getChildCount() > 0 ? group.getChildAt(0).getHeight() : 0;
                if (child <= 0) child = Math.round(52 * touch.list.getResources().getDisplayMetrics().density);
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                properties.id = 0;
                properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                // The value is the finger movement since the last event, measured in rows. handle
                // negates it, so dragging down 104 px over 52 px rows gives 2, and the list
                // scrolls by -104 px.
                coords.setAxisValue(MotionEvent.AXIS_VSCROLL, (y - touch.last) / child);
                MotionEvent virtual = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
                handle(touch.list, virtual, "live_category_swipe");
                virtual.recycle();
                // last advances only while dragging, so each synthetic event carries only the new
                // movement.
                touch.last = y;
                return true;
            }
            return false;
        }
        // An up or cancel ends tracking. The return value says whether the gesture had become a
        // drag.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touches.remove(activity);
        return touch.dragging;
    }

    /**
     * Per-gesture state: the list touched, the y at down, the y at the previous move, and whether
     * the slop was passed.
     */
    static final class Touch {
        final View list;

        float last, start;

        boolean dragging;

        Touch(View list, float y) {
            this.list = list;
            this.last = y;
            this.start = y;
        }
    }

    /**
     * Returns false unless the event is a scroll with a nonzero vertical or generic scroll axis.
     * Past that check, every path returns true.
     */
    private static boolean handle(View view, MotionEvent event, String source) {
        if (event.getAction() != MotionEvent.ACTION_SCROLL) return false;
        float pointer = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (pointer == 0) pointer = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        if (pointer == 0) return false;

        ViewGroup group = (ViewGroup) view;
        int child = group.getChildCount() > 0 ? group.getChildAt(0).getHeight() : 0;
        if (child <= 0) child = Math.round(52 * view.getResources().getDisplayMetrics().density);
        // A positive axis value scrolls up, hence the minus. The step is clamped to the larger of
        // one row and the list height minus one row. Example: 3 notches with 52 px rows in a 300
        // px list give -156, within ±248.
        int pixels = Math.round(-pointer * child);
        int extra = Math.max(child, view.getHeight() - child);
        pixels = Math.max(-extra, Math.min(extra, pixels));

        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(pixels);
            Log.i("PlumeWheel", source + " pixel_delta=" + pixels);
            return true;
        }
        try {
            // Accumulate fractional wheel steps per view and move the selection by whole rows.
            float remaining = (fractions.containsKey(view) ? fractions.get(view) : 0f) - pointer;
            // Casting truncates toward zero, so a negative leftover keeps its sign. Example: a
            // stored 0.4 and a pointer of -0.8 give 1.2, which is one row, with 0.2 stored.
            int rows = (int) remaining;
            fractions.put(view, remaining - rows);
            // Less than a whole row moves nothing, but the event is still consumed.
            if (rows == 0) return true;

            Object adapter = view.getClass().getMethod("getAdapter").invoke(view);
            int last = ((Number) adapter.getClass().getMethod("a").invoke(adapter)).intValue() - 1;
            int selected = ((Number) view.getClass().getMethod("getSelectedPosition").invoke(view)).intValue();
            // last is one less than the number returned by the adapter's a method. The selection,
            // with a negative value read as 0, moves at most 8 rows per event and is clamped to
            // 0..last. If that number is zero, the target becomes 0.
            int target = Math.max(0, Math.min(last, Math.max(0, selected) + Math.max(-8, Math.min(8, rows))));
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.getClass().getMethod("setSelectedPosition", int.class).invoke(view, target);
            Log.i("PlumeWheel", source + " selected=" + target);
            return true;
        } catch (Exception ignored) {
            // Any reflection failure, such as a list without these methods, falls back to raw
            // pixel scrolling.
            view.scrollBy(0, pixels);
            return true;
        }
    }
}
