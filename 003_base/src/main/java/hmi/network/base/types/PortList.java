/*
 * Holds a set of 1-based port numbers as a BitSet, where port n is bit n - 1, and converts it to
 * and from byte or OctetString form through BitSetUtils. Every port-taking method applies the same
 * minus-one shift, so a port of 0 or less gives a negative bit index, which BitSet rejects with
 * IndexOutOfBoundsException.
 */
package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.utils.BitSetUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Port list type.
 *
 */
public class PortList implements Cloneable {

    // port n is stored at bit index n - 1
    private BitSet portList;

    public PortList() {
        portList = new BitSet();
    }

    public PortList(OctetString value) {
        this();
        portList = BitSetUtils.toBitSet(value.getBytes());
    }

    public PortList(byte[] value) {
        this();
        portList = BitSetUtils.toBitSet(value);
    }

    public Object clone() {
        PortList newObj = new PortList();
        // Copies the BitSet so that changing the clone's ports leaves this object's ports
        // untouched.
        newObj.portList = (BitSet) portList.clone();
        return newObj;
    }

    public Integer[] toIntegerArray() {
        List v = new ArrayList();
        // size() is BitSet's allocated capacity and can exceed its highest set bit; the extra
        // indexes are clear and add nothing. For example, bits 0 and 2 set give [1, 3].
        for (int i = 0; i < portList.size(); i++) {
            if (portList.get(i)) {
                v.add(Integer.valueOf(i + 1));
            }
        }
        return (Integer[]) v.toArray(new Integer[]{});
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(portList.length());
        for (int i = 0; i < portList.length(); i++) {
            if (portList.get(i)) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                // Prints ports, not bit indexes: bits 0 and 2 give "1, 3", and an empty set gives
                // "".
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    public OctetString toOctetString() {
        return new OctetString(BitSetUtils.toByteArray(portList));
    }

    public byte[] toByteArray() {
        return this.toOctetString().getBytes();
    }

    public OctetString toOctetString(int size) {
        return new OctetString(BitSetUtils.toByteArray(portList, size));
    }

    public final void add(int port) {
        if (!contains(port)) {
            portList.set(port - 1);
        }
    }

    public final void set(int port, boolean value) {
        portList.set(port - 1, value);
    }

    public void remove(int port) throws IndexOutOfBoundsException {
        if (!contains(port)) {
            return;
        }
        portList.clear(port - 1);
    }

    public boolean contains(int port) {
        return portList.get(port - 1);
    }

    /**
     * Merges p's ports into this list in place; p is left unchanged.
     */
    public void or(PortList p) {
        this.portList.or(p.portList);
    }

    public boolean equals(Object obj) {
        if (obj instanceof PortList) {
            PortList m = (PortList) obj;
            return this.portList.equals(m.portList);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the BitSet, so lists with the same ports hash alike, matching equals.
        return portList == null ? 0 : portList.hashCode();
    }

}
