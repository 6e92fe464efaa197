/*
 * Reads the system scalar group and ifTable from the test agent with SnmpDataProvider, over v1,
 * v2c and two v3 users with different authentication and privacy. It also reads the system group
 * through SnmpOverHttpChannel, whose ClientChannelAdapter here sends each message body to the
 * agent over UDP and passes the datagram that comes back to the callback.
 */
package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.snmp.Snmpd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 1: scalar group and table reads with SnmpDataProvider, also through SnmpOverHttpChannel. */
class SnmpReadTest extends SnmpdTestBase {

    @Test
    void systemAndIfTableWithV1V2cAndV3() throws Exception {
        // Each version's interface list is added as a single string, so a set of size one at the
        // end proves that all four property sets saw the same rows, names and MTUs.
        Set<String> interfaces = new HashSet<>();
        for (Map<String, Object> props : List.of(community("1", "public"), community("2c", "public"),
                user("shaaes", "SHA", "AES128", Snmpd.AUTH_PASSWORD), user("md5des", "MD5", "DES", Snmpd.AUTH_PASSWORD))) {
            // props::toString supplies the failure message, naming which version or user failed.
            assertTrue(text(refresh(channel, props, "system"), "sysDescr").startsWith("Linux"), props::toString);
            List<MibTableEntry> ifTable = refresh(channel, props, "ifEntry").getEntryList();
            // v1 walks with GETNEXT, v2c and v3 with GETBULK: the same rows, with all 22 columns
            interfaces.add(ifTable.stream().map(e -> e.getIndex() + "=" + e.getValue("ifDescr") + "/" + e.getValue("ifMtu")).toList().toString());
            // A value in ifSpecific in every row shows that the walk reached the table's last
            // column as well.
            assertTrue(ifTable.stream().allMatch(e -> e.getValue("ifSpecific") != null), props::toString);
        }
        assertEquals(1, interfaces.size(), interfaces::toString);
        // The walked rows must include an interface whose ifDescr is lo.
        assertTrue(interfaces.iterator().next().contains("=lo/"), interfaces::toString);
    }

    /** As MibConnection sets it up for jdbc:snmp:http, with a stand-in web server relaying the body to snmpd. */
    @Test
    void systemThroughSnmpOverHttpChannel() throws Exception {
        SnmpOverHttpChannel tunnel = new SnmpOverHttpChannel(new ClientChannelAdapter() {
            @Override
            protected void send(MibMessage message, RequestCallback callback) {
                // A fresh socket per message with a 2-second timeout; a lost reply throws
                // SocketTimeoutException, an IOException, and so ends in onError.
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] body = message.getData();
                    socket.setSoTimeout(2000);
                    socket.send(new DatagramPacket(body, body.length, snmpd.address()));
                    DatagramPacket answer = new DatagramPacket(new byte[65535], 65535);
                    socket.receive(answer);
                    // Only the received length is copied, not the whole 65535-byte buffer.
                    callback.onResponseReceived(null, new Response(() -> Arrays.copyOf(answer.getData(), answer.getLength())));
                } catch (IOException e) {
                    callback.onError(null, e);
                }
            }
        });
        // The tunnel gets the credentials as well as the properties. The next two puts replace
        // what user() stored: the version "3" becomes the Integer 3, and the null authentication
        // password becomes the password's bytes.
        tunnel.setUsername("md5only");
        tunnel.setAuthenticationPassword(Snmpd.AUTH_PASSWORD.getBytes());
        Map<String, Object> props = user("md5only", "MD5", "", null);
        props.put(SnmpDataProvider.PROP_SNMP_VERSION, 3);
        props.put(SnmpDataProvider.PROP_AUTHENTICATION_PASSWORD, Snmpd.AUTH_PASSWORD.getBytes());
        assertTrue(text(refresh(tunnel, props, "system"), "sysDescr").startsWith("Linux"));
    }
}
