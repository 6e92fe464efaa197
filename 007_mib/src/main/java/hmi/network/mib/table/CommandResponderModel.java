package hmi.network.mib.table;

import java.io.IOException;

/**
 * Server-side handler that answers the requests a {@link ServerChannel} receives.
 */
public interface CommandResponderModel {

    /**
     * Called once for every request the channel hands on, from the channel's thread.
     *
     * @param request the received message
     * @return the reply to send back; must not be null
     * @throws IOException if no reply can be produced; the channel then stops
     */
    MibMessage processRequest(MibMessage request) throws IOException;
}
