/*
 * Tests Oid parsing and printing, unsigned 32-bit arcs, ordering, slicing and searching, and an
 * INDEX built with OidBuffer and then cut apart value by value.
 */
package hmi.network.base.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.net.UnknownHostException;
import org.junit.jupiter.api.Test;

class OidTest {

    @Test
    void parsesOptionalLeadingAndTrailingDotsAndPrintsWithoutThem() {
        Oid oid = new Oid("1.3.6.1");
        assertEquals(oid, new Oid(".1.3.6.1"));
        assertEquals(oid, new Oid("1.3.6.1."));
        assertEquals("1.3.6.1", new Oid(".1.3.6.1.").toString());
        assertEquals(oid.hashCode(), new Oid(".1.3.6.1").hashCode());
        assertEquals("", new Oid("").toString());
        // Each text breaks a different rule: an empty arc, a non-digit, a sign, a space, a body
        // left empty once the dots are stripped, and one past the largest arc.
        for (String text : new String[]{"1..3", "1.a", "1.-3", "1. 3", ".", "..", "4294967296"}) {
            assertThrows(OidException.class, () -> new Oid(text), text);
        }
    }

    @Test
    void treatsArcsAsUnsigned32Bit() {
        Oid big = new Oid("1.4294967295.2147483648");
        assertEquals("1.4294967295.2147483648", big.toString());
        assertEquals(4294967295L, big.getNodeAt(1));
        // As a Java int, 2147483648 is negative, so this holds only because compareTo compares the
        // arcs as unsigned values.
        assertTrue(new Oid("1.2147483647").compareTo(new Oid("1.2147483648")) < 0);
        assertThrows(OidException.class, () -> new Oid(-1));
    }

    @Test
    void ordersByArcWithPrefixFirst() {
        assertTrue(new Oid("1.3").compareTo(new Oid("1.3.0")) < 0);
        // Arcs compare as numbers, so 3 < 10 decides the order before the lengths matter.
        assertTrue(new Oid("1.3.6").compareTo(new Oid("1.10")) < 0);
        assertEquals(0, new Oid("1.3").compareTo(new Oid("1.3.")));
        assertTrue(new Oid("1.3.5").isBetween(new Oid("1.3"), new Oid("1.3.5")));
        assertFalse(new Oid("1.3.5.1").isBetween(new Oid("1.3"), new Oid("1.3.5")));
    }

    @Test
    void slicesAndSearchesByArcs() {
        Oid cfg = new Oid("1.3.6.1.4.1.123.16.100.2.1.0");
        // indexOf finds 16.100 at index 7 (the trailing dot is dropped when parsing), so subOid(6,
        // 7) gives the single arc 123.
        assertEquals(new Oid("123"), cfg.subOid(6, cfg.indexOf(new Oid("16.100."))));
        assertEquals(-1, cfg.indexOf(new Oid("6.100")));
        assertEquals(new Oid("2.1.0"), cfg.subOid(9));
        assertEquals(new Oid("1.3.6"), cfg.getOidFromStart(3));
        assertTrue(cfg.beginsWith(new Oid("1.3.6.1.4.1")));
        assertTrue(cfg.endsWith(new Oid("2.1.0")));
        assertFalse(cfg.endsWith(new Oid("12.1.0")));
        assertEquals(new Oid("1.3.6.0"), Oid.createScalarInstance(new Oid("1.3.6")));
        assertEquals(cfg, new Oid(new Oid[]{new Oid("1.3.6.1.4.1"), new Oid(new Oid("123"), 16), new Oid("100.2.1.0")}));
    }

    @Test
    void oidBufferRoundTripsAnIndex() throws UnknownHostException {
        IpAddress ip = IpAddress.parse("10.0.0.255");
        Oid index = new OidBuffer()
                .add(Integer32.valueOf(7).toOid(true))
                .add(OctetString.valueOf("ab").toOid(true))
                .add(ip.toOid(true))
                .add(new Oid("1.3").toOid(false))
                .getOid();
        // The expected value reads 7 | 2 and one arc per octet | four address octets with no
        // length | 1.3 with no length.
        assertEquals(new Oid("7.2.97.98.10.0.0.255.1.3"), index);

        OidBuffer buffer = new OidBuffer(index);
        assertEquals(Integer32.valueOf(7), buffer.cutInteger());
        assertEquals(OctetString.valueOf("ab"), buffer.cutOctetString(false));
        assertEquals(ip, buffer.cutIpAddress());
        // Only 1.3 remains, fewer than 3 arcs, so the cut fails; because octets checks before
        // take, the buffer still holds 1.3 for the next cut.
        assertThrows(OidException.class, () -> buffer.cutOctetString(3));
        assertEquals(new Oid("1.3"), buffer.cutObjectIdentifier(true));
        assertEquals(0, buffer.getOid().getSize());
        // An empty buffer has no arc to give the Gauge, so require(1) throws.
        assertThrows(OidException.class, buffer::cutGauge);
    }
}
