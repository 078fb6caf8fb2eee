package o_2;

/** An item ordered by its score c. */
public class b_2 {
    public float c;
}
