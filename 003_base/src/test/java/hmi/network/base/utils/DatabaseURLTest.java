/*
 * Checks that DatabaseURL splits a URL into a protocol chain, credentials, host, port and query
 * properties and rebuilds it unchanged, and that it edits queries and orders URLs by host.
 */
package hmi.network.base.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DatabaseURLTest {

    @Test
    void parsesAndRebuildsIpv6Url() {
        // Protocols are separated by colons before the "//", credentials come before "@", and the
        // IPv6 host is in brackets.
        DatabaseURL url = new DatabaseURL("jdbc:mops:http://user:pw@[::1]:8080?a=1&b=2");
        List<String> protocols = new ArrayList<>();
        url.getProtocolIterator().forEach(protocols::add);
        assertEquals(List.of("jdbc", "mops", "http"), protocols);
        // containsProtocol ignores case: MOPS matches mops.
        assertTrue(url.containsProtocol("MOPS"));
        assertEquals("user", url.getUsername());
        assertEquals("pw", url.getPassword());
        // The host is returned without its brackets.
        assertEquals("::1", url.getHost());
        assertEquals(8080, url.getPort());
        assertEquals("2", url.getProperties().getProperty("b"));
        // toString restores the brackets and the query parameters in their original order.
        assertEquals("jdbc:mops:http://user:pw@[::1]:8080?a=1&b=2", url.toString());
    }

    @Test
    void changesQueryAndComparesIpv4Hosts() {
        DatabaseURL url = new DatabaseURL("jdbc:snmp:udp://10.0.0.2:161?community=public");
        assertFalse(url.isUsernameSet());
        assertEquals("10.0.0.2", url.getHost());
        // addQuery returns a new DatabaseURL with the parameter appended after "&"; url keeps its
        // own query, as the later removeQuery on it shows.
        DatabaseURL added = url.addQuery("timeout", "5");
        assertEquals("jdbc:snmp:udp://10.0.0.2:161?community=public&timeout=5", added.toString());
        // removeQuery returns a String, not a DatabaseURL, and removing the only parameter drops
        // the "?" as well.
        assertEquals("jdbc:snmp:udp://10.0.0.2:161?timeout=5", added.removeQuery("community"));
        assertEquals("jdbc:snmp:udp://10.0.0.2:161", url.removeQuery("community"));

        DatabaseURL higher = new DatabaseURL("jdbc:snmp:udp://10.0.0.10");
        assertEquals(-1, url.compareToHost(higher));
        assertEquals(1, higher.compareToHost(url));
        // Different protocols with the same host still compare as 0.
        assertEquals(0, url.compareToHost(new DatabaseURL("jdbc:mops:http://10.0.0.2")));
        // compareToProtocolAndHost also weighs the protocol chain, so mops before snmp gives a
        // negative result for equal hosts.
        assertTrue(new DatabaseURL("jdbc:mops:http://10.0.0.2").compareToProtocolAndHost(url) < 0);
        // only IPv4 literals are compared: names are never looked up, IPv6 hosts compare as equal
        assertEquals(0, higher.compareToHost(new DatabaseURL("jdbc:snmp:udp://localhost")));
        assertEquals(0, higher.compareToHost(new DatabaseURL("jdbc:snmp:udp://[::1]")));
    }
}
