/*
 * Runs as one daemon thread that takes requests from the queue's cache queue. A request whose
 * cache key already has a body is answered straight from the cache through the delivery. Each miss
 * goes to the network queue for the network dispatchers.
 */
package app.request;

/** Answers cached requests from the cache and hands the rest to the network queue. */
public class CacheDispatcher extends Thread {
    final RequestQueue queue;

    public CacheDispatcher(RequestQueue queue) {
        super("request-cache");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Request<?> request = queue.cacheQueue.take();
                String body = queue.cache.get(request.cacheKey());
                if (body == null) queue.networkQueue.add(request);
                else {
                    request.addMarker("cache-hit");
                    queue.delivery.postResponse(request, body);
                }
            }
        } catch (InterruptedException stopped) {
        }
    }
}
