package hmi.network.mib.table;

/**
 * Receives the outcome of {@link ClientChannel#sendRequest(MibMessage, RequestCallback)}. Exactly
 * one of the two methods is called per request. Transports may pass null as the Request.
 */
public interface RequestCallback {

    void onResponseReceived(Request request, Response response);

    /**
     * @param exception for example a {@link RequestException} for an HTTP error status, a
     *                  {@link RequestTimeoutException} or an IOException
     */
    void onError(Request request, Exception exception);
}
