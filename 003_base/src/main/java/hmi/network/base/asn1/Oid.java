package hmi.network.base.asn1;

import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * An OBJECT IDENTIFIER (BER tag 0x06): an immutable sequence of unsigned 32-bit sub-ids (arcs).
 * Orders lexicographically by arc, a prefix before its extensions.
 */
public class Oid extends ASN1Class {

    public static final Oid ZERO_OID = new Oid("0.0");

    private static final long MAX_ARC = 0xFFFFFFFFL;

    /** The arcs, each read as unsigned. */
    private final int[] arcs;

    /**
     * Takes the array as is; callers must not change it afterwards.
     */
    Oid(int[] arcs) {
        this.arcs = arcs;
    }

    /**
     * Parses dotted decimal text. One leading and one trailing dot are allowed ("1.3.6.", ".1.3");
     * the empty text gives the empty OID.
     *
     * @throws OidException for any other text, or an arc above 4294967295
     */
    public Oid(String text) {
        this(parse(text));
    }

    /**
     * The concatenation of parts.
     */
    public Oid(Oid[] parts) {
        this(concat(parts));
    }

    public Oid(Oid prefix, Oid suffix) {
        this(new Oid[] { prefix, suffix });
    }

    /**
     * prefix with one arc appended.
     *
     * @throws OidException when arc lies outside 0..4294967295
     */
    public Oid(Oid prefix, long arc) {
        this(prefix, new Oid(arc));
    }

    /**
     * An OID of the single arc.
     *
     * @throws OidException when arc lies outside 0..4294967295
     */
    public Oid(long arc) {
        this(new int[] { checkArc(arc, Long.toString(arc)) });
    }

    /**
     * @return oid with the scalar instance arc 0 appended
     */
    public static Oid createScalarInstance(Oid oid) {
        return new Oid(oid, 0);
    }

    private static int[] parse(String text) {
        String body = text.startsWith(".") ? text.substring(1) : text;
        body = body.endsWith(".") ? body.substring(0, body.length() - 1) : body;
        if (body.isEmpty()) {
            if (!text.isEmpty()) {
                throw new OidException("Not an OID: \"" + text + "\"");
            }
            return new int[0];
        }
        String[] parts = body.split("\\.", -1);
        int[] arcs = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]{1,10}")) {
                throw new OidException("Not an OID: \"" + text + "\"");
            }
            arcs[i] = checkArc(Long.parseLong(parts[i]), text);
        }
        return arcs;
    }

    private static int checkArc(long arc, String text) {
        if (arc < 0 || arc > MAX_ARC) {
            throw new OidException("Sub-id out of range 0..4294967295 in " + text);
        }
        return (int) arc;
    }

    private static int[] concat(Oid[] parts) {
        int[] arcs = new int[Arrays.stream(parts).mapToInt(Oid::getSize).sum()];
        int length = 0;
        for (Oid part : parts) {
            System.arraycopy(part.arcs, 0, arcs, length, part.arcs.length);
            length += part.arcs.length;
        }
        return arcs;
    }

    public int getSize() {
        return arcs.length;
    }

    /**
     * @return the unsigned value of arc index
     */
    public long getNodeAt(int index) {
        return Integer.toUnsignedLong(arcs[index]);
    }

    /**
     * @return the first n arcs
     */
    public Oid getOidFromStart(int n) {
        return subOid(0, n);
    }

    /**
     * @return the arcs from index from to the end
     */
    public Oid subOid(int from) {
        return subOid(from, arcs.length);
    }

    /**
     * @return the arcs from index from up to, not including, index toExclusive
     * @throws IndexOutOfBoundsException when the range does not lie within this OID
     */
    public Oid subOid(int from, int toExclusive) {
        Objects.checkFromToIndex(from, toExclusive, arcs.length);
        return new Oid(Arrays.copyOfRange(arcs, from, toExclusive));
    }

    /**
     * @return the arc index where part first occurs as a run of arcs, or -1
     */
    public int indexOf(Oid part) {
        for (int i = 0; i + part.arcs.length <= arcs.length; i++) {
            if (Arrays.equals(arcs, i, i + part.arcs.length, part.arcs, 0, part.arcs.length)) {
                return i;
            }
        }
        return -1;
    }

    public boolean beginsWith(Oid prefix) {
        return prefix.arcs.length <= arcs.length
                && Arrays.equals(arcs, 0, prefix.arcs.length, prefix.arcs, 0, prefix.arcs.length);
    }

    public boolean endsWith(Oid suffix) {
        return suffix.arcs.length <= arcs.length
                && Arrays.equals(arcs, arcs.length - suffix.arcs.length, arcs.length, suffix.arcs, 0, suffix.arcs.length);
    }

    /**
     * @return whether lowest <= this <= highest; both bounds are inclusive
     */
    public boolean isBetween(Oid lowest, Oid highest) {
        return lowest.compareTo(this) <= 0 && compareTo(highest) <= 0;
    }

    /**
     * The OID itself, preceded by its arc count when withLengthField is set.
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        return withLengthField ? new Oid(new Oid(arcs.length), this) : this;
    }

    /**
     * Compares arc by arc as unsigned numbers; a prefix comes before its extensions.
     */
    @Override
    public int compareTo(Object o) {
        return Arrays.compareUnsigned(arcs, ((Oid) o).arcs);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && Arrays.equals(arcs, ((Oid) o).arcs);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(arcs);
    }

    /**
     * @return dotted decimal without a leading dot, e.g. "1.3.6.1"; empty for the empty OID
     */
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(".");
        for (int arc : arcs) {
            text.add(Integer.toUnsignedString(arc));
        }
        return text.toString();
    }
}
