/*
 * Checks the XML round trip of ConnectionInfo: builds an allowed or a denied login answer, parses
 * it back from HTTP content, compares the access part and rejects a malformed document.
 */
package hmi.network.http.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB.SnmpSecurityLevel;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectionInfoTest {

    private final XmlDocHelper xml = new XmlJavaDocHelper();

    @Test
    void buildsAndParsesAllowedAndDeniedAccess() throws Exception {
        // Arguments: device type, version, username, numeric access level 15, security level and
        // the password-change flag.
        String allowed = ConnectionInfo.createAccessAllowed(xml, "switch", "1.0", "admin", 15, SnmpSecurityLevel.authPriv, true).build();
        // Parsing finds the answer inside an HTML page around it.
        ConnectionInfo parsed = ConnectionInfo.parseHttpContent(xml, "<HTML><BODY>" + allowed + "</BODY></HTML>");
        assertTrue(parsed.isAccessAllowed());
        assertTrue(parsed.passwordChangeNeeded());
        assertEquals("switch", parsed.getDeviceType());
        assertEquals("1.0", parsed.getDeviceVersion());
        // A different device type, version and password-change flag still count as equal access.
        assertTrue(parsed.accessEquals(ConnectionInfo.createAccessAllowed(xml, "x", "y", "admin", 15, SnmpSecurityLevel.authPriv, false)));

        // This overload takes role names in place of a numeric level.
        ConnectionInfo named = ConnectionInfo.parseHttpContent(xml, ConnectionInfo.createAccessAllowed(xml, "switch", "1.0", "admin", SnmpSecurityLevel.authPriv, false, "admin", "audit").build());
        assertEquals(List.of("admin", "audit"), named.getRoles());
        assertTrue(named.accessEquals(ConnectionInfo.createAccessAllowed(xml, "x", "y", "admin", SnmpSecurityLevel.authPriv, false, "admin", "audit")));
        // A different role list makes the access unequal.
        assertFalse(named.accessEquals(ConnectionInfo.createAccessAllowed(xml, "x", "y", "admin", SnmpSecurityLevel.authPriv, false, "guest")));

        ConnectionInfo denied = ConnectionInfo.parseHttpContent(xml, ConnectionInfo.createAccessNotAllowed(xml, "switch", "2.0").build());
        assertFalse(denied.isAccessAllowed());
        assertEquals("2.0", denied.getDeviceVersion());
        // A denied answer carries the device version but no username.
        assertNull(denied.getUsername());

        // A login element with an empty access element fails validation with ValidateException.
        assertThrows(hmi.dom.base.ValidateException.class, () -> ConnectionInfo.parseHttpContent(xml, "<login><access/></login>"));
    }
}
