package hmi.network.base.asn1;

/**
 * Base of the SNMP SMI value types. Values are compared by value within one type; comparing
 * values of different types throws ClassCastException.
 */
public abstract class ASN1Class implements Comparable<Object> {

    /**
     * Encodes this value as part of an instance INDEX (RFC 2578 §7.7): an integer gives one
     * sub-id, an IpAddress four, an OCTET STRING one per octet and an OBJECT IDENTIFIER its own
     * sub-ids.
     *
     * @param withLengthField whether a variable-length value is preceded by its length; false
     *                        for an IMPLIED index object
     */
    public abstract Oid toOid(boolean withLengthField);

    @Override
    public abstract int compareTo(Object o);
}
