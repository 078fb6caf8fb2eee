/*
 * Keeps a live TV video surface sized and pinned to the right of the channel list, reading the
 * host activity's views and flags through reflection. attach registers each surface once and
 * installs the LiveWheel handlers. It then re-runs fit after every global layout and after every
 * layout change of the surface or its parent. preview runs fit right away and once more after a
 * post. fit measures the free width beside the channel list and derives a 16:9 height. It moves
 * the surface and a second flag-chosen view to the parent's top-right corner, and calls panel to
 * give the named text views the same width. Reflection failures in fit and preview end the pass
 * silently through their catch blocks.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class LiveBounds {
    /**
     * The set is weak-keyed, so surfaces drop out once nothing else holds them. add returning
     * false is what stops a second attach from stacking listeners on the same surface.
     */
    private static final Set<SurfaceView> attached = Collections.newSetFromMap(new WeakHashMap<>());

    public static void attach(final Activity activity, final SurfaceView surfaceView) {
        // Only activities whose class name contains ".LiveTv." are handled, and a null or already
        // registered surface returns here. The surface is added before the parent check below, so
        // one without a parent at this point is not taken up again by a later attach.
        if (!activity.getClass().getName().contains(".LiveTv.") || surfaceView == null || !attached.add(surfaceView)) return;
        // LiveWheel.install skips lists it has already seen, so calling it for every new surface
        // adds no duplicate listeners.
        LiveWheel.install(activity);
        final View parent = (View) surfaceView.getParent();
        if (parent == null) return;
        // All three triggers share one runnable. The layout-change listeners post it, so fit runs
        // after the current layout pass rather than inside it.
        final Runnable apply = () -> fit(activity, surfaceView);
        // This listener calls fit directly on every layout pass. fit's early return when sizes
        // already match keeps this from requesting layout again in an endless loop.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(apply::run);
        parent.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> surfaceView.post(apply));
        surfaceView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> surfaceView.post(apply));
        // This gives a first attempt after the current message. fit simply returns while the
        // parent or list still has zero width.
        surfaceView.post(apply);
    }

    /**
     * The surface is read from a public field picked by whether the class name contains "Normal".
     * A call made before layout is ignored by fit because widths are zero, so the posted second
     * call retries it. A null field or any reflection failure is swallowed.
     */
    public static void preview(Activity activity) {
        try {
            boolean normal = activity.getClass().getName().contains("Normal");
            SurfaceView surfaceView = (SurfaceView) activity.getClass().getField(normal ? "P0" : "U0").get(activity);
            fit(activity, surfaceView);
            surfaceView.post(() -> fit(activity, surfaceView));
        } catch (Exception ignored) {
        }
    }

    // Places the preview surface to the right of the channel list, at 16:9, via the host activity's fields.
    private static void fit(Activity activity, SurfaceView surfaceView) {
        try {
            // The "Vlc" and "Normal" class-name flags give four combinations, and each combination
            // selects its own set of field names for fit to read.
            boolean normal = activity.getClass().getName().contains("Normal"), vlc = activity.getClass().getName().contains("Vlc");
            if (activity.isFinishing()) return;
            // When the boolean field chosen by the flags is true, fit leaves the layout as it is.
            if (activity.getClass().getField(vlc ? (normal ? "n0" : "v0") : (normal ? "l0" : "t0")).getBoolean(activity)) {
                return;
            }

            View channel = (View) (vlc ? activity.getClass().getField(normal ? "V" : "b0").get(activity) : activity.getClass().getField(normal ? "O" : "U").get(activity)), parent = (View) surfaceView.getParent();
            // Both views must already be measured, since a zero width means layout has not
            // happened yet.
            if (channel == null || parent == null || parent.getWidth() == 0 || channel.getWidth() == 0) return;

            int[] channelLocation = new int[2], parentLocation = new int[2];
            channel.getLocationInWindow(channelLocation);
            parent.getLocationInWindow(parentLocation);
            // Window coordinates convert the list's right edge into an x offset inside the parent.
            // Example: a list at window x 40 that is 600 wide, in a parent at x 0 that is 1920
            // wide, gives channelRight 640 and originalAvailable 1280.
            int channelRight = channelLocation[0] + channel.getWidth() - parentLocation[0], originalAvailable = parent.getWidth() - channelRight;
            // With less than 100 px free, the surface is not squeezed and the layout is left
            // untouched.
            if (originalAvailable < 100) return;

            ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
            // A positive width already on the surface caps the result. MATCH_PARENT and
            // WRAP_CONTENT are negative, so they fall back to the free width.
            int limit = layout.width > 0 ? layout.width : originalAvailable;
            // Height is the width times 9/16, rounded and capped at the parent height (taken as at
            // least 1). Example: width 1280 gives 720, which becomes 600 inside a 600 px tall
            // parent.
            int width = Math.min(limit, originalAvailable), height = Math.min(Math.max(1, parent.getHeight()), Math.round(width * 9.0f / 16.0f));
            // panel runs before the equality check, so the text views are resized and refreshed on
            // every pass, even when the surface needs no change.
            panel(activity, parent, width);
            // This makes the list's children draw only within the list's own bounds and padding.
            if (channel instanceof ViewGroup) {
                ((ViewGroup) channel).setClipChildren(true);
                ((ViewGroup) channel).setClipToPadding(true);
            }
            // When both the params and the measured size already match, returning here ends the
            // fit, setLayoutParams, global layout cycle.
            if (layout.width == width && layout.height == height && surfaceView.getWidth() == width && surfaceView.getHeight() == height) {
                return;
            }
            layout.width = width;
            layout.height = height;
            if (layout instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout;
                // Every horizontal and vertical placement rule is cleared so that only the two
                // alignments added below position the surface.
                int[] rules = {RelativeLayout.LEFT_OF, RelativeLayout.RIGHT_OF, RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_IN_PARENT, RelativeLayout.START_OF, RelativeLayout.END_OF, RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_END, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END,
                        RelativeLayout.BELOW, RelativeLayout.ABOVE, RelativeLayout.ALIGN_TOP, RelativeLayout.ALIGN_BOTTOM, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_VERTICAL};
                for (int rule : rules) params.removeRule(rule);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = 0;
            }
            // Setting a copied params object makes the surface pick up the new size and rules.
            surfaceView.setLayoutParams(new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) layout));
            surfaceView.requestLayout();

            // If the flag-chosen field holds a View, it gets the same size and top-right
            // placement. A null or non-View value is skipped.
            String previewField = vlc ? (normal ? "m0" : "u0") : (normal ? "k0" : "s0");
            Object cached = activity.getClass().getField(previewField).get(activity);
            if (cached instanceof View) {
                View preview = (View) cached;
                ViewGroup.LayoutParams previewLayout = preview.getLayoutParams();
                previewLayout.width = width;
                previewLayout.height = height;
                if (previewLayout instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewLayout;
                    params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    params.removeRule(RelativeLayout.RIGHT_OF);
                    params.removeRule(RelativeLayout.END_OF);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.topMargin = 0;
                    params.rightMargin = 0;
                    params.leftMargin = 0;
                }
                preview.setLayoutParams(previewLayout);
            }
            // This is logged only on passes that changed the surface, because unchanged passes
            // return earlier.
            Log.i("FlixPreview", "previewWidth=" + width + " channelRight=" + channelRight + " parentWidth=" + parent.getWidth());
        } catch (Exception ignored) {
        }
    }

    /**
     * Each named view is looked up by resource name, and it is resized only if it shares the
     * surface's parent. Names that do not resolve, and views under another parent, are skipped.
     */
    private static void panel(Activity activity, View parent, int width) {
        for (String name : new String[]{"viewing_channel_text", "viewing_channel_program", "viewing_channel_desc", "short_epg", "progressBar"}) {
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (view == null || view.getParent() != parent) continue;
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            // setLayoutParams is called only when the width changed, which avoids a layout request
            // on every fit pass. Rule edits made while the width is unchanged stay in the params
            // object without that call.
            boolean changed = layout.width != width;
            layout.width = width;
            if (layout instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout;
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.leftMargin = 0;
                params.rightMargin = 0;
            }
            if (changed) view.setLayoutParams(layout);
            // All text views are ellipsized at the end. The channel title is also forced to a
            // single white 18 sp line, and each setter is guarded so that an unchanged value
            // triggers no relayout.
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setEllipsize(TextUtils.TruncateAt.END);
                if (name.equals("viewing_channel_text")) {
                    if (text.getMaxLines() != 1) text.setMaxLines(1);
                    if (text.getVisibility() != View.VISIBLE) text.setVisibility(View.VISIBLE);
                    if (text.getCurrentTextColor() != Color.WHITE) text.setTextColor(Color.WHITE);
                    float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, text.getResources().getDisplayMetrics());
                    // The sizes are compared in pixels. 18 sp is converted with the display
                    // metrics, and a 0.1 px tolerance absorbs float rounding.
                    if (Math.abs(text.getTextSize() - size) > 0.1f) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    try {
                        boolean vlc = activity.getClass().getName().contains("Vlc"), normal = activity.getClass().getName().contains("Normal");
                        // The title comes from field f of the object in a flag-chosen field.
                        // String.valueOf turns a null f into "null", which is skipped, and the
                        // text is set only when it differs.
                        Object db = activity.getClass().getField(vlc ? (normal ? "p0" : "x0") : (normal ? "n0" : "v0")).get(activity);
                        if (db != null) {
                            Object epg = db.getClass().getField("f").get(db);
                            String value = String.valueOf(epg);
                            if (!value.equals("null") && !value.contentEquals(text.getText())) text.setText(value);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
