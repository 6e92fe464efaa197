package hmi.network.base.asn1;

/**
 * Mutable OID for building an instance INDEX by appending parts and for taking it apart again:
 * each cut method removes one INDEX-encoded value (RFC 2578 §7.7) from the start. A cut that
 * fails throws OidException and leaves the buffer unchanged.
 */
public class OidBuffer {

    private Oid oid;

    public OidBuffer() {
        this(new Oid(new Oid[0]));
    }

    public OidBuffer(Oid oid) {
        this.oid = oid;
    }

    /**
     * Appends part and returns this buffer.
     */
    public OidBuffer add(Oid part) {
        oid = new Oid(oid, part);
        return this;
    }

    public Oid getOid() {
        return oid;
    }

    /**
     * Drops the first n arcs.
     */
    public void cutFromStart(int n) {
        take(n);
    }

    public Integer32 cutInteger() {
        return Integer32.valueOf((int) take(1).getNodeAt(0));
    }

    public Gauge cutGauge() {
        return Gauge.valueOf(take(1).getNodeAt(0));
    }

    public TimeTicks cutTimeTicks() {
        return TimeTicks.valueOf(take(1).getNodeAt(0));
    }

    public IpAddress cutIpAddress() {
        byte[] address = octets(0, 4);
        take(4);
        return new IpAddress(address);
    }

    /**
     * Cuts a fixed-size string, which is encoded without a length.
     */
    public OctetString cutOctetString(int fixedLength) {
        OctetString value = new OctetString(octets(0, fixedLength));
        take(fixedLength);
        return value;
    }

    /**
     * Cuts a length-prefixed string, or all remaining arcs when implied.
     */
    public OctetString cutOctetString(boolean implied) {
        int start = implied ? 0 : 1;
        int length = implied ? oid.getSize() : prefixedLength();
        OctetString value = new OctetString(octets(start, length));
        take(start + length);
        return value;
    }

    /**
     * Cuts a length-prefixed OID, or all remaining arcs when implied.
     */
    public Oid cutObjectIdentifier(boolean implied) {
        if (implied) {
            return take(oid.getSize());
        }
        int length = prefixedLength();
        take(1);
        return take(length);
    }

    /**
     * Reads the length arc at the start and checks that that many arcs follow it.
     */
    private int prefixedLength() {
        require(1);
        long length = oid.getNodeAt(0);
        require(1 + length);
        return (int) length;
    }

    private void require(long n) {
        if (n < 0 || n > oid.getSize()) {
            throw new OidException("INDEX needs " + n + " sub-ids, but " + oid.getSize() + " remain in " + oid);
        }
    }

    /**
     * Removes and returns the first n arcs.
     */
    private Oid take(int n) {
        require(n);
        Oid head = oid.getOidFromStart(n);
        oid = oid.subOid(n);
        return head;
    }

    /**
     * Reads length arcs from index start as octets without removing them.
     */
    private byte[] octets(int start, int length) {
        require(start + (long) length);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            long arc = oid.getNodeAt(start + i);
            if (arc > 255) {
                throw new OidException("Sub-id " + arc + " is not an octet in " + oid);
            }
            bytes[i] = (byte) arc;
        }
        return bytes;
    }
}
