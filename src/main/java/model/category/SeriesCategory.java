/*
 * Builds a series category from JSON and caches it by category id, first passing the raw JSON to
 * CategoryUi.capture tagged "series". A missing category_id or category_name leaves fields null
 * and skips caching, and the exception is only printed.
 */
package model.category;

import com.quanotec.flix.CategoryUi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class SeriesCategory implements Serializable {
    public static Map<String, SeriesCategory> cache = new HashMap<>();
    public String categoryId;
    public String categoryName;
    /**
     * Starts empty; fromJson does not fill it.
     */
    public Vector<SeriesEpisode> series = new Vector<>();
    public static SeriesCategory fromJson(JSONObject jsonObject) {
        // Capture raw category JSON
        CategoryUi.capture(jsonObject, "series");

        SeriesCategory category = new SeriesCategory();
        try {
            category.categoryId = jsonObject.getString("category_id");
            category.categoryName = jsonObject.getString("category_name");
            // Throws when parent_id is missing, so such a category is not cached
            jsonObject.getString("parent_id");
            cache.put(category.categoryId, category);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }
}
