package hmi.network.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Oid;

/**
 * The SNMP exception value endOfMibView (BER tag 0x82); hmi.network.base.asn1 has classes only for
 * noSuchObject and noSuchInstance. A singleton, so identity is equality.
 */
public final class EndOfMibView extends ASN1Class {

    public static final EndOfMibView INSTANCE = new EndOfMibView();

    private EndOfMibView() {
    }

    /**
     * @throws UnsupportedOperationException always: an exception value cannot be an INDEX part
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        throw new UnsupportedOperationException("endOfMibView cannot be encoded as INDEX");
    }

    @Override
    public int compareTo(Object o) {
        if (o != this) {
            throw new ClassCastException("Cannot compare endOfMibView with " + o);
        }
        return 0;
    }

    @Override
    public String toString() {
        return "endOfMibView";
    }
}
