package hmi.network.sql_lite;

import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the job tests share: MIBs from the class path, connecting as a caller does, and reading
 * results as text.
 */
final class Peers {

    private Peers() {
    }

    /**
     * A MIB of the shipped modules, the test module SNMP-TARGET-MIB and the spin lock of the
     * project's SNMP stack (011's test module, served by Snmpd's pass script).
     */
    static Mib mib() throws Exception {
        Mib mib = new Mib();
        List<Reader> readers = new ArrayList<>();
        for (String module : new String[] {"/mibs/SNMPv2-MIB.mib", "/mibs/IF-MIB.mib", "/mibs/SNMP-TARGET-MIB.mib", "/snmpd/TEST-SPINLOCK-MIB.mib"}) {
            readers.add(new InputStreamReader(Peers.class.getResourceAsStream(module), StandardCharsets.UTF_8));
        }
        new MibLoader(mib).load(readers.toArray(new Reader[0]));
        return mib;
    }

    static Map<String, Object> info(Mib mib) {
        Map<String, Object> info = new HashMap<>();
        if (mib != null) {
            info.put(MibConnection.PROP_MIB, mib);
        }
        return info;
    }

    /** The blocking connect, as the JDBC layer uses it. */
    static MibConnection connect(String url, Mib mib) throws Exception {
        return MibConnection.getConnection(url, new AuthenticationScheme("admin", "private".getBytes()), info(mib));
    }

    /** The callback connect, as the demos use it, waited for. */
    static MibConnection connectAsync(String url, Mib mib) throws Exception {
        SyncCallback<MibConnection> cb = new SyncCallback<>();
        MibConnection.getConnection(url, new AuthenticationScheme("admin", "private".getBytes()), info(mib), cb);
        cb.run();
        return cb.getResult();
    }

    /** One query, rows as lines of tab-separated values (byte arrays as text). */
    static List<String> rows(MibConnection c, String sql) throws Exception {
        return rows(c.createStatement().executeQuery(sql).get(0));
    }

    static List<String> rows(NavigableResultSet rs) throws Exception {
        List<String> rows = new ArrayList<>();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int col = 1; col <= columns; col++) {
                Object v = rs.getObject(col, Object.class);
                row.append(col > 1 ? "\t" : "").append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** A prepared statement's update, waited for. */
    static Integer[] update(PreparedMibStatement stmt) throws Exception {
        SyncCallback<Integer[]> sync = new SyncCallback<>();
        stmt.execute(new MibStatement.DmlCB() {
            @Override
            public void onOk(Integer... counts) {
                sync.onSuccess(counts);
            }

            @Override
            public void onFailure(Exception e) {
                sync.onFailure(e);
            }
        });
        sync.run();
        return sync.getResult();
    }
}
