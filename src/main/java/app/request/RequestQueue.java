/*
 * Accepts requests, records each as current, and routes it to a cache queue or a network queue by
 * its shouldCache flag, after first offering it to CatalogPrefetch. Registered listeners are told
 * of each accepted request. The constructor builds the queues, the listener lists and a delivery
 * bound to the main thread's Looper.
 */
package app.request;

import android.os.Handler;
import android.os.Looper;

import com.quanotec.flix.CatalogPrefetch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue
{
	public CacheDispatcher cacheDispatcher;
	public final Cache cache;
	public final ResponseDelivery delivery;
	public final PriorityBlockingQueue<Request<?>> cacheQueue;
	public final PriorityBlockingQueue<Request<?>> networkQueue;
	public final Network network;
	public final NetworkDispatcher[] dispatchers;
	public final AtomicInteger sequenceNumber;
	public final Set<Request<?>> currentRequests;
	public final List<ResponseCallback> finishedListeners;
	public final List<RequestEventListener> requestListeners;

	public <T> Request<T> add(Request<T> request) {
		// When handle returns true, the request comes back untouched: it gets no queue link,
		// sequence number or listener event, and is placed in neither queue.
		if(CatalogPrefetch.handle(this, request))
			return request;
		request.requestQueue = this;
		synchronized(currentRequests){ currentRequests.add(request); }
		// The counter starts at 0, so the first accepted request gets 1 and each later one gets
		// the next number, whatever thread adds it.
		request.sequence = sequenceNumber.incrementAndGet();
		request.addMarker("add-to-queue");
		notifyListeners(request, 0);
		if(!request.shouldCache)
			networkQueue.add(request);
		else cacheQueue.add(request);
		return request;
	}

	public void notifyListeners(Request<?> r, int event) {
		synchronized(requestListeners){
			Iterator<RequestEventListener> iterator = requestListeners.iterator();
			while(iterator.hasNext()){
				RequestEventListener listener = iterator.next();
				// Listeners run on the caller's thread under the list lock. A listener that
				// changes requestListeners inside onEvent makes the ArrayList iterator throw
				// ConcurrentModificationException.
				listener.onEvent(r, event);
			}
		}
	}

	public RequestQueue(Cache cache, Network network){

		sequenceNumber = new AtomicInteger();
		currentRequests = new HashSet<Request<?>>();
		// Neither queue has a comparator, so requests are ordered by their natural ordering and
		// must be Comparable.
		cacheQueue = new PriorityBlockingQueue<Request<?>>();
		networkQueue = new PriorityBlockingQueue<Request<?>>();
		finishedListeners = new ArrayList<ResponseCallback>();
		requestListeners = new ArrayList<RequestEventListener>();
		this.network = network;
		this.cache = cache;
		// The four dispatcher slots are all null after construction, and cacheDispatcher is not
		// set here.
		dispatchers = new NetworkDispatcher[4];
		delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
	}

	public static interface RequestEventListener
	{
		public abstract void onEvent(Request<?> r,int event);


	}

	@Deprecated
	public static interface ResponseCallback<T>
	{
		public abstract void onResponse(Request   <T> r);

	}

}
