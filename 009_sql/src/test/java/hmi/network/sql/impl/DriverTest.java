package hmi.network.sql.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.snmp.Snmpd;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mops.MopsDevice;

/**
 * The JDBC driver as its callers use it (DriverManager after Class.forName, or
 * MIBHTTPDriver.connect with a map), against a private snmpd and the MOPS device stand-in.
 */
class DriverTest {

    private static Snmpd snmpd;
    private static MopsDevice mops;

    @BeforeAll
    static void start() throws Exception {
        Class.forName("hmi.network.sql.impl.MIBHTTPDriver");
        snmpd = Snmpd.start();
        mops = MopsDevice.start("--port", "0");
    }

    @AfterAll
    static void stop() throws Exception {
        snmpd.close();
        mops.stop();
    }

    private static Connection snmp(String community) throws Exception {
        return DriverManager.getConnection("jdbc:snmp:udp://127.0.0.1:" + snmpd.address().getPort()
                + "?snmpVersion=2c&snmpCommunity=" + community + "&INTERNAL_MIBS=mibs/.*mib");
    }

    /** Values of one column over all rows, read with getObject(label). */
    private static List<Object> column(ResultSet rs, String label) throws Exception {
        List<Object> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getObject(label));
        }
        return values;
    }

    @Test
    void queryAndUpdateOverSnmp() throws Exception {
        try (Connection c = snmp("private"); Statement st = c.createStatement(); Connection ro = snmp("public")) {
            assertEquals(1, st.executeUpdate("update system set sysLocation = \"lab 9\""));
            // the agent refuses a write with the read-only community
            assertEquals("No access", assertThrows(SQLException.class,
                    () -> ro.createStatement().executeUpdate("update system set sysLocation = \"lab 0\"")).getMessage());
            ResultSet rs = st.executeQuery("select sysLocation, sysServices, sysUpTime from system");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("sysServices", md.getColumnLabel(2));
            assertEquals(List.of(Types.VARCHAR, Types.INTEGER, Types.BIGINT),
                    List.of(md.getColumnType(1), md.getColumnType(2), md.getColumnType(3)));
            assertTrue(rs.next());
            assertEquals("lab 9", rs.getString(1));
            assertEquals(72, rs.getInt("sysServices"));
            assertFalse(rs.wasNull());
            assertTrue(rs.getLong(3) > 0);
            assertFalse(rs.next());

            PreparedStatement ps = c.prepareStatement(
                    "select ifDescr, ifLinkUpDownTrapEnable from ifEntry natural join ifXEntry where ifEntry.ifIndex = ?");
            ps.setInt(1, 1);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("lo", rs.getObject("ifDescr"));
            assertEquals(0, rs.getInt(2));
            assertTrue(rs.wasNull());

            PreparedStatement update = c.prepareStatement("update system set sysContact = ?");
            update.setString(1, "ops");
            assertFalse(update.execute());
            assertEquals(1, update.getUpdateCount());
            assertEquals(List.of("ops"), column(st.executeQuery("select sysContact from system"), "sysContact"));
        }
    }

    @Test
    void queryAndUpdateOverMops() throws Exception {
        try (Connection c = MIBHTTPDriver.connect("jdbc:mops:http://admin:private@127.0.0.1:" + mops.getPort(), new HashMap<>());
                Statement st = c.createStatement()) {
            assertTrue(st.execute("select sysName from system"));
            assertEquals(-1, st.getUpdateCount());
            assertEquals(List.of("stub-switch-1"), column(st.getResultSet(), "sysName"));

            assertEquals(1, st.executeUpdate("update ifEntry set ifAdminStatus = 2 where ifIndex = 2"));
            PreparedStatement ps = c.prepareStatement("select ifDescr, ifAdminStatus, ifInOctets from ifEntry where ifIndex = ?");
            ps.setInt(1, 2);
            ResultSet rs = ps.executeQuery();
            assertEquals(List.of("ifDescr", "ifAdminStatus", "ifInOctets"), List.of(rs.getMetaData().getColumnLabel(1),
                    rs.getMetaData().getColumnLabel(2), rs.getMetaData().getColumnLabel(3)));
            assertTrue(rs.next());
            assertEquals("Port 1/2", rs.getString("ifDescr"));
            assertEquals(2, rs.getInt(2));
            assertFalse(rs.wasNull());
            assertEquals("", rs.getString(3));
            assertTrue(rs.wasNull());
            assertEquals(null, rs.getObject(3));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());

            PreparedStatement update = c.prepareStatement("update system set sysLocation = ?");
            update.setString(1, "rack 2");
            assertEquals(1, update.executeUpdate());
            assertEquals(List.of("rack 2"), column(st.executeQuery("select sysLocation from system"), "sysLocation"));
        }
    }

    @Test
    void anotherDatabasesUrlIsLeftToItsDriver() {
        assertEquals("08001", assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:otherdb://127.0.0.1/db")).getSQLState());
    }

    @Test
    void metaData() throws Exception {
        try (Connection c = snmp("private")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("MIBs"), column(md.getCatalogs(), "TABLE_SCHEM"));
            assertEquals(Set.of("SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-MIB", "IF-MIB", "IANAifType-MIB", "IANA-ADDRESS-FAMILY-NUMBERS-MIB",
                    "SNMP-FRAMEWORK-MIB", "SNMP-VIEW-BASED-ACM-MIB", "MAU-MIB", "LLDP-MIB"), new TreeSet<>(column(md.getSchemas(), "TABLE_SCHEM")));
            assertEquals(List.of("ifEntry", "ifXEntry"), column(md.getTables(null, "IF-MIB", null, null), "TABLE_NAME"));
            assertEquals(List.of("ifXEntry"), column(md.getTables(null, "IF-MIB", "ifX%", null), "TABLE_NAME"));

            ResultSet columns = md.getColumns(null, null, "ifEntry", null);
            assertTrue(columns.next());
            assertEquals(List.of("IF_MIB", "ifIndex", Types.INTEGER, Integer.MAX_VALUE, 1), List.of(columns.getString("TABLE_SCHEM"),
                    columns.getString(4), columns.getInt("DATA_TYPE"), columns.getInt("COLUMN_SIZE"), columns.getInt("ORDINAL_POSITION")));
            assertTrue(columns.next());
            assertEquals(List.of("ifDescr", Types.VARCHAR, "VARCHAR", 255), List.of(columns.getString("COLUMN_NAME"),
                    columns.getInt("DATA_TYPE"), columns.getString("TYPE_NAME"), columns.getInt("COLUMN_SIZE")));
            for (String qualified : List.of("IF_MIB.ifEntry", "IF-MIB.ifEntry")) {
                ResultSet q = md.getColumns(null, null, qualified, null);
                assertTrue(q.next(), qualified);
                assertEquals("ifIndex", q.getString("COLUMN_NAME"));
            }

            ResultSet keys = md.getPrimaryKeys(null, null, "ifEntry");
            assertTrue(keys.next());
            assertEquals(List.of("ifIndex", (short) 1), List.of(keys.getString("COLUMN_NAME"), keys.getShort("KEY_SEQ")));
            assertEquals(List.of("ifIndex"), column(md.getPrimaryKeys(null, null, "ifXEntry"), "COLUMN_NAME")); // AUGMENTS ifEntry

            ResultSet imported = md.getImportedKeys(null, null, "ifXEntry");
            assertTrue(imported.next());
            assertEquals(List.of("ifEntry", "ifIndex", "ifXEntry", (short) 1), List.of(imported.getString("PKTABLE_NAME"),
                    imported.getString("PKCOLUMN_NAME"), imported.getString("FKTABLE_NAME"), imported.getShort("KEY_SEQ")));
            // INDEX { lldpRemTimeMark, lldpRemLocalPortNum, lldpRemIndex, ... }: three from lldpRemEntry
            assertEquals(List.of("lldpRemEntry", "lldpRemEntry", "lldpRemEntry"),
                    column(md.getImportedKeys(null, null, "lldpRemManAddrEntry"), "PKTABLE_NAME"));

            ResultSet exported = md.getExportedKeys(null, null, "ifEntry");
            assertTrue(exported.next());
            assertEquals(List.of("ifEntry", "ifIndex", "IF_MIB"), List.of(exported.getString("PKTABLE_NAME"),
                    exported.getString("PKCOLUMN_NAME"), exported.getString("FKTABLE_SCHEM")));
        }
    }
}
