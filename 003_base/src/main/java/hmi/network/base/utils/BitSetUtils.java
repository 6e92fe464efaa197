package hmi.network.base.utils;

import java.util.BitSet;

/**
 * Converts between byte arrays and BitSets in the SNMP BITS order: the most significant bit
 * comes first, so bit i is octet i / 8 under the mask 0x80 >> (i % 8).
 */
public final class BitSetUtils {

    private BitSetUtils() {
    }

    public static BitSet toBitSet(byte[] bytes) {
        BitSet bits = new BitSet(bytes.length * 8);
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * Gives as many octets as the highest set bit needs, none for an empty set.
     */
    public static byte[] toByteArray(BitSet bits) {
        return toByteArray(bits, (bits.length() + 7) / 8);
    }

    /**
     * Gives exactly sizeBytes octets; set bits beyond them are left out.
     */
    public static byte[] toByteArray(BitSet bits, int sizeBytes) {
        byte[] bytes = new byte[sizeBytes];
        for (int i = bits.nextSetBit(0); i >= 0 && i < sizeBytes * 8; i = bits.nextSetBit(i + 1)) {
            bytes[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return bytes;
    }
}
