/*
 * Holds the movie catalogue and adds movies row by row: a attaches each row's movie to the
 * category that VodCategory.cache maps its category_id to.
 */
package n8;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import model.category.VodCategory;
import model.category.VodStream;

import org.json.JSONObject;

/** The movie catalogue: categories in provider order, each holding its movies. */
public final class n {
    /**
     * A Vector, so each single add or read is synchronized.
     */
    public static final List<VodCategory> categories = new Vector<>();

    public static void a(JSONObject row, Calendar calendar) {
        VodCategory category = VodCategory.cache.get(row.optString("category_id"));
        // Rows whose category is not cached are dropped silently.
        if (category == null) return;
        VodStream movie = new VodStream();
        movie.name = row.optString("name");
        movie.streamId = row.optString("stream_id");
        movie.icon = row.optString("stream_icon");
        // A missing extension defaults to mp4, which becomes the suffix of the playback URL.
        movie.extension = row.optString("container_extension", "mp4");
        category.streams.add(movie);
    }
}
