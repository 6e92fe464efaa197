package hmi.network.mib.table;

/**
 * Delivered through {@link RequestCallback#onError(Request, Exception)} when the server answers
 * with an HTTP error status.
 */
public class RequestException extends Exception {

    private final int httpStatusCode;

    public RequestException(int httpStatusCode) {
        super("HTTP-Statuscode: " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
