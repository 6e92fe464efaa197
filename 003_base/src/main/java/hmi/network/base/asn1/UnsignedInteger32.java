/*
 * Keeps one value, range-checked once in the constructor, in a long so every unsigned 32-bit
 * number stays positive; equality, ordering, hashing and text all use that long, and comparing
 * needs the exact same runtime subclass.
 */
package hmi.network.base.asn1;

/**
 * Common base of the unsigned 32-bit types. Values of different subclasses are never equal.
 */
abstract class UnsignedInteger32 extends ASN1Class {

    static final long MAX_VALUE = 0xFFFFFFFFL;

    private final long value;

    /**
     * @throws IllegalArgumentException when value lies outside 0..4294967295
     */
    UnsignedInteger32(long value) {
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " out of range: " + value);
        }
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public Oid toOid(boolean withLengthField) {
        // A number is always one arc whatever withLengthField says, e.g. TimeTicks 500 gives the
        // OID 500.
        return new Oid(value);
    }

    @Override
    public int compareTo(Object o) {
        // Comparing a TimeTicks with another subclass throws rather than ordering by number.
        if (o == null || o.getClass() != getClass()) {
            throw new ClassCastException("Cannot compare " + getClass().getSimpleName() + " with " + o);
        }
        return Long.compare(value, ((UnsignedInteger32) o).value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedInteger32) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
