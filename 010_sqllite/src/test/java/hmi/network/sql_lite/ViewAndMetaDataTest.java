/*
 * Creates a view and checks vendor error codes over one connection to a MOPS device, which is
 * started through MopsJobsTest and closed after all tests. The jdbc:mops URL is built from the
 * device's port and is given no mib.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.mops.MopsDevice;

/**
 * Views and the metadata checks, on a connection to the MOPS device stand-in.
 */
class ViewAndMetaDataTest {

    private static MopsDevice device;
    private static MibConnection connection;

    @BeforeAll
    static void start() throws Exception {
        device = MopsJobsTest.startDevice();
        connection = Peers.connect("jdbc:mops:http://127.0.0.1:" + device.getPort(), null);
    }

    @AfterAll
    static void stop() throws Exception {
        // The connection is closed before the device it talks to is stopped.
        connection.close();
        device.stop();
    }

    @Test
    void createViewThenSelect() throws Exception {
        connection.createStatement().execute("create view ports as select ifName, ifEntry.ifIndex, ifOperStatus from ifEntry natural join ifXEntry");
        // The device reports operational status 1 for port 1/1 only, so the view must yield
        // exactly that name.
        assertEquals(List.of("1/1"), Peers.rows(connection, "select ifName from ports where ifOperStatus = 1"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "select sysName from noSuchTable|TABLE_NOT_FOUND",
        "select ifIndex from ifEntry natural join ifXEntry|AMBIGOUS_COLUMN",
        "update system set sysLocation = 5|WRONG_DATA_TYPE"})
    void statementErrorsCarryVendorCodes(String sql, VendorCodeError.Error error) {
        // Selects go through executeQuery and every other statement through execute, and each must
        // throw an SQLException. JUnit converts the CSV's second column to the
        // VendorCodeError.Error constant of that name.
        SQLException e = assertThrows(SQLException.class, () -> {
            if (sql.startsWith("select")) {
                connection.createStatement().executeQuery(sql);
            } else {
                connection.createStatement().execute(sql);
            }
        });
        // The SQLException's vendor code must equal the code of the expected error.
        assertEquals(error.getCode(), e.getErrorCode(), e.toString());
    }
}
