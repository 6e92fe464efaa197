package hmi.network.base.asn1;

/**
 * A signed 32-bit INTEGER (BER tag 0x02).
 */
public final class Integer32 extends ASN1Class {

    private final int value;

    private Integer32(int value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException when value does not fit a signed 32-bit integer
     */
    public static Integer32 valueOf(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Integer32 out of range: " + value);
        }
        return new Integer32((int) value);
    }

    /**
     * Parses decimal, hex ("0x", "#") or octal ("0") text like {@link Integer#decode}.
     */
    public static Integer32 decode(String text) {
        return new Integer32(Integer.decode(text));
    }

    public int getValue() {
        return value;
    }

    /**
     * Gives a new value increased by delta, wrapping around in 32 bits.
     */
    public ASN1Class add(long delta) {
        return new Integer32((int) (value + delta));
    }

    /**
     * A single sub-id holding the value's 32 bits, so a negative value becomes a large arc.
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        return new Oid(Integer.toUnsignedLong(value));
    }

    @Override
    public int compareTo(Object o) {
        return Integer.compare(value, ((Integer32) o).value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Integer32 && ((Integer32) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
