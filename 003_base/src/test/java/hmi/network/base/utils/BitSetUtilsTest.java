/*
 * Checks that BitSetUtils maps bytes to bits most significant bit first, in both directions, with
 * and without a fixed output length.
 */
package hmi.network.base.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import org.junit.jupiter.api.Test;

class BitSetUtilsTest {

    @Test
    void mostSignificantBitComesFirst() {
        BitSet bits = BitSetUtils.toBitSet(new byte[]{(byte) 0x80, 0x01});
        // 0x80 sets bit 0, and 0x01 in the second byte sets bit 15.
        assertEquals("{0, 15}", bits.toString());
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01}, BitSetUtils.toByteArray(bits));
        // A length cuts the output, so 1 keeps only the first byte, or pads it with zeros, as 3
        // does; an empty set gives no bytes.
        assertArrayEquals(new byte[]{(byte) 0x80}, BitSetUtils.toByteArray(bits, 1));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01, 0}, BitSetUtils.toByteArray(bits, 3));
        assertArrayEquals(new byte[0], BitSetUtils.toByteArray(new BitSet()));
    }
}
