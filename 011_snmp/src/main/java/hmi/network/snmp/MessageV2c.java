package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

/**
 * An SNMPv2c message (version 1, RFC 1901).
 */
public class MessageV2c extends CommunityMessage {

    public MessageV2c(NonTrapPDU pdu, OctetString community) {
        super(pdu, community);
    }

    /**
     * Community "public" until {@link #setCommunity(OctetString)}.
     */
    public MessageV2c(NonTrapPDU pdu) {
        this(pdu, OctetString.valueOf("public"));
    }

    @Override
    int getVersion() {
        return 1;
    }
}
