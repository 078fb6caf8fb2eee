package model.category;

import java.io.Serializable;

/** A series of a SeriesCategory; its episodes come with get_series_info. */
public class SeriesEpisode implements Serializable {
    public String name;
    public String seriesId;
    public String cover;
}
