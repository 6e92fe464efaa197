package hmi.network.table.snmp;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.snmp.Snmpd;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * A private snmpd (see {@link Snmpd}), the shipped MIB modules plus TEST-SPINLOCK-MIB, one shared
 * handler with a channel to the agent, and SnmpDataProvider driven as SQLSnmpDataProvider does:
 * one table and provider per refresh or write.
 */
abstract class SnmpdTestBase {

    private static final String[] MODULES = {"SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-MIB", "IANAifType-MIB", "IF-MIB",
        "SNMP-FRAMEWORK-MIB", "SNMP-VIEW-BASED-ACM-MIB", "IANA-ADDRESS-FAMILY-NUMBERS-MIB", "MAU-MIB", "LLDP-MIB"};
    private static Mib loaded;
    static Snmpd snmpd;
    static Mib mib;
    static MultiChannelHandler handler;
    static CommandRequesterChannel channel;

    @BeforeAll
    static void startAgent() throws Exception {
        mib = mib();
        snmpd = Snmpd.start();
        handler = new MultiChannelHandler(1, -1);
        channel = new CommandRequesterChannel(snmpd.address(), 500, 1, handler);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        handler.shutdown();
        snmpd.close();
    }

    /** The shipped /mibs/*.mib modules of 007 and the test module, loaded once. */
    static synchronized Mib mib() throws Exception {
        if (loaded == null) {
            loaded = new Mib();
            new MibLoader(loaded).load(Stream.concat(Arrays.stream(MODULES).map(m -> "/mibs/" + m + ".mib"),
                    Stream.of("/snmpd/TEST-SPINLOCK-MIB.mib")).map(r -> new InputStreamReader(
                    SnmpdTestBase.class.getResourceAsStream(r), StandardCharsets.UTF_8)).toArray(Reader[]::new));
        }
        return loaded;
    }

    /** The properties of a v1 ("1") or v2c ("2c") URL. */
    static Map<String, Object> community(String version, String community) {
        Map<String, Object> props = new HashMap<>();
        props.put(SnmpDataProvider.PROP_SNMP_VERSION, version);
        props.put(SnmpDataProvider.PROP_SNMP_COMMUNITY, community);
        return props;
    }

    /** The properties of a v3 URL for a user of snmpd.conf. */
    static Map<String, Object> user(String name, String auth, String priv, String authPassword) {
        Map<String, Object> props = new HashMap<>();
        props.put(SnmpDataProvider.PROP_SNMP_VERSION, "3");
        props.put(SnmpDataProvider.PROP_SNMP_USERNAME, name);
        props.put(SnmpDataProvider.PROP_AUTHENTICATION, auth);
        props.put(SnmpDataProvider.PROP_PRIVACY, priv);
        props.put(SnmpDataProvider.PROP_AUTHENTICATION_PASSWORD, authPassword);
        props.put(SnmpDataProvider.PROP_PRIVACY_PASSWORD, Snmpd.PRIV_PASSWORD);
        return props;
    }

    /** A table with its own provider; no columns means all. */
    static MibTable table(ClientChannel ch, Map<String, Object> props, String parent, String... columns) {
        MibTable table = new MibTable(mib, new ObjectName(parent), columns);
        table.setDataProvider(new SnmpDataProvider(ch, props, table));
        return table;
    }

    static MibTable refresh(ClientChannel ch, Map<String, Object> props, String parent) throws Exception {
        MibTable table = table(ch, props, parent);
        table.refresh().get(20, TimeUnit.SECONDS);
        return table;
    }

    /** Writes the scalar column of a table made by {@link #table}. */
    static CompletableFuture<Void> write(MibTable table, String column, String value) {
        MibTableEntry entry = table.createEntry(new Oid("0"));
        entry.setValue(column, OctetString.valueOf(value));
        CompletableFuture<Void> done = new CompletableFuture<>();
        entry.write(new TableAsyncCallback() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailure(Exception exception) {
                done.completeExceptionally(exception);
            }
        });
        return done;
    }

    /** The text of a column of the table's first row. */
    static String text(MibTable table, String column) {
        return table.getEntryList().get(0).getOctetStringValue(column).toDisplayString();
    }
}
