package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;

import java.util.Arrays;

/**
 * A 6-octet MAC address.
 */
public class MacAddress {

    private static final int LENGTH = 6;

    private final byte[] address;

    /**
     * Parses six hex octets separated by ':', '-' or ' ', or twelve hex digits without separator,
     * e.g. "00:80:63:aa:bb:cc", "00-80-63-AA-BB-CC", "00 80 63 aa bb cc" or "008063aabbcc".
     *
     * @throws IllegalArgumentException for any other text
     */
    public MacAddress(String address) {
        String[] octets = address.trim().split("[:\\- ]");
        if (octets.length == 1 && octets[0].length() == 2 * LENGTH) {
            octets = octets[0].split("(?<=\\G..)");
        }
        if (octets.length != LENGTH) {
            throw new IllegalArgumentException("Not a MAC address: " + address);
        }
        this.address = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            if (octets[i].isEmpty() || octets[i].length() > 2) {
                throw new IllegalArgumentException("Not a MAC address: " + address);
            }
            this.address[i] = (byte) Integer.parseInt(octets[i], 16);
        }
    }

    /**
     * @throws IllegalArgumentException when the array does not hold exactly six octets
     */
    public MacAddress(byte[] address) {
        if (address.length != LENGTH) {
            throw new IllegalArgumentException("A MAC address has 6 octets, not " + address.length);
        }
        this.address = address.clone();
    }

    public MacAddress(OctetString address) {
        this(address.getBytes());
    }

    public static MacAddress create(String address) {
        return new MacAddress(address);
    }

    /**
     * @return six colon-separated upper-case hex pairs, e.g. "00:80:63:AA:BB:CC"
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @return true for 00:00:00:00:00:00
     */
    public boolean isNullAddress() {
        for (byte b : address) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MacAddress && Arrays.equals(address, ((MacAddress) obj).address);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return toFormattedString();
    }
}
