package hmi.network.snmp;

import hmi.network.snmp.usm.USM;

import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * An SNMPv3 message with the user-based security model (RFC 3412, RFC 3414). The msgID, the
 * authoritative engine and the context engine ID are set by {@link MultiChannelHandler} at each
 * send; the caller fills the user and the protocols through {@link #getUSM()}.
 */
public class MessageV3 extends Message {

    static final int FLAG_AUTH = 1;
    static final int FLAG_PRIV = 2;
    static final int FLAG_REPORTABLE = 4;
    private static final int USM_SECURITY_MODEL = 3;
    private static final int MAX_SIZE = 65507;

    private final USM usm = new USM();
    private int msgId;
    private int flags;
    private byte[] contextEngineId = new byte[0];
    private byte[] contextName = new byte[0];

    /* set on received messages only */
    private byte[] raw;
    private int authOffset = -1;
    private byte[] authParams = new byte[0];
    private byte[] privParams = new byte[0];
    private byte[] encryptedPdu;

    public MessageV3(NonTrapPDU pdu) {
        super(pdu);
        msgId = pdu == null ? 0 : pdu.getRequestId();
    }

    /**
     * @return the security parameters; changes apply to the next encoding
     */
    public USM getUSM() {
        return usm;
    }

    int getMsgId() {
        return msgId;
    }

    void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    int getFlags() {
        return flags;
    }

    void setContextEngineId(byte[] contextEngineId) {
        this.contextEngineId = contextEngineId.clone();
    }

    /** True while the PDU of a received message is still encrypted. */
    boolean isEncryptedPdu() {
        return encryptedPdu != null;
    }

    @Override
    int getVersion() {
        return 3;
    }

    /**
     * Encodes with the USM's user, protocols and authoritative engine: signs for authNoPriv and
     * authPriv, encrypts the ScopedPDU for authPriv. Confirmed-class PDUs are marked reportable.
     *
     * @throws SnmpException when the engine ID or a needed password is missing
     */
    @Override
    public byte[] toCodedByteBuffer() throws SnmpException {
        int type = pdu.getType();
        boolean confirmed = type == PDU.GET || type == PDU.GETNEXT || type == PDU.SET || type == PDU.GETBULK
                || type == PDU.INFORM;
        flags = (usm.isAuthenticated() ? FLAG_AUTH : 0) | (usm.isEncrypted() ? FLAG_PRIV : 0)
                | (confirmed ? FLAG_REPORTABLE : 0);
        byte[] scoped = Ber.encodePdu(pdu, contextEngineId, contextName);
        byte[] salt = new byte[0];
        if (usm.isEncrypted()) {
            salt = usm.nextSalt();
            scoped = Ber.octets(usm.encrypt(scoped, salt));
        }
        byte[] headerData = Ber.tlv(Ber.SEQUENCE, Ber.integer(msgId), Ber.integer(MAX_SIZE),
                Ber.octets(new byte[] { (byte) flags }), Ber.integer(USM_SECURITY_MODEL));
        byte[] privTlv = Ber.octets(salt);
        byte[] secParams = Ber.octets(Ber.tlv(Ber.SEQUENCE, Ber.octets(usm.getAuthoritativeEngineId()),
                Ber.integer(usm.getEngineBoots()), Ber.integer(usm.getEngineTime()),
                Ber.octets(usm.getMsgUserName().getBytes()), Ber.octets(new byte[usm.isAuthenticated() ? 12 : 0]),
                privTlv));
        byte[] version = Ber.integer(3);
        byte[] whole = Ber.tlv(Ber.SEQUENCE, version, headerData, secParams, scoped);
        if (usm.isAuthenticated()) {
            // msgAuthenticationParameters end right before msgPrivacyParameters and the PDU
            int offset = whole.length - scoped.length - privTlv.length - 12;
            System.arraycopy(usm.sign(whole), 0, whole, offset, 12);
        }
        return whole;
    }

    /** Decodes the rest of a v3 message after the version; in reads data[0..total). */
    static MessageV3 decode(byte[] data, int total, BERInputStream in) throws IOException, SnmpException {
        MessageV3 m = new MessageV3(null);
        m.raw = Arrays.copyOf(data, total);
        Ber.header(in, Ber.SEQUENCE);
        m.msgId = Ber.readInteger(in);
        Ber.readInteger(in); // msgMaxSize
        byte[] f = Ber.readOctets(in);
        m.flags = f.length == 1 ? f[0] & 0xFF : 0;
        int model = Ber.readInteger(in);
        if (model != USM_SECURITY_MODEL) {
            throw new SnmpException("Unsupported security model " + model);
        }
        Ber.header(in, BER.OCTETSTRING);
        Ber.header(in, Ber.SEQUENCE);
        byte[] engineId = Ber.readOctets(in);
        int boots = Ber.readInteger(in);
        int time = Ber.readInteger(in);
        m.usm.setAuthoritativeEngine(engineId, boots, time);
        m.usm.setMsgUserName(new hmi.network.base.asn1.OctetString(Ber.readOctets(in)));
        m.authParams = Ber.readOctets(in);
        m.authOffset = (int) in.getPosition() - m.authParams.length;
        m.privParams = Ber.readOctets(in);
        if ((m.flags & FLAG_PRIV) != 0) {
            m.encryptedPdu = Ber.readOctets(in);
        } else {
            m.decodeScoped(in);
        }
        return m;
    }

    private void decodeScoped(BERInputStream in) throws IOException {
        byte[][] context = new byte[2][];
        pdu = Ber.decodeScopedPdu(in, context);
        contextEngineId = context[0];
        contextName = context[1];
    }

    /**
     * Checks the HMAC of a received authenticated message and decrypts its PDU, with the
     * protocols and passwords of credentials (the request's USM) and this message's engine.
     *
     * @throws SnmpException when the digest differs or the PDU cannot be decrypted
     */
    public void unprotect(USM credentials) throws SnmpException {
        usm.setCredentials(credentials);
        if ((flags & FLAG_AUTH) != 0) {
            if (!usm.isAuthenticated() || authParams.length != 12) {
                throw new SnmpException("Unexpected authentication in response");
            }
            byte[] zeroed = raw.clone();
            Arrays.fill(zeroed, authOffset, authOffset + 12, (byte) 0);
            if (!Arrays.equals(usm.sign(zeroed), authParams)) {
                throw new SnmpException("Wrong digest in response");
            }
        }
        if (encryptedPdu != null) {
            if ((flags & FLAG_AUTH) == 0 || !usm.isEncrypted()) {
                throw new SnmpException("Unexpected privacy in response");
            }
            byte[] plain = usm.decrypt(encryptedPdu, privParams);
            try {
                decodeScoped(Ber.input(plain, plain.length));
            } catch (IOException e) {
                throw new SnmpException("Decryption error: " + e.getMessage(), e);
            }
            encryptedPdu = null;
        }
    }

    @Override
    public String toString() {
        return "MessageV3 msgID=" + msgId + " flags=" + flags + " " + usm + " "
                + (encryptedPdu != null ? "<encrypted PDU>" : String.valueOf(pdu));
    }
}
