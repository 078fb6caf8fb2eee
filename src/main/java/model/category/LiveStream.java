package model.category;

import java.io.Serializable;

/** A live stream of a LiveCategory. */
public class LiveStream implements Serializable {
}
