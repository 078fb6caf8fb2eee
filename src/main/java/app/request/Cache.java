package app.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Response bodies kept in memory for the life of the process, by request. */
public class Cache {
    final Map<String, String> entries = new ConcurrentHashMap<>();

    public String get(String key) {
        return entries.get(key);
    }

    public void put(String key, String body) {
        entries.put(key, body);
    }
}
