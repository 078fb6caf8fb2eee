/*
 * Worker daemon threads take requests from the network queue and perform them with Network. A body
 * is stored in the cache when the request allows it, and the body or the failure is then posted
 * through the queue's delivery. The static start method builds a RequestQueue, starts its cache
 * dispatcher, and starts one network dispatcher for each slot of its dispatchers array.
 */
package app.request;

/** Performs requests from the network queue and delivers what they return. */
public class NetworkDispatcher extends Thread {
    final RequestQueue queue;

    public NetworkDispatcher(RequestQueue queue) {
        super("request-network");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Request<?> request = queue.networkQueue.take();
                try {
                    String body = queue.network.perform(request);
                    // An exception thrown here or in postResponse is caught below and delivered as
                    // an error instead.
                    if (request.shouldCache) queue.cache.put(request.cacheKey(), body);
                    queue.delivery.postResponse(request, body);
                } catch (Exception failure) {
                    queue.delivery.postError(request, failure);
                }
                // Runs after either outcome, so a performed request is dropped from
                // currentRequests under that collection's lock.
                synchronized (queue.currentRequests) { queue.currentRequests.remove(request); }
            }
        } catch (InterruptedException stopped) {
        }
    }

    /** Makes a queue and starts its cache dispatcher and its network dispatchers. */
    public static RequestQueue start(Cache cache, Network network) {
        RequestQueue queue = new RequestQueue(cache, network);
        queue.cacheDispatcher = new CacheDispatcher(queue);
        queue.cacheDispatcher.start();
        for (int i = 0; i < queue.dispatchers.length; i++) {
            queue.dispatchers[i] = new NetworkDispatcher(queue);
            queue.dispatchers[i].start();
        }
        return queue;
    }
}
