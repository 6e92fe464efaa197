package hmi.network.sql_lite;

/**
 * An IPv4 address with an optional prefix length, as written by the SQL cast {@code ::inet}
 * ("192.168.1.10" or "192.168.1.10/24"). Addresses compare and count as unsigned 32-bit numbers;
 * the prefix length is carried along but takes no part in comparisons.
 */
public class IPv4InterfaceAddress {

    private static final long MASK = 0xFFFFFFFFL;

    private final long address;

    private final Integer prefixLength;

    /**
     * Parses the address.
     *
     * @param text dotted quad, optionally followed by "/" and a prefix length of 0 to 32
     * @throws IllegalArgumentException if the text is no IPv4 address
     */
    public IPv4InterfaceAddress(String text) {
        String addressText = text.trim();
        Integer prefix = null;
        int slash = addressText.indexOf('/');
        if (slash >= 0) {
            prefix = Integer.valueOf(addressText.substring(slash + 1).trim());
            if (prefix < 0 || prefix > 32) {
                throw new IllegalArgumentException("Invalid prefix length: " + text);
            }
            addressText = addressText.substring(0, slash).trim();
        }
        String[] parts = addressText.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + text);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + text, e);
            }
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + text);
            }
            value = (value << 8) | octet;
        }
        this.address = value;
        this.prefixLength = prefix;
    }

    private IPv4InterfaceAddress(long address, Integer prefixLength) {
        this.address = address & MASK;
        this.prefixLength = prefixLength;
    }

    public boolean lessThen(IPv4InterfaceAddress other) {
        return address < other.address;
    }

    public boolean lessOrEqual(IPv4InterfaceAddress other) {
        return address <= other.address;
    }

    public boolean greatorThen(IPv4InterfaceAddress other) {
        return address > other.address;
    }

    public boolean greatorOrEqual(IPv4InterfaceAddress other) {
        return address >= other.address;
    }

    /**
     * Returns the address n further on, with the same prefix length (wrapping at 2^32).
     */
    public IPv4InterfaceAddress plus(Integer n) {
        return new IPv4InterfaceAddress(address + n, prefixLength);
    }

    /**
     * Returns the address n back, with the same prefix length (wrapping at 0).
     */
    public IPv4InterfaceAddress minus(Integer n) {
        return new IPv4InterfaceAddress(address - n, prefixLength);
    }

    /**
     * Returns the number of addresses from other to this one (negative when other is greater).
     */
    public Integer minus(IPv4InterfaceAddress other) {
        return Math.toIntExact(address - other.address);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IPv4InterfaceAddress && ((IPv4InterfaceAddress) obj).address == address;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(address);
    }

    @Override
    public String toString() {
        String s = ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
                + (address & 0xFF);
        return prefixLength == null ? s : s + "/" + prefixLength;
    }
}
