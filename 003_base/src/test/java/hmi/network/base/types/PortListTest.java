/*
 * Checks PortList adding, removing, membership and merging, and its conversions to integers, text,
 * bytes and OctetStrings.
 */
package hmi.network.base.types;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.OctetString;
import org.junit.jupiter.api.Test;

class PortListTest {

    @Test
    void addsRemovesAndConverts() {
        PortList ports = new PortList();
        ports.add(1);
        ports.add(3);
        ports.add(10);
        ports.remove(10);
        // Removing a port that is not in the list changes nothing and does not throw.
        ports.remove(11);
        assertTrue(ports.contains(3));
        assertFalse(ports.contains(2));
        assertArrayEquals(new Integer[]{1, 3}, ports.toIntegerArray());
        assertEquals("1, 3", ports.toString());
        // Port 1 is the high bit of the first byte: ports 1 and 3 give 1010 0000, which is 0xa0.
        assertArrayEquals(new byte[]{(byte) 0xa0}, ports.toByteArray());
        // toOctetString(3) pads with zero bytes up to the given length.
        assertArrayEquals(new byte[]{(byte) 0xa0, 0, 0}, ports.toOctetString(3).getBytes());

        PortList fromBytes = new PortList(new byte[]{0, 0x01});
        // Eight ports per byte: the low bit of the second byte is port 16.
        assertEquals("16", fromBytes.toString());
        fromBytes.or(ports);
        // or merges in place: ports 1, 3 and 16 give the bytes 0xa0 0x01.
        assertEquals(new PortList(new OctetString(new byte[]{(byte) 0xa0, 0x01})), fromBytes);
    }
}
