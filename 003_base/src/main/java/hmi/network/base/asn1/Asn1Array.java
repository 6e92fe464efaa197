/*
 * Wraps an array of objects as an ASN1Class value. It prints the array through Arrays.deepToString
 * and compares it element by element against a plain Object[].
 */
package hmi.network.base.asn1;

import java.util.Arrays;

public class Asn1Array extends ASN1Class {

    Object[] value;

    public Asn1Array(Object value) {
        // The argument is cast here, so a value that is not an Object[] throws ClassCastException
        // when the object is built.
        this.value = (Object[]) value;
    }

    @Override
    public Oid toOid(boolean withLengthField) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Object[]) {
            Object[] compareObject = (Object[]) o;

            if (compareObject.length == this.value.length) {
                for (int i = 0; i < value.length; i++) {
                    if (!value[i].equals(compareObject[i])) {
                        return 1;
                    }
                }                
            } else {
                return 1;
            }
        } else {
            return 1;
        }

        return 0;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(value);
    }

    public Object[] getValue() {
        return value;
    }

}
