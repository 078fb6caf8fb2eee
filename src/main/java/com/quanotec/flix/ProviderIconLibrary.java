/*
 * Feeds provider category icon rows into CategoryUi from two sources. The first is a bundled JSON
 * asset, used only when its provider maps to the current scope key. The second is the rows stored
 * for that scope in SharedPreferences, which are applied after the bundled ones. save copies group
 * values from another preferences store into that per-scope store. The parsed asset is cached in a
 * static field, so it is read at most once per process once parsing succeeds.
 */
package com.quanotec.flix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderIconLibrary {
    /**
     * Parsed asset, null until a read and parse succeed; a failed read leaves it null, so the next
     * load tries again.
     */
    static JSONObject bundled;

    /**
     * One key serves two roles: it is matched against the asset's provider and it names the
     * per-scope preferences file.
     */
    static String scope() throws Exception { return AccountIdentity.key(CustomerUpdates.global("F"), "provider-category-library"); }

    static void apply(JSONArray rows, String type) throws Exception {
        // optJSONArray gives null for a group the asset lacks, so absent groups are skipped.
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) CategoryUi.capture(rows.getJSONObject(i), type);
    }

    public static void load(Context context) {
        try {
            if (bundled == null) {
                try (InputStream input = context.getAssets().open("provider-category-icons.json");
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] bytes = new byte[8192];
                    // Copies the asset in 8 KB chunks until end of stream, then decodes the whole
                    // buffer as UTF-8.
                    for (int read; (read = input.read(bytes)) != -1; ) output.write(bytes, 0, read);
                    bundled = new JSONObject(output.toString("UTF-8"));
                }
            }
            if (scope().equals(AccountIdentity.key(bundled.optString("provider"),
                    "provider-category-library"))) for (String type : PanelCategoryArtwork.GROUPS) apply(bundled.optJSONArray(type), type);
            SharedPreferences saved = context.getSharedPreferences("plume-provider-icon-library-" + scope(), Context.MODE_PRIVATE);
            for (String type : PanelCategoryArtwork.GROUPS) {
                // An empty string means nothing is stored for the group; a stored value that is
                // not a JSON array throws, and the outer catch skips the remaining groups.
                String raw = saved.getString(type, "");
                if (!raw.isEmpty()) apply(new JSONArray(raw), type);
            }
        } catch (Exception ignored) { Log.w("PlumePanelIcons", "Provider library unavailable"); }
    }

    public static void save(Context context, SharedPreferences prefs) {
        try {
            SharedPreferences saved = context.getSharedPreferences("plume-provider-icon-library-" + scope(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = saved.edit();
            boolean changed = false;
            for (String type : PanelCategoryArtwork.GROUPS) {
                String value = prefs.getString(type, "");
                // Only non-empty values that differ from the stored one are written, so an empty
                // source value never erases a saved group.
                if (!value.isEmpty() && !value.equals(saved.getString(type, ""))) { editor.putString(type, value); changed = true; }
            }
            // Writes asynchronously, and only when at least one group changed.
            if (changed) editor.apply();
        } catch (Exception ignored) {}
    }
}
