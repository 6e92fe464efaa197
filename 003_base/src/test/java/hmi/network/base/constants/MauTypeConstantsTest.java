/*
 * Checks the MAU type table, looked up by position and by OID, and the alias lookups of the port
 * and protocol constants, all through their static lookup methods.
 */
package hmi.network.base.constants;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.Oid;
import hmi.network.base.constants.MauTypeConstants.MauType;
import java.util.List;
import org.junit.jupiter.api.Test;

class MauTypeConstantsTest {

    @Test
    void findsMauTypesByOidAndPosition() {
        MauType gigabit = MauTypeConstants.getMauType(30);
        assertEquals("1G FDX", gigabit.toString());
        assertEquals(1000, gigabit.getSpeed());
        assertEquals(MauType.FULL_DUPLEX, gigabit.getDuplexMode());
        // Position 30 and the OID whose last arc is 30 give back the same instance, and
        // getPosition maps that instance back to 30.
        assertSame(gigabit, MauTypeConstants.getMauType(new Oid("1.3.6.1.2.1.26.4.30")));
        assertEquals(30, MauTypeConstants.getPosition(gigabit));
        // getPortType takes the OID directly, without fetching a MauType first.
        assertEquals(MauType.PortType.FX, MauTypeConstants.getPortType(new Oid("1.3.6.1.2.1.26.4.31")));
        // An arc with no table entry gives null, not an exception.
        assertNull(MauTypeConstants.getMauType(new Oid("1.3.6.1.2.1.26.4.999")));
    }

    @Test
    void resolvesPortAndProtocolAliases() {
        assertEquals(List.of("http", "www"), PortConstants.getAliasList(PortConstants.HTTP_PORT));
        // The name lookup accepts the mixed-case alias; an unknown name gives null.
        assertEquals(PortConstants.SNMP_TRAP_PORT, PortConstants.getPort("SNMP-Trap"));
        assertNull(PortConstants.getPort("nothing"));
        assertEquals(List.of("ipv6-icmp"), ProtocolConstants.getAliasList(ProtocolConstants.ICMPV6_PROTOCOL));
        assertEquals(ProtocolConstants.UDP_PROTOCOL, ProtocolConstants.getProtocol("udp"));
    }
}
