package hmi.network.mib.table;

/**
 * Delivered through {@link RequestCallback#onError(Request, Exception)} when no response arrived
 * in time.
 */
public class RequestTimeoutException extends Exception {

    public RequestTimeoutException() {
        super("Request timed out");
    }
}
