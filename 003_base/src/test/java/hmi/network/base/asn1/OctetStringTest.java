/*
 * Tests OctetString built from UTF-8 text, from hex and from raw bytes: its text forms, reading
 * BITS, printing unprintable bytes as colon-separated hex, and equality and ordering by value.
 */
package hmi.network.base.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import org.junit.jupiter.api.Test;

class OctetStringTest {

    @Test
    void roundTripsUtf8Text() {
        String text = "Grüße 端口 ✓";
        OctetString value = OctetString.valueOf(text);
        assertEquals(text, value.toDisplayString());
        assertEquals(text, value.toUTF8String());
        assertEquals(text, value.toString());
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), value.getBytes());
    }

    @Test
    void parsesHexAndReadsBitsMostSignificantFirst() {
        OctetString value = OctetString.create("0aFF");
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, value.getBytes());
        // Octets 0x80 and 0x01 set bits 0 and 15, since bit 0 is the most significant bit of the
        // first octet.
        BitSet bits = OctetString.create("8001").toBitSet();
        assertTrue(bits.get(0));
        assertTrue(bits.get(15));
        assertEquals(2, bits.cardinality());
        // A single hex digit gives one zero octet, while a non-hex digit or a sign is rejected.
        assertArrayEquals(new byte[]{0}, OctetString.create("0").getBytes());
        assertThrows(IllegalArgumentException.class, () -> OctetString.create("0g"));
        assertThrows(IllegalArgumentException.class, () -> OctetString.create("-1"));
    }

    @Test
    void printsNonPrintableBytesAsHexPairs() {
        assertEquals("00:1b:ff", new OctetString(new byte[]{0, 0x1b, (byte) 0xff}).toString());
        // One unprintable byte switches the whole value to hex pairs.
        assertEquals("41:07", new OctetString(new byte[]{0x41, 0x07}).toString());
        assertEquals("port 1", new OctetString("port 1".getBytes(StandardCharsets.US_ASCII)).toString());
    }

    @Test
    void comparesAndEqualsByValue() {
        assertEquals(OctetString.EMPTY, new OctetString(new byte[0]));
        // Octets compare unsigned, so 7f sorts before 80, and a prefix sorts before its extension.
        assertTrue(OctetString.create("7f").compareTo(OctetString.create("80")) < 0);
        assertTrue(OctetString.create("01").compareTo(OctetString.create("0100")) < 0);
        assertNotEquals(OctetString.create("01"), OctetString.create("0100"));
    }
}
