package hmi.network.snmp;

/**
 * Receives the outcome of the requests of a {@link MultiChannelHandler}. Every listener gets every
 * event, so a listener picks its own requests, e.g. by destination. Called on the handler's
 * worker thread: do not block.
 */
public interface AsyncListener {

    /** Answers arrived; {@link Msg#getReceivedMsg()} holds each one. */
    void msgReceived(AsyncEvent e);

    /** Requests stayed unanswered after all retries, or could not be sent. */
    void msgTimedOut(AsyncEvent e);
}
