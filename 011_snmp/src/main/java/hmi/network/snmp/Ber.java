/*
 * Wraps snmp4j's BER routines for the SNMP message classes and holds no state. Encoding builds
 * nested TLVs from the inside out: tlv joins finished parts and puts a header in front, so
 * CommunityMessage builds its SEQUENCE from integer, octets and encodePdu. Decoding reads in order
 * from one BERInputStream: header checks a tag and returns the content length, readInteger and
 * readOctets take primitives, and decodePdu or decodeScopedPdu parse the PDU through snmp4j and
 * convert it to a NonTrapPDU. Values and OIDs are mapped both ways by toVariable/toAsn1 and
 * toOID/toOid.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;

import org.snmp4j.ScopedPDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * BER coding with snmp4j's routines: message framing, PDUs and the mapping between the
 * hmi.network.base.asn1 values and snmp4j's variables.
 */
final class Ber {

    /**
     * The universal constructed SEQUENCE tag that frames every SNMP message.
     */
    static final int SEQUENCE = 0x30;

    private Ber() {
    }

    /** One TLV: tag, definite length, content. */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        // The header takes at most six bytes: one tag byte, plus a length byte and up to four more
        // for long lengths.
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.size() + 6);
        try {
            // For example, three content bytes under tag 0x30 give the header 30 03, followed by
            // those bytes.
            BER.encodeHeader(out, tag, content.size());
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not throw
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    /**
     * Returns a complete INTEGER TLV, not just the value bytes, so it can be passed straight to
     * tlv.
     */
    static byte[] integer(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(6);
        try {
            BER.encodeInteger(out, BER.INTEGER, value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] octets(byte[] value) {
        return tlv(BER.OCTETSTRING, value);
    }

    /** A stream over data[0..length). */
    static BERInputStream input(byte[] data, int length) {
        // Only the first length bytes are wrapped, so bytes after them are never read.
        return new BERInputStream(ByteBuffer.wrap(data, 0, length));
    }

    /** Reads a header of the expected tag and returns its content length. */
    static int header(BERInputStream in, int expectedTag) throws IOException {
        BER.MutableByte tag = new BER.MutableByte();
        // decodeHeader stores the tag in the MutableByte and returns the declared content length.
        int length = BER.decodeHeader(in, tag);
        // The tag is a signed byte, so it is masked before comparing; for example, 0xA2 would read
        // as -94 without the mask.
        if ((tag.getValue() & 0xFF) != expectedTag) {
            throw new IOException(String.format("Expected tag 0x%02X, got 0x%02X", expectedTag, tag.getValue() & 0xFF));
        }
        return length;
    }

    static int readInteger(BERInputStream in) throws IOException {
        // The tag read along with the integer is thrown away, so any tag the decoder accepts
        // passes.
        return BER.decodeInteger(in, new BER.MutableByte());
    }

    static byte[] readOctets(BERInputStream in) throws IOException {
        return BER.decodeString(in, new BER.MutableByte());
    }

    /** The PDU as BER, with context fields when scoped (v3). */
    static byte[] encodePdu(NonTrapPDU pdu, byte[] contextEngineId, byte[] contextName) throws SnmpException {
        org.snmp4j.PDU p;
        // A non-null context engine ID selects a v3 ScopedPDU; a null one gives a plain PDU, as
        // CommunityMessage passes.
        if (contextEngineId != null) {
            ScopedPDU scoped = new ScopedPDU();
            scoped.setContextEngineID(new org.snmp4j.smi.OctetString(contextEngineId));
            scoped.setContextName(new org.snmp4j.smi.OctetString(contextName));
            p = scoped;
        } else {
            p = new org.snmp4j.PDU();
        }
        p.setType(pdu.getType());
        p.setRequestID(new org.snmp4j.smi.Integer32(pdu.getRequestId()));
        p.setErrorStatus(pdu.getErrorStatus());
        p.setErrorIndex(pdu.getErrorIndex());
        List<VariableBinding> vbs = new ArrayList<>();
        for (VarBind vb : pdu.getVarBindList()) {
            // Each binding is converted in list order; a value with no SNMP mapping ends the
            // encoding with toVariable's SnmpException.
            vbs.add(new VariableBinding(toOID(vb.getName()), toVariable(vb.getValue())));
        }
        p.setVariableBindings(vbs);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.encodeBER(out);
        } catch (IOException e) {
            throw new SnmpException("Cannot encode PDU: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    static NonTrapPDU decodePdu(BERInputStream in) throws IOException {
        return fromSnmp4j(decode(new org.snmp4j.PDU(), in));
    }

    /** Decodes a ScopedPDU; contextOut receives contextEngineID and contextName. */
    static NonTrapPDU decodeScopedPdu(BERInputStream in, byte[][] contextOut) throws IOException {
        ScopedPDU scoped = decode(new ScopedPDU(), in);
        // contextOut must have at least two slots; slot 0 gets the engine ID and slot 1 the
        // context name.
        contextOut[0] = scoped.getContextEngineID().getValue();
        contextOut[1] = scoped.getContextName().getValue();
        return fromSnmp4j(scoped);
    }

    private static <T extends org.snmp4j.PDU> T decode(T p, BERInputStream in) throws IOException {
        try {
            p.decodeBER(in);
        } catch (RuntimeException e) {
            throw new IOException("Malformed PDU: " + e, e);
        }
        return p;
    }

    private static NonTrapPDU fromSnmp4j(org.snmp4j.PDU p) throws IOException {
        // For example, a tag of 0xA2 is held as -94 and becomes 162 after the mask.
        int type = p.getType() & 0xFF; // snmp4j keeps the tag as a signed byte
        // V1 traps and any type outside the GET to REPORT range are rejected before a NonTrapPDU
        // is built.
        if (type == PDU.V1TRAP || type < PDU.GET || type > PDU.REPORT) {
            throw new IOException("Unsupported PDU type " + PDU.typeName(type));
        }
        NonTrapPDU pdu = new NonTrapPDU(type);
        pdu.setRequestId(p.getRequestID().getValue());
        pdu.setErrorStatus(p.getErrorStatus());
        pdu.setErrorIndex(p.getErrorIndex());
        for (VariableBinding vb : p.getVariableBindings()) {
            pdu.addVarBind(new VarBind(toOid(vb.getOid()), toAsn1(vb.getVariable())));
        }
        return pdu;
    }

    static OID toOID(Oid oid) {
        int[] arcs = new int[oid.getSize()];
        for (int i = 0; i < arcs.length; i++) {
            // Each arc is narrowed to int, keeping its low 32 bits; toOid reads them back as
            // unsigned, so large arcs survive the round trip.
            arcs[i] = (int) oid.getNodeAt(i);
        }
        return new OID(arcs);
    }

    static Oid toOid(OID oid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < oid.size(); i++) {
            // getUnsigned keeps arcs of 2^31 and above positive in the dotted string that is
            // passed to Oid.
            sb.append(i == 0 ? "" : ".").append(oid.getUnsigned(i));
        }
        return new Oid(sb.toString());
    }

    static Variable toVariable(ASN1Class value) throws SnmpException {
        // A null value is encoded as NULL, the same as ASN1Null.
        if (value == null || value == ASN1Null.INSTANCE) {
            return new Null();
        } else if (value == NoSuchObject.INSTANCE) {
            return Null.noSuchObject;
        } else if (value == NoSuchInstance.INSTANCE) {
            return Null.noSuchInstance;
        } else if (value == EndOfMibView.INSTANCE) {
            return Null.endOfMibView;
        } else if (value instanceof Integer32) {
            return new org.snmp4j.smi.Integer32(((Integer32) value).getValue());
        } else if (value instanceof OctetString) {
            return new org.snmp4j.smi.OctetString(((OctetString) value).getBytes());
        } else if (value instanceof Oid) {
            return toOID((Oid) value);
        } else if (value instanceof IpAddress) {
            return new org.snmp4j.smi.IpAddress(((IpAddress) value).asInetAddress());
        } else if (value instanceof Counter) {
            return new org.snmp4j.smi.Counter32(((Counter) value).longValue());
        } else if (value instanceof Gauge) {
            return new org.snmp4j.smi.Gauge32(((Gauge) value).longValue());
        } else if (value instanceof TimeTicks) {
            return new org.snmp4j.smi.TimeTicks(((TimeTicks) value).longValue());
        } else if (value instanceof Counter64) {
            return new org.snmp4j.smi.Counter64(((Counter64) value).longValue());
        }
        // value cannot be null here, because null was handled by the first branch.
        throw new SnmpException("No SNMP encoding for " + value.getClass().getSimpleName() + ": " + value);
    }

    /** Opaque has no asn1 class and becomes an OctetString with its raw bytes. */
    static ASN1Class toAsn1(Variable v) throws IOException {
        switch (v.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
                return Integer32.valueOf(v.toInt());
            case SMIConstants.SYNTAX_OCTET_STRING:
            case SMIConstants.SYNTAX_OPAQUE:
                return new OctetString(((org.snmp4j.smi.OctetString) v).getValue());
            case SMIConstants.SYNTAX_NULL:
                return ASN1Null.INSTANCE;
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                return toOid((OID) v);
            case SMIConstants.SYNTAX_IPADDRESS:
                try {
                    // The address is rebuilt from its raw bytes; an UnknownHostException becomes
                    // an IOException, matching the other decode failures.
                    return IpAddress.getByAddress(((org.snmp4j.smi.IpAddress) v).getInetAddress().getAddress());
                } catch (UnknownHostException e) {
                    throw new IOException(e);
                }
            case SMIConstants.SYNTAX_COUNTER32:
                return Counter.valueOf(v.toLong());
            case SMIConstants.SYNTAX_GAUGE32:
                return Gauge.valueOf(v.toLong());
            case SMIConstants.SYNTAX_TIMETICKS:
                return TimeTicks.valueOf(v.toLong());
            case SMIConstants.SYNTAX_COUNTER64:
                return Counter64.valueOf(v.toLong());
            case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
                return NoSuchObject.INSTANCE;
            case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
                return NoSuchInstance.INSTANCE;
            case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
                return EndOfMibView.INSTANCE;
            default:
                // Any other syntax is rejected, so decodePdu fails on the whole PDU instead of
                // dropping the binding.
                throw new IOException("Unsupported value syntax " + v.getSyntax());
        }
    }
}
