/*
 * Robolectric tests of the category parsers: a row without parent_id is still parsed but left out
 * of the static cache, and a second row with the same category_id replaces the first cached one.
 */
package model.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryParserTest {
    @Test
    public void aRowWithoutParentIdIsReturnedButNotCached() throws Exception {
        VodCategory orphan = VodCategory.fromJson(new JSONObject("{\"category_id\":\"90\",\"category_name\":\"Drama\"}"));
        assertEquals("Drama", orphan.categoryName);
        assertFalse(VodCategory.cache.containsKey("90"));
        // The index passed is 4, yet the parsed category must have index 0.
        ParentLiveCategory live = ParentLiveCategory.fromJson(new JSONObject("{\"category_id\":\"91\",\"category_name\":\"News\"}"), 4);
        assertEquals(0, live.index);
        assertFalse(ParentLiveCategory.cache.containsKey("91"));
    }

    @Test
    public void aRepeatedIdReplacesTheCachedCategory() throws Exception {
        SeriesCategory.fromJson(new JSONObject("{\"category_id\":\"5\",\"category_name\":\"Old\",\"parent_id\":0}"));
        SeriesCategory second = SeriesCategory.fromJson(new JSONObject("{\"category_id\":\"5\",\"category_name\":\"New\",\"parent_id\":0}"));
        // assertSame checks identity, so the cache must hold the second object, not an updated
        // first one.
        assertSame(second, SeriesCategory.cache.get("5"));
    }
}
