/*
 * Checks that MacAddress parses text in several layouts, bytes and an OctetString to the same
 * value, formats it, tests for all zeros and rejects malformed text.
 */
package hmi.network.base.types;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.OctetString;
import org.junit.jupiter.api.Test;

class MacAddressTest {

    @Test
    void parsesEverySeparatorFormatsUpperCaseAndRejectsMalformedText() {
        MacAddress mac = new MacAddress(new byte[]{0, (byte) 0x80, 0x63, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc});
        // Colon, dash, space or no separator, and either case of hex digit, all give the same six
        // bytes.
        for (String text : new String[]{"00:80:63:aa:bb:cc", "00-80-63-AA-BB-CC", "00 80 63 aa bb cc", "008063aabbcc"}) {
            assertEquals(mac, new MacAddress(text), text);
        }
        // The formatted form uses colons and uppercase hex.
        assertEquals("00:80:63:AA:BB:CC", mac.toFormattedString());
        // create accepts the lowercased toString output, so the text form can be read back.
        assertEquals(mac, MacAddress.create(mac.toString().toLowerCase()));
        assertEquals(mac, new MacAddress(new OctetString(new byte[]{0, (byte) 0x80, 0x63, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc})));
        assertTrue(new MacAddress("00:00:00:00:00:00").isNullAddress());
        assertFalse(mac.isNullAddress());
        // Five octets, seven octets, a four-digit group and non-hex digits each throw
        // IllegalArgumentException.
        for (String text : new String[]{"00:80:63:aa:bb", "00:80:63:aa:bb:cc:dd", "0080:63:aa:bb:cc", "zz:80:63:aa:bb:cc"}) {
            assertThrows(IllegalArgumentException.class, () -> new MacAddress(text), text);
        }
    }
}
