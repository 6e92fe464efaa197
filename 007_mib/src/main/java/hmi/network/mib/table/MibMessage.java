package hmi.network.mib.table;

import java.io.IOException;

/**
 * Transport-neutral message exchanged over a {@link ClientChannel} or {@link ServerChannel}, for
 * example an HTTP body, BER encoded SNMP bytes or NETCONF bytes.
 */
public interface MibMessage {

    /**
     * @return the payload of this message
     * @throws IOException if the payload cannot be produced
     */
    byte[] getData() throws IOException;
}
