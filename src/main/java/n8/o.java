package n8;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import model.category.ChannelEntry;

/** Live channel lists by category id, read from the channel tables once and kept. */
public final class o {
    public static final Map<String, Vector<ChannelEntry>> j = new ConcurrentHashMap<>();
}
