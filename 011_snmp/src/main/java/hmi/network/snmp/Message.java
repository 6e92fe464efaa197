package hmi.network.snmp;

import org.snmp4j.asn1.BERInputStream;

import java.io.IOException;

/**
 * An SNMP message: version framing around one PDU.
 */
public abstract class Message {

    NonTrapPDU pdu;

    Message(NonTrapPDU pdu) {
        this.pdu = pdu;
    }

    public PDU getPDU() {
        return pdu;
    }

    public NonTrapPDU getNonTrapPDU() {
        return pdu;
    }

    /**
     * @return the message as BER bytes, ready for one UDP datagram
     * @throws SnmpException when a value has no SNMP encoding or v3 security cannot be applied
     */
    public abstract byte[] toCodedByteBuffer() throws SnmpException;

    /**
     * Decodes one message from data[0..length). Only the bytes covered by the outer SEQUENCE's
     * length are read, so a zero-padded buffer is fine.
     *
     * @return a MessageV1 (version 0), MessageV2c (version 1) or MessageV3 (version 3); an
     *         encrypted v3 PDU stays undecoded until the handler applies the user's keys
     * @throws SnmpException for malformed data or an unknown version
     */
    public static Message parseCodedData(byte[] data, int length) throws SnmpException {
        try {
            BERInputStream in = Ber.input(data, length);
            int contentLength = Ber.header(in, Ber.SEQUENCE);
            int total = (int) in.getPosition() + contentLength;
            if (total > length) {
                throw new SnmpException("Truncated message: " + total + " bytes declared, " + length + " given");
            }
            in = Ber.input(data, total);
            Ber.header(in, Ber.SEQUENCE);
            int version = Ber.readInteger(in);
            switch (version) {
                case 0:
                    return new MessageV1(null, null).decodeBody(in);
                case 1:
                    return new MessageV2c(null).decodeBody(in);
                case 3:
                    return MessageV3.decode(data, total, in);
                default:
                    throw new SnmpException("Unsupported SNMP version " + version);
            }
        } catch (IOException | RuntimeException e) {
            throw new SnmpException("Cannot decode SNMP message: " + e.getMessage(), e);
        }
    }

    /** The wire version: 0, 1 or 3. */
    abstract int getVersion();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + pdu;
    }
}
