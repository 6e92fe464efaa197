package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mops.MopsDevice;

/**
 * SQL over MOPS against the MOPS device stand-in (the sample switch plus the routing tables of
 * the test module HM2-PLATFORM-ROUTING-MIB): login, /mibs.xml, get-config, edit-config, logout.
 */
class MopsJobsTest {

    private static MopsDevice device;

    /** The sample switch of the stubs module with the routing tables added. */
    static MopsDevice startDevice() throws Exception {
        return MopsDevice.start("--port", "0", "--mib", "SNMPv2-MIB", "--mib", "IF-MIB", "--mib", "MAU-MIB", "--mib", "LLDP-MIB",
                "--mib", "/stubs/mops/STUB-DEVICE-MGMT-MIB.mib", "--mib", "/sql_lite/HM2-PLATFORM-ROUTING-MIB.mib",
                "--rows", "/stubs/mops/device.rows", "--rows", "/sql_lite/routing.rows");
    }

    @BeforeAll
    static void start() throws Exception {
        device = startDevice();
    }

    @AfterAll
    static void stop() {
        device.stop();
    }

    private static MibConnection connect() throws Exception {
        return Peers.connect("jdbc:mops:http://127.0.0.1:" + device.getPort(), null);
    }

    @Test
    void joins() throws Exception {
        MibConnection c = connect();
        assertEquals(List.of("1/1\t1\t1", "1/2\t2\t1"),
                Peers.rows(c, "select ifName, ifEntry.ifIndex, ifAdminStatus from ifEntry natural join ifXEntry order by ifName"));
        assertEquals(List.of("1", "1", "2", "3"), Peers.rows(c, "select coalesce(hm2AgentSwitchIpInterfaceEntry.hm2AgentSwitchIpInterfaceIfIndex,"
                + " hm2AgentSwitchSecondaryAddressEntry.hm2AgentSwitchIpInterfaceIfIndex) as index from HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchIpInterfaceEntry"
                + " full outer join HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchSecondaryAddressEntry order by index"));
        c.close();
    }

    @Test
    void updateInsertDelete() throws Exception {
        MibConnection c = connect();
        c.createStatement().execute("update system set sysLocation = \"lab rack 2\"");
        assertEquals(List.of("lab rack 2"), Peers.rows(c, "select sysLocation from system"));
        String select = "select hm2AgentSwitchSecondaryNetMask from hm2AgentSwitchSecondaryAddressEntry where hm2AgentSwitchIpInterfaceIfIndex = 3";
        c.createStatement().execute("insert into hm2AgentSwitchSecondaryAddressEntry (hm2AgentSwitchIpInterfaceIfIndex,"
                + " hm2AgentSwitchSecondaryIpAddress, hm2AgentSwitchSecondaryNetMask) values (3, \"10.1.3.1\", \"255.255.255.0\")");
        assertEquals(List.of("255.255.255.0"), Peers.rows(c, select));
        assertEquals(List.of(1), c.createStatement().execute("update hm2AgentSwitchSecondaryAddressEntry set hm2AgentSwitchSecondaryNetMask = \"255.255.0.0\""
                + " where hm2AgentSwitchIpInterfaceIfIndex = 3"));
        assertEquals(List.of("255.255.0.0"), Peers.rows(c, select));
        c.createStatement().execute("delete from hm2AgentSwitchSecondaryAddressEntry where hm2AgentSwitchIpInterfaceIfIndex = 3");
        assertEquals(List.of(), Peers.rows(c, select));
        c.close();
    }

    @Test
    void whereOnACopyOfAnUpdate() throws Exception {
        MibConnection c = connect();
        UpdateStmt update = (UpdateStmt) c.getSQLProcessor().compute3("update ifEntry set ifAdminStatus = 2 where ifIndex = 1").get(0);
        SQLsearch_condition where = update.getWhere();
        UpdateStmt copy = new UpdateStmt(update);
        copy.where(c, "ifIndex = 2");
        assertSame(where, update.getWhere());
        assertNotSame(where, copy.getWhere());
        c.close();
    }

    @Test
    void wrongPassword() {
        assertThrows(SQLInvalidAuthorizationSpecException.class,
                () -> Peers.connect("jdbc:mops:http://admin:wrong@127.0.0.1:" + device.getPort(), null));
    }

    @Test
    void expiredSessionLogsInAgain() throws Exception {
        MibConnection c = connect();
        String key = c.getSessionKey();
        assertNotNull(key);
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:" + device.getPort() + "/mops_logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("authorization", "Mops " + key);
        assertEquals(200, logout.getResponseCode());
        assertEquals(List.of("stub-switch-1"), Peers.rows(c, "select sysName from system"));
        c.close();
    }
}
