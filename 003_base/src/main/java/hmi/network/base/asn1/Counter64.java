package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * Counter64, an unsigned 64-bit counter (BER tag 0x46). The value is kept in the 64 bits of a
 * long, read as unsigned.
 */
public final class Counter64 extends ASN1Class {

    private static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private final long value;

    private Counter64(long value) {
        this.value = value;
    }

    /**
     * Takes the 64 bits as unsigned, so a negative long stands for a value above 2^63 - 1.
     */
    public static Counter64 valueOf(long value) {
        return new Counter64(value);
    }

    /**
     * @throws IllegalArgumentException (NumberFormatException included) for text that is not a
     *                                  decimal number in 0..2^64 - 1
     */
    public static Counter64 valueOf(String text) {
        return valueOf(new BigInteger(text));
    }

    /**
     * @throws IllegalArgumentException when value lies outside 0..2^64 - 1
     */
    public static Counter64 valueOf(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX_VALUE) > 0) {
            throw new IllegalArgumentException("Counter64 out of range: " + value);
        }
        return new Counter64(value.longValue());
    }

    public BigInteger getValue() {
        return new BigInteger(Long.toUnsignedString(value));
    }

    /**
     * The raw 64 bits; negative for values above 2^63 - 1.
     */
    public long longValue() {
        return value;
    }

    /**
     * @throws UnsupportedOperationException always: RFC 2578 gives no INDEX encoding for Counter64
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        throw new UnsupportedOperationException("Counter64 cannot be encoded as INDEX");
    }

    @Override
    public int compareTo(Object o) {
        return Long.compareUnsigned(value, ((Counter64) o).value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Counter64 && ((Counter64) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }
}
