package app.playlist.sort;

/** An item ordered by its score. */
public class ScoredItem {
    public float score;
}
