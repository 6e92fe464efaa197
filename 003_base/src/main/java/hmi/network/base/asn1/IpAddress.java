package hmi.network.base.asn1;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * An IPv4 address (BER tag 0x40). Never resolves host names.
 */
public final class IpAddress extends ASN1Class {

    private final byte[] address;

    /**
     * Takes the array as is; it must hold four octets.
     */
    IpAddress(byte[] address) {
        this.address = address;
    }

    /**
     * @throws UnknownHostException when the array does not hold exactly four octets
     */
    public static IpAddress getByAddress(byte[] address) throws UnknownHostException {
        if (address.length != 4) {
            throw new UnknownHostException("An IPv4 address has 4 octets, not " + address.length);
        }
        return new IpAddress(address.clone());
    }

    /**
     * Parses a dotted quad such as "192.168.1.10"; no DNS lookup is made.
     *
     * @throws UnknownHostException for any other text
     */
    public static IpAddress parse(String text) throws UnknownHostException {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            throw new UnknownHostException("Not an IPv4 address: " + text);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new UnknownHostException("Not an IPv4 address: " + text);
            }
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        return new IpAddress(address);
    }

    public InetAddress asInetAddress() {
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // unreachable: the address always has 4 octets
        }
    }

    /**
     * @return the dotted quad, e.g. "10.0.0.1"
     */
    public String getHostAddress() {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    /**
     * Four sub-ids, one per octet; never length-prefixed.
     */
    @Override
    public Oid toOid(boolean withLengthField) {
        return new Oid(getHostAddress());
    }

    @Override
    public int compareTo(Object o) {
        return Arrays.compareUnsigned(address, ((IpAddress) o).address);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && Arrays.equals(address, ((IpAddress) o).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return getHostAddress();
    }
}
