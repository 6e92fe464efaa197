/*
 * Uses community framing with the wire version fixed at 0.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

/**
 * An SNMPv1 message (version 0, RFC 1157).
 */
public class MessageV1 extends CommunityMessage {

    public MessageV1(NonTrapPDU pdu, OctetString community) {
        super(pdu, community);
    }

    @Override
    int getVersion() {
        return 0;
    }
}
