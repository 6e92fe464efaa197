package hmi.network.mib.table;

/**
 * The message sent by an asynchronous request, handed back to the {@link RequestCallback}.
 */
public class Request {

    private final MibMessage mibMessage;

    public Request(MibMessage mibMessage) {
        this.mibMessage = mibMessage;
    }

    public MibMessage getMibMessage() {
        return mibMessage;
    }
}
