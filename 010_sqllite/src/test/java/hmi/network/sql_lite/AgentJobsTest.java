package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.ocf.OcfParser;
import hmi.network.snmp.Snmpd;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.gateway.SqlGateway;
import stubs.snmphttp.SnmpWebDevice;

/**
 * The jobs that reach a private snmpd another way than SNMP over UDP: through the SQL gateway
 * stand-in (which runs the statements with its own MibConnection), through the SNMP-over-HTTP
 * device stand-in (web login, then SNMPv3 through its tunnel), and offline through the OCF file
 * that a commit with writeDataOnCommit writes.
 */
class AgentJobsTest {

    private static final String TARGETS = "select snmpTargetAddrName, snmpTargetAddrParams from snmpTargetAddrEntry order by snmpTargetAddrName";

    private static Snmpd snmpd;

    private static SqlGateway gateway;

    private static SnmpWebDevice web;

    private static String agent;

    @BeforeAll
    static void start() throws Exception {
        snmpd = Snmpd.start();
        agent = "jdbc:snmp:udp://127.0.0.1:" + snmpd.address().getPort() + "?snmpVersion=2c&snmpCommunity=private";
        gateway = SqlGateway.start("--port", "0");
        web = SnmpWebDevice.start("--port", "0", "--agent", "127.0.0.1:" + snmpd.address().getPort(), "--user", "md5only:" + Snmpd.AUTH_PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
        gateway.stop();
        snmpd.close();
    }

    @Test
    void gatewaySelectAndUpdateReachTheAgent(@TempDir Path mibs) throws Exception {
        for (String module : new String[] {"SNMPv2-MIB", "IF-MIB"}) {
            try (InputStream in = getClass().getResourceAsStream("/mibs/" + module + ".mib")) {
                Files.write(mibs.resolve(module + ".mib"), in.readAllBytes());
            }
        }
        MibConnection c = Peers.connect(agent + "&gatewayHost=127.0.0.1:" + gateway.getPort() + "&MIB_DIR=" + mibs + "/*.mib", null);
        assertEquals(List.of(1), c.createStatement().execute("update system set sysContact = \"behind the gateway\""));
        assertEquals(List.of("behind the gateway\t72"), Peers.rows(c, "select sysContact, sysServices from system"));
        // A ';' inside a string literal does not end the statement.
        assertEquals(List.of(1, 1), c.createStatement().execute("update system set sysLocation = 'a;b'; update system set sysName = 'gw'"));
        assertEquals(List.of("a;b\tgw"), Peers.rows(c, "select sysLocation, sysName from system"));
        assertTrue(Peers.rows(c, "select ifIndex, ifDescr from ifEntry").contains("1\tlo"));
        c.close();
        MibConnection direct = Peers.connect(agent, Peers.mib());
        assertEquals(List.of("behind the gateway"), Peers.rows(direct, "select sysContact from system"));
        direct.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void systemThroughTheSnmpOverHttpTunnel(boolean async) throws Exception {
        String url = "jdbc:snmp:http://md5only:" + Snmpd.AUTH_PASSWORD + "@127.0.0.1:" + web.getPort();
        MibConnection c = async ? Peers.connectAsync(url, Peers.mib()) : Peers.connect(url, Peers.mib());
        List<String> rows = Peers.rows(c, "select sysDescr, sysServices from system");
        assertTrue(rows.size() == 1 && rows.get(0).startsWith("Linux") && rows.get(0).endsWith("\t72"), rows::toString);
        // md5only's view of the agent has no spin lock: the write goes without it
        assertEquals(List.of(1), c.createStatement().execute("update system set sysLocation = \"tunnel " + async + "\""));
        assertEquals(List.of("tunnel " + async), Peers.rows(c, "select sysLocation from system"));
        c.close();
    }

    @Test
    void snmpOverHttpWithAWrongPasswordIsRefused() {
        String url = "jdbc:snmp:http://md5only:wrong@127.0.0.1:" + web.getPort();
        assertThrows(SQLInvalidAuthorizationSpecException.class, () -> Peers.connectAsync(url, Peers.mib()));
    }

    @Test
    void commitWritesTheOcfFileThatJdbcOcfReads(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("agent.cfg");
        MibConnection device = Peers.connect(agent, Peers.mib());
        device.createStatement().execute("insert into snmpTargetAddrEntry (snmpTargetAddrName, snmpTargetAddrTDomain,"
                + " snmpTargetAddrTAddress, snmpTargetAddrParams) values (\"nms1\", \"1.3.6.1.6.1.1\", E\\x7f0000010fa2, \"p1\")");
        MibConnection c = Peers.connect(agent + "&writeDataOnCommit=true&dataOnCommitFilename=" + file, Peers.mib());
        List<String> system = Peers.rows(c, "select sysName, sysLocation, sysServices from system");
        assertEquals(List.of("nms1\tp1"), Peers.rows(c, TARGETS));
        c.commit();
        c.close();
        device.createStatement().execute("delete from snmpTargetAddrEntry where snmpTargetAddrName = \"nms1\"");
        device.close();
        String ocf = Files.readString(file);
        assertTrue(ocf.contains("<MIB name=\"SNMP-TARGET-MIB\">") && ocf.contains("<Scalar name=\"system\">"), ocf);

        // as DefaultConnection (009) reads OCF_FILE
        Mib mib = Peers.mib();
        OcfParser parser = new OcfParser(mib, null, new XmlJavaDocHelper());
        parser.setMode(OcfParser.Mode.LEAVE_EMPTY);
        Map<String, Object> info = Peers.info(mib);
        try (InputStream in = Files.newInputStream(file)) {
            info.put(MibConnection.PROP_TABLES, parser.parse(in).getTables());
        }
        MibConnection offline = MibConnection.getConnection("jdbc:ocf?OCF_FILE=" + file, new AuthenticationScheme(), info);
        assertEquals(system, Peers.rows(offline, "select sysName, sysLocation, sysServices from system"));
        assertEquals(List.of(1), offline.createStatement().execute("update system set sysLocation = \"offline\""));
        assertEquals(List.of("offline"), Peers.rows(offline, "select sysLocation from system"));
        offline.createStatement().execute("insert into snmpTargetAddrEntry (snmpTargetAddrName, snmpTargetAddrTDomain,"
                + " snmpTargetAddrTAddress, snmpTargetAddrParams) values (\"nms2\", \"1.3.6.1.6.1.1\", E\\x7f0000020fa2, \"p2\")");
        assertEquals(List.of("nms1\tp1", "nms2\tp2"), Peers.rows(offline, TARGETS));
        assertEquals(List.of(1), offline.createStatement().execute("delete from snmpTargetAddrEntry where snmpTargetAddrName = \"nms1\""));
        assertEquals(List.of("nms2\tp2"), Peers.rows(offline, TARGETS));
    }
}
