/*
 * Holds the series catalogue and adds series row by row: a attaches each row's series to the
 * category that SeriesCategory.cache maps its category_id to.
 */
package n8;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import model.category.SeriesCategory;
import model.category.SeriesEpisode;

import org.json.JSONObject;

/** The series catalogue: categories in provider order, each holding its series. */
public final class u {
    /**
     * A Vector, so each single add or read is synchronized.
     */
    public static final List<SeriesCategory> categories = new Vector<>();

    public static void a(JSONObject row, Calendar calendar) {
        SeriesCategory category = SeriesCategory.cache.get(row.optString("category_id"));
        // Rows whose category is not cached are dropped silently.
        if (category == null) return;
        SeriesEpisode series = new SeriesEpisode();
        series.name = row.optString("name");
        // The series id is what the list screen later sends to get_series_info.
        series.seriesId = row.optString("series_id");
        series.cover = row.optString("cover");
        category.series.add(series);
    }
}
