/*
 * Runs SQL over SNMP against one local snmpd that is started once for the class and closed after
 * all tests. The connect helper builds a jdbc:snmp URL from the agent's bound port and a query
 * string carrying the version and credentials, and hands it to Peers with the shared mib. Each
 * parameterized test runs once through the blocking connection (false) and once through the
 * callback one (true). The tests cover a select and a join, a commit that writes an agent-named
 * .cfg file to the temp folder, an update with a bound parameter, an insert and delete, and a v3
 * user with authentication and privacy.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.mib.Mib;
import hmi.network.snmp.Snmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * SQL over SNMP against a private snmpd, through the blocking connect (snmp4j, the default
 * snmpFactory) and the callback connect (the project's own SNMP stack).
 */
class SnmpJobsTest {

    /**
     * Shared by every test: start creates it before any test runs and stop closes it after the
     * last one.
     */
    private static Snmpd snmpd;
    private static Mib mib;

    @BeforeAll
    static void start() throws Exception {
        snmpd = Snmpd.start();
        mib = Peers.mib();
    }

    @AfterAll
    static void stop() throws Exception {
        snmpd.close();
    }

    private static MibConnection connect(boolean async, String query) throws Exception {
        // The port is read from the running agent, so the URL follows whatever port it bound.
        String url = "jdbc:snmp:udp://127.0.0.1:" + snmpd.address().getPort() + "?" + query;
        return async ? Peers.connectAsync(url, mib) : Peers.connect(url, mib);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void selectAndJoin(boolean async) throws Exception {
        MibConnection c = connect(async, "snmpVersion=2c&snmpCommunity=public");
        assertEquals(1, Peers.rows(c, "select sysName from SNMPv2_MIB.system").size());
        // The join has ifIndex in both tables, so the select names it as ifEntry.ifIndex; the
        // unqualified form is rejected as ambiguous in ViewAndMetaDataTest.
        List<String> rows = Peers.rows(c, "select ifName, ifEntry.ifIndex, ifAdminStatus from ifEntry natural join ifXEntry"
                + " where ifAdminStatus = 1 order by ifName desc");
        // Each row holds its columns joined by tabs, so this expects ifName lo, ifIndex 1 and
        // ifAdminStatus 1.
        assertTrue(rows.contains("lo\t1\t1"), rows.toString());
        // Checks the descending order by comparing the rows with a copy sorted in reverse string
        // order.
        assertEquals(rows.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()), rows);
        c.close();
    }

    /** The agent-named files that a commit without dataOnCommitFilename writes to the temp folder. */
    private static Set<Path> committedFiles() throws IOException {
        String prefix = InetAddress.getByName("127.0.0.1").getHostName() + "-";
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix) && f.toString().endsWith(".cfg")).collect(Collectors.toSet());
        }
    }

    @Test
    void commitOnV2cWritesTheTablesRead() throws Exception {
        MibConnection c = connect(false, "snmpVersion=2c&snmpCommunity=public&writeDataOnCommit=true");
        assertEquals(1, Peers.rows(c, "select sysName from SNMPv2_MIB.system").size());
        // Takes a snapshot before the commit, so only files created by this commit are counted and
        // older ones in the temp folder are ignored.
        Set<Path> before = committedFiles();
        c.commit();
        c.close();
        List<Path> written = committedFiles().stream().filter(f -> !before.contains(f)).collect(Collectors.toList());
        for (Path f : written) {
            String ocf = Files.readString(f);
            // Each file is deleted before its assertion, so a failing check does not leave it in
            // the temp folder.
            Files.delete(f);
            assertTrue(ocf.contains("<Scalar name=\"system\">"), ocf);
        }
        // The count is checked after the loop, so every new file has already been deleted even
        // when more than one was written.
        assertEquals(1, written.size());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void updateWithParameter(boolean async) throws Exception {
        MibConnection c = connect(async, "snmpVersion=2c&snmpCommunity=private");
        PreparedMibStatement stmt = c.prepareStatement("update system set sysLocation = ?");
        // The value includes the mode, so the second run cannot pass by reading what the first run
        // wrote.
        stmt.setString(1, "rack " + async);
        Peers.update(stmt);
        assertEquals(List.of("rack " + async), Peers.rows(c, "select sysLocation from system"));
        c.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void insertAndDeleteThroughRowStatus(boolean async) throws Exception {
        MibConnection c = connect(async, "snmpVersion=2c&snmpCommunity=private");
        // Each mode uses its own row name, so the two runs never insert or delete the same row.
        String name = async ? "async1" : "sync1";
        c.createStatement().execute("insert into snmpTargetAddrEntry (snmpTargetAddrName, snmpTargetAddrTDomain,"
                + " snmpTargetAddrTAddress, snmpTargetAddrParams) values (\"" + name + "\", \"1.3.6.1.6.1.1\", E\\x7f0000010fa2, \"p1\")");
        String select = "select snmpTargetAddrParams from snmpTargetAddrEntry where snmpTargetAddrName = \"" + name + "\"";
        assertEquals(List.of("p1"), Peers.rows(c, select));
        c.createStatement().execute("delete from snmpTargetAddrEntry where snmpTargetAddrName = \"" + name + "\"");
        // After the delete, the same select must return no rows.
        assertTrue(Peers.rows(c, select).isEmpty());
        c.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void v3WithAuthenticationAndPrivacy(boolean async) throws Exception {
        // The passwords come from Snmpd's constants, so they match the user that the agent is
        // started with.
        MibConnection c = connect(async, "snmpVersion=3&snmpUserName=shaaes&authentication=SHA&authenticationPassword="
                + Snmpd.AUTH_PASSWORD + "&privacy=AES128&privacyPassword=" + Snmpd.PRIV_PASSWORD);
        assertEquals(1, Peers.rows(c, "select sysName from SNMPv2_MIB.system").size());
        c.close();
    }
}
