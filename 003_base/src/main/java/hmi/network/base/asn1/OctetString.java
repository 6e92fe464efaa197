package hmi.network.base.asn1;

import hmi.network.base.utils.BitSetUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/**
 * An OCTET STRING (BER tag 0x04). Immutable: arrays are copied in and out.
 */
public class OctetString extends ASN1Class {

    public static final OctetString EMPTY = new OctetString(new byte[0]);

    private final byte[] value;

    public OctetString(byte[] value) {
        this.value = value.clone();
    }

    /**
     * @return the UTF-8 bytes of text
     */
    public static OctetString valueOf(String text) {
        return new OctetString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses hex digits, two per octet, as in the body of an SQL bytea literal ("0aff"). An odd
     * count is read with a leading zero digit, so "0" gives one zero octet.
     *
     * @throws IllegalArgumentException for a character that is not a hex digit
     */
    public static OctetString create(String hex) {
        String digits = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < digits.length(); i++) {
            int digit = Character.digit(digits.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Not a hex digit in \"" + hex + "\": " + digits.charAt(i));
            }
            bytes[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
        }
        return new OctetString(bytes);
    }

    public byte[] getBytes() {
        return value.clone();
    }

    /**
     * Reads the octets as SNMP BITS: bit 0 is the most significant bit of the first octet.
     */
    public BitSet toBitSet() {
        return BitSetUtils.toBitSet(value);
    }

    public String toUTF8String() {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * The octets as UTF-8 text, the inverse of {@link #valueOf(String)}.
     */
    public String toDisplayString() {
        return toUTF8String();
    }

    /**
     * @return the text when the octets are valid UTF-8 without control characters other than
     *         tab, CR and LF; otherwise colon-separated hex pairs, e.g. "00:1b:ff"
     */
    @Override
    public String toString() {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value)).toString();
            if (text.chars().noneMatch(c -> Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n')) {
                return text;
            }
        } catch (CharacterCodingException e) {
            // not text: fall through to hex
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * One sub-id per octet, preceded by the length when withLengthField is set.
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        int offset = withLengthField ? 1 : 0;
        int[] arcs = new int[offset + value.length];
        if (withLengthField) {
            arcs[0] = value.length;
        }
        for (int i = 0; i < value.length; i++) {
            arcs[offset + i] = value[i] & 0xFF;
        }
        return new Oid(arcs);
    }

    /**
     * Octet by octet, unsigned; a prefix comes first.
     */
    @Override
    public int compareTo(Object o) {
        return Arrays.compareUnsigned(value, ((OctetString) o).value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString && Arrays.equals(value, ((OctetString) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
