/*
 * Moves results off the dispatcher threads by posting each response or failure to the given
 * Handler, so Request.h and Request.error run on that handler's thread.
 */
package app.request;

import android.os.Handler;

/** Delivers results on the handler's thread. */
public class ExecutorDelivery implements ResponseDelivery {
    final Handler handler;

    public ExecutorDelivery(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void postResponse(Request<?> request, String body) {
        handler.post(() -> request.h(body));
    }

    @Override
    public void postError(Request<?> request, Exception failure) {
        handler.post(() -> request.error(failure));
    }
}
