/*
 * Holds a live category together with its parent id and a position index supplied by the caller.
 * It is built either directly through the four-argument constructor or from JSON through fromJson,
 * which also stores it in a static cache keyed by category id.
 */
package model.category;

import com.quanotec.flix.CategoryUi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class ParentLiveCategory implements Serializable {
    public static Map<String, ParentLiveCategory> cache = new HashMap<>();
    public String categoryId;
    public int index;
    public String categoryName;
    public String parentId;
    public Vector<ChannelEntry> streams = new Vector<>();

    public ParentLiveCategory() {
    }

    public ParentLiveCategory(String categoryId, String categoryName, String parentId, int index) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
        this.index = index;

    }
    public static ParentLiveCategory fromJson(JSONObject jsonObject, int index) {
        // Capture raw category JSON
        CategoryUi.capture(jsonObject, "live");

        ParentLiveCategory category = new ParentLiveCategory();
        try {

            category.categoryId = jsonObject.getString("category_id");
            category.categoryName = jsonObject.getString("category_name");
            category.parentId = jsonObject.getString("parent_id");
            // The reference is cached before index is set, so the cached entry still sees the
            // index. If any of the three keys is missing, the exception skips both the cache put
            // and the index assignment, leaving index at 0.
            cache.put(category.categoryId, category);
            category.index = index;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }
}
