package hmi.network.base.asn1;

/**
 * Common base of the singleton types that carry no value (NULL and the SNMP exception values).
 * Each subclass has one instance, so identity is equality.
 */
abstract class ValuelessType extends ASN1Class {

    private final String name;

    ValuelessType(String name) {
        this.name = name;
    }

    /**
     * @throws UnsupportedOperationException always: a value-less type cannot be an INDEX part
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        throw new UnsupportedOperationException(name + " cannot be encoded as INDEX");
    }

    @Override
    public int compareTo(Object o) {
        if (o != this) {
            throw new ClassCastException("Cannot compare " + name + " with " + o);
        }
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
