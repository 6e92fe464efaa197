package hmi.network.mib.table;

/**
 * Thrown by the blocking {@link ClientChannel#sendAndReceive(MibMessage)}. The message is always
 * "&lt;TYPE&gt; HTTP-Statuscode: &lt;code&gt;", with "null" as code for types other than
 * HTTP_ERROR, and a cause never replaces it.
 */
public class TransferException extends Exception {

    public enum Type {
        NOT_CONNECTED, SEND, RECEIVE, UNCOMPRESS, LOGIN, HTTP_ERROR
    }

    public final Type type;
    /**
     * Set only for HTTP_ERROR, null otherwise.
     */
    public final Integer httpStatusCode;

    public TransferException(Type type) {
        this(type, (Integer) null);
    }

    public TransferException(Type type, Throwable cause) {
        super(buildMessage(type, null), cause);
        this.type = type;
        this.httpStatusCode = null;
    }

    /**
     * Uses the message-only super constructor, so the cause stays unset and callers may still
     * call initCause.
     */
    private TransferException(Type type, Integer httpStatusCode) {
        super(buildMessage(type, httpStatusCode));
        this.type = type;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return an HTTP_ERROR exception without a cause
     */
    public static TransferException buildHTTPException(int httpStatusCode) {
        return new TransferException(Type.HTTP_ERROR, Integer.valueOf(httpStatusCode));
    }

    private static String buildMessage(Type type, Integer httpStatusCode) {
        return type + " HTTP-Statuscode: " + httpStatusCode;
    }

    public Type getType() {
        return type;
    }
}
