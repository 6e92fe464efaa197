package hmi.network.base.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 helpers. Addresses are taken only from dotted-quad literals; no name is ever looked up.
 */
public final class InetAddressUtils {

    private InetAddressUtils() {
    }

    /**
     * Parses a dotted-quad IPv4 literal such as "192.168.1.10".
     *
     * @throws UnknownHostException for null or anything else, IPv6 text and host names included
     */
    public static InetAddress getFromHostAddress(String hostAddress) throws UnknownHostException {
        String[] parts = hostAddress == null ? new String[0] : hostAddress.split("\\.", -1);
        if (parts.length != 4) {
            throw new UnknownHostException(hostAddress);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new UnknownHostException(hostAddress);
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return InetAddress.getByAddress(bytes);
    }

    /**
     * @return the IPv4 address as an unsigned 32-bit value
     */
    public static long getLong(InetAddress address) {
        long value = 0;
        for (byte b : address.getAddress()) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * @param suffix prefix length, 0 to 32
     * @return the IPv4 netmask, e.g. 255.255.255.0 for 24
     * @throws IllegalArgumentException for a suffix outside 0 to 32
     */
    public static InetAddress getNetmaskFromSuffix(int suffix) {
        if (suffix < 0 || suffix > 32) {
            throw new IllegalArgumentException("Invalid netmask suffix: " + suffix);
        }
        return fromLong(suffix == 0 ? 0 : 0xffffffffL << (32 - suffix));
    }

    /**
     * @return the prefix length of a contiguous netmask, e.g. 24 for 255.255.255.0
     * @throws IllegalArgumentException when the mask's bits are not contiguous
     */
    public static int getSuffixFromNetmask(InetAddress netmask) {
        long mask = getLong(netmask);
        int suffix = Long.bitCount(mask);
        if (getLong(getNetmaskFromSuffix(suffix)) != mask) {
            throw new IllegalArgumentException("Invalid netmask: " + netmask.getHostAddress());
        }
        return suffix;
    }

    public static NetworkInfo getNetworkInfo(InetAddress address, InetAddress netmask) {
        return new NetworkInfo(fromLong(getLong(address) & getLong(netmask)));
    }

    private static InetAddress fromLong(long value) {
        byte[] bytes = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // four octets are always a valid address
        }
    }

    /**
     * The network an address belongs to under a netmask.
     */
    public static final class NetworkInfo {

        private final InetAddress network;

        private NetworkInfo(InetAddress network) {
            this.network = network;
        }

        public InetAddress getNetwork() {
            return network;
        }
    }
}
