/*
 * Keeps a map from category names to icon image addresses and draws those icons beside category
 * labels. initialize fills the map from a SharedPreferences store and prefetches the vod and
 * series images. ingest parses a category list, records each category's id and name, and passes
 * each row to capture, which stores any new image and re-binds matching labels. bind styles a
 * label, looks up its icon and records it in bound, and show applies a bitmap only if that view
 * still wants the same image.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CategoryUi {
    static SharedPreferences storage;
    /**
     * Keys are "section|normalized name", where section is vod, series, live or any. Values are
     * image addresses.
     */
    static final Map<String,String> icons = new ConcurrentHashMap<>();
    static final Map<String,String> categoryNames = new ConcurrentHashMap<>();
    /**
     * Weak keys let discarded views be collected. The value is the image each view last asked for,
     * or null, and show checks it to drop late results.
     */
    static final Map<TextView,String> bound = Collections.synchronizedMap(new WeakHashMap<>());

    public static void loading(Activity activity) {}
    public static void progress(Activity activity, String message) {}
    public static void ready(Activity activity) {}

    public static void initialize(Context context) {
        Artwork.initialize(context);
        try {
            storage = context.getSharedPreferences("provider-category-art-v6-"+PanelCategoryArtwork.identity(CustomerUpdates.global("m"),CustomerUpdates.global("n")), Context.MODE_PRIVATE);
            // The in-memory map is rebuilt from the store, and non-string stored values are
            // skipped.
            icons.clear();
            for (Map.Entry<String,?> item : storage.getAll().entrySet()) if (item.getValue() instanceof String) icons.put(item.getKey(), (String)item.getValue());
        } catch (Exception ignored) {}
        ProviderIconLibrary.load(context);
        PanelCategoryArtwork.start(context);
        preload();
    }

    /** Prefetches the stored icons of the vod and series sections. */
    static void preload() {
        Set<String> urls = new HashSet<>();
        // Only vod and series entries are prefetched. The set keeps an address shared by several
        // categories from being fetched twice.
        for (Map.Entry<String,String> item : icons.entrySet()) if (item.getKey().startsWith("vod|") || item.getKey().startsWith("series|")) urls.add(item.getValue());
        for (String url : urls) CategoryArtwork.prefetch(url);
    }

    /**
     * Copies the map held in row's public field e0. A null row, a missing field, a null value or a
     * non-map value all give an empty map.
     */
    public static Map snapshot(Object row) {
        try {
            return new HashMap((Map) row.getClass().getField("e0").get(row));
        } catch (Exception ignored) { return new HashMap(); }
    }

    static String key(String value) { return ProviderCategory.name(value); }

    static String section(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper)context).getBaseContext();
        String name = context.getClass().getSimpleName().toLowerCase(Locale.US);
        return name.contains("series") ? "series" : name.contains("movie") || name.contains("vod") ? "vod" : "live";
    }

    public static void capture(JSONObject row) { capture(row, "any"); }

    public static void capture(JSONObject row, String section) {
        // The label falls back from category_name to name to title. Rows with no label or no image
        // are ignored.
        String raw = row.optString("category_name", row.optString("name", row.optString("title", "")));
        if (raw.isEmpty()) return;
        String image = "";
        try { image = ProviderCategory.image(row, CustomerUpdates.global("k")); } catch (Exception ignored) {}
        if (image.isEmpty()) return;
        String lookup = section + "|" + key(raw);
        // put returns the previous value, so an unchanged image skips both the store write and the
        // re-bind. A first insert returns null and goes on.
        if (image.equals(icons.put(lookup, image))) return;
        if (storage != null) storage.edit().putString(lookup, image).apply();
        synchronized (bound) {
            // Iterates a copy while holding the map's lock. Each view whose normalized text
            // matches gets bind posted to its own queue, so it re-reads the map.
            for (TextView view : new ArrayList<>(bound.keySet())) {
                if (view != null && key(view.getText().toString()).equals(key(raw))) {
                    view.post(() -> bind(view, view.getText()));
                }
            }
        }
    }

    public static void ingest(Context context, String address, String body) {
        // vod is tested before series, and every other categories address counts as live.
        if (!address.endsWith("categories")) return;
        String section = address.contains("vod") ? "vod" : address.contains("series") ? "series" : "live";
        try {
            JSONArray rows = new JSONArray(body);
            int withIcons = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                categoryNames.put(section+"|"+row.optString("category_id"), row.optString("category_name"));
                capture(row, section);
                // Counts rows that have an icon for this section, including icons stored earlier.
                // The count is used only for the log line.
                if (icons.containsKey(section+"|"+key(row.optString("category_name", row.optString("name", ""))))) withIcons++;
            }
            Log.i("PlumeProviderIcons", section+" categories="+rows.length()+" supplied_artwork="+withIcons);
        } catch (Exception ignored) {
            Log.w("PlumeProviderIcons", "Invalid category metadata");
        }
    }

    public static void bind(TextView view, CharSequence label) {
        if (!section(view.getContext()).equals("live"))
            { view.setTextColor(0xffffffff); view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); view.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY); }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f); view.setSingleLine(false); view.setMaxLines(2); view.setEllipsize(TextUtils.TruncateAt.END); view.setHorizontallyScrolling(false);
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) { params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT; view.setLayoutParams(params); }
        // Section-specific icon first, then the section-independent one.
        String label2 = key(label == null ? "" : label.toString());
        String section = section(view.getContext());
        String image = icons.get(section+"|"+label2);
        if (image == null) image = icons.get("any|"+label2);
        // The entry is stored even when it is null, so a fetch that finishes after the view was
        // re-bound to another label is ignored by show.
        bound.put(view, image);
        if (image == null) { view.setCompoundDrawables(null,null,null,null); return; }
        Bitmap cached = CategoryArtwork.memory.get(image);
        if (cached != null) { show(view, image, cached); return; }
        Artwork.initialize(view.getContext());
        String targetImage = image;
        // The callback reads the memory cache again. If the bitmap is absent there, nothing is
        // drawn.
        CategoryArtwork.fetch(image, () -> { Bitmap item = CategoryArtwork.memory.get(targetImage); if (item != null) show(view, targetImage, item); });
    }

    static void show(TextView view, String image, Bitmap bitmap) {
        if (!image.equals(bound.get(view))) return;
        String section = section(view.getContext());
        // For example, a live label at density 2.0 gets an 80 px icon with 20 px padding, and
        // other sections get 96 px with 24 px padding.
        int size = (int)((section.equals("live") ? 40 : 48) * view.getResources().getDisplayMetrics().density);
        Drawable drawable = section.equals("live")
            ? new LiveIconTile(bitmap)
            : new BitmapDrawable(view.getResources(), bitmap);
        // Clears any tint so the icon keeps its own colours. The method exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) view.setCompoundDrawableTintList(null);
        drawable.setBounds(0,0,size,size);
        view.setCompoundDrawablePadding(size / 4);
        view.setCompoundDrawables(drawable,null,null,null);
    }
}
