/*
 * Unchecked discovery failure; the PDU constructor appends the PDU's text on a new line after the
 * cause.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.snmp.PDU;

public class HiDiscoveryV2Exception extends RuntimeException {

    public HiDiscoveryV2Exception(Throwable cause) {
        super(cause);
    }

    public HiDiscoveryV2Exception(Throwable cause, PDU pdu) {
        super(cause + System.getProperty("line.separator") + pdu.toString(), cause);
    }

}
