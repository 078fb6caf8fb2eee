package app.request;

/** Hands a request's result to it. */
public interface ResponseDelivery {
    void postResponse(Request<?> request, String body);

    void postError(Request<?> request, Exception failure);
}
