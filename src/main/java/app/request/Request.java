package app.request;

import java.util.HashMap;
import java.util.Map;

/**
 * A form POST to a URL whose body is handed to h on the main thread. Requests are ordered by
 * their sequence number in the queues.
 */
public abstract class Request<T> implements Comparable<Request<?>> {
    public final String url;
    public final Map<String, String> params;
    public RequestQueue requestQueue;
    public int sequence;
    public boolean shouldCache = true;

    public Request(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    /** The form parameters. */
    public Map<String, String> C() {
        return new HashMap<>(params);
    }

    public void addMarker(String marker) {}

    /** Takes the response body. */
    public abstract void h(Object body);

    /** Takes a failure; the default drops it. */
    public void error(Exception failure) {}

    public String cacheKey() {
        return url + "?" + new java.util.TreeMap<>(params);
    }

    @Override
    public int compareTo(Request<?> other) {
        return Integer.compare(sequence, other.sequence);
    }
}
