package hmi.network.mib.table;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves one connection: receives requests, lets the {@link CommandResponderModel} answer them
 * and sends the replies back. Subclasses supply the transport through receive() and send().
 */
public abstract class ServerChannel implements Runnable {

    protected static final Logger LOGGER = Logger.getLogger("MibTable.server.channel");

    private final CommandResponderModel model;

    protected ServerChannel(CommandResponderModel model) {
        this.model = model;
    }

    public abstract void send(MibMessage msg) throws IOException;

    /**
     * Blocks until a request for the model has arrived. Requests the subclass answers itself are
     * not returned.
     *
     * @throws IOException when the connection ends or breaks, which ends run()
     */
    protected abstract MibMessage receive() throws IOException;

    /**
     * Hook to adjust a reply, e.g. its headers, before it is sent. Does nothing by default.
     */
    protected void prepareSendPacket(MibMessage request, MibMessage response) {
    }

    /**
     * Called once when run() ends. Does nothing by default; the streams are not closed here.
     */
    protected void stop() {
    }

    /**
     * Serves requests one after the other until an IOException ends the connection, then calls
     * stop(). stop() also runs when the model throws a RuntimeException, which then propagates.
     */
    @Override
    public void run() {
        try {
            while (true) {
                MibMessage request = receive();
                MibMessage response = model.processRequest(request);
                prepareSendPacket(request, response);
                send(response);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Server channel finished", ex);
        } finally {
            stop();
        }
    }
}
