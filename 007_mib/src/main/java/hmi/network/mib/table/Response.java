package hmi.network.mib.table;

import java.io.IOException;

/**
 * The message received in answer to an asynchronous request.
 */
public class Response {

    private final MibMessage mibMessage;

    public Response(MibMessage mibMessage) {
        this.mibMessage = mibMessage;
    }

    public MibMessage getMibMessage() {
        return mibMessage;
    }

    /**
     * @return the payload of the received message, same as getMibMessage().getData()
     */
    public byte[] getText() throws IOException {
        return mibMessage.getData();
    }
}
