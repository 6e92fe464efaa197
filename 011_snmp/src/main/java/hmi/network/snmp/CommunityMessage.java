/*
 * Adds a community string to the PDU held by Message and frames both for v1 and v2c.
 * toCodedByteBuffer writes SEQUENCE {version, community, PDU} through Ber with no context fields.
 * decodeBody fills in the community and then the PDU from a stream that Message.parseCodedData has
 * already moved past the header and version.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

import org.snmp4j.asn1.BERInputStream;

import java.io.IOException;

/**
 * The community-based framing shared by v1 and v2c (RFC 1157, RFC 1901).
 */
abstract class CommunityMessage extends Message {

    /**
     * This field is not final: decodeBody and setCommunity both replace it.
     */
    private OctetString community;

    CommunityMessage(NonTrapPDU pdu, OctetString community) {
        super(pdu);
        this.community = community;
    }

    OctetString getCommunity() {
        return community;
    }

    public void setCommunity(OctetString community) {
        this.community = community;
    }

    @Override
    public byte[] toCodedByteBuffer() throws SnmpException {
        // The community must be set before encoding, because its bytes are read here.
        return Ber.tlv(Ber.SEQUENCE, Ber.integer(getVersion()), Ber.octets(community.getBytes()),
                Ber.encodePdu(pdu, null, null));
    }

    /**
     * The stream must be positioned just after the version INTEGER; the method returns this, so
     * parseCodedData can return the decoded message directly.
     */
    CommunityMessage decodeBody(BERInputStream in) throws IOException {
        community = new OctetString(Ber.readOctets(in));
        pdu = Ber.decodePdu(in);
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " community=" + community + " " + pdu;
    }
}
