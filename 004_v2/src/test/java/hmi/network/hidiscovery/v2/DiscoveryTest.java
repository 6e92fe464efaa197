package hmi.network.hidiscovery.v2;

import static hmi.network.hidiscovery.v2.Namespaces.CLIENT_ADDRESS;
import static hmi.network.hidiscovery.v2.Namespaces.DEVICE_ADDRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Scan, DemoSetter and the discovery service against the device stand-in
 * (stubs.hidiscovery.DiscoveryDevice). Each test starts the stand-in in the device namespace with
 * the sample state copied to a file, and runs the code under test as a child JVM in the client
 * namespace (see {@link Namespaces}, {@link DiscoveryDriver}).
 */
class DiscoveryTest {

    private static final String UUID = "942084999041604527";
    /** The sample device as the driver prints it: MAC, UUID, mode, IPv4 address, mask, gateway, signaling, name. */
    private static final String SAMPLE = "02:00:5E:00:00:01," + UUID + ",read-write,192.0.2.2,255.255.255.0,0.0.0.0,true,stand-in-1";
    /**
     * Timeout in ms that the driver gives the service for each scan, get and set.
     */
    private static final String TIMEOUT = "1000";

    /**
     * Shared by all tests: made in makeNamespaces and deleted in deleteNamespaces.
     */
    private static Namespaces ns;
    private Path state;
    private Process device;
    /**
     * A copy-on-write list, because the reader thread appends while the test thread streams over
     * it.
     */
    private final List<String> deviceLog = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void makeNamespaces() throws Exception {
        ns = new Namespaces();
    }

    @AfterAll
    static void deleteNamespaces() throws Exception {
        // ns stays null when the Namespaces constructor threw, and then there is nothing to
        // delete.
        if (ns != null) {
            ns.close();
        }
    }

    @BeforeEach
    void startDevice(@TempDir Path dir) throws Exception {
        // A fresh copy in a per-test temporary directory, so a set in one test never changes the
        // state another test starts from.
        state = dir.resolve("device.properties");
        try (InputStream in = getClass().getResourceAsStream("/stubs/hidiscovery/device.properties")) {
            Files.copy(in, state);
        }
        device = Namespaces.java(ns.device, "stubs.hidiscovery.DiscoveryDevice", "--state", state.toString(), "--interface", ns.device).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
        String first = r.readLine();
        assertTrue(first != null && first.contains("listening"), "stand-in not started: " + first);
        Thread t = new Thread(() -> r.lines().forEach(deviceLog::add));
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void stopDevice() throws Exception {
        device.destroy();
        device.waitFor(10, TimeUnit.SECONDS);
    }

    private static String driver(String... args) throws Exception {
        // Two extra slots go in front of the driver arguments: the JVM option and the main class.
        String[] all = new String[args.length + 2];
        all[0] = "-Dfile.encoding=US-ASCII"; // an empty environment's default charset
        all[1] = DiscoveryDriver.class.getName();
        System.arraycopy(args, 0, all, 2, args.length);
        // Waits up to a minute for the driver to end and returns its standard output and error
        // together.
        return Namespaces.run(ns.client, all);
    }

    /**
     * Reads the state file as UTF-8, so a system name like gerät-2 compares as written.
     */
    private Properties state() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(state, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** The stand-in's lines about requests, once count of them (5 s at most) contain marker. */
    private String deviceLog(String marker, int count) throws Exception {
        // Checks every 100 ms, at most 50 times, until count lines contain marker; the whole log
        // is returned either way, so a failing assertion shows what was there.
        for (int i = 0; i < 50 && deviceLog.stream().filter(l -> l.contains(marker)).count() < count; i++) {
            Thread.sleep(100);
        }
        return String.join("\n", deviceLog);
    }

    /**
     * Keeps only the lines that the driver's scan callback prints.
     */
    private static List<String> found(String out) {
        return out.lines().filter(l -> l.startsWith("found ")).collect(Collectors.toList());
    }

    @Nested
    class Programs {

        @Test
        void scanPrintsTheDevice() throws Exception {
            // Scan is given the client address as a system property, and its whole output must
            // match exactly.
            String out = Namespaces.run(ns.client, "-Dhidiscovery.address=" + CLIENT_ADDRESS, "hmi.network.hidiscovery.v2.cmdline.Scan");
            // Scan prints the first six fields of SAMPLE, without signaling and name, followed by
            // the count.
            assertEquals("02:00:5E:00:00:01," + UUID + ",read-write,192.0.2.2,255.255.255.0,0.0.0.0\nCount: 1\n", out);
        }

        @Test
        void demoSetterSetsSignaling() throws Exception {
            String out = Namespaces.run(ns.client, "-Dhidiscovery.address=" + CLIENT_ADDRESS, "hmi.network.hidiscovery.v2.demo.DemoSetter");
            assertTrue(out.contains("Blink result: true"), out);
            assertEquals("false", state().getProperty("signaling"));
            // The log shows a JSON set for this UUID that carried only signaling.
            assertTrue(deviceLog("set-request", 1).contains("json set-request " + UUID + " {signaling=false}"));
        }
    }

    @Nested
    class Scans {

        @ParameterizedTest
        @CsvSource({ "datagram, SNMP, SNMP", "datagram, SNMP_AND_JSON, JSON SNMP", "channel, JSON, JSON", "channel, SNMP, SNMP",
            "channel, SNMP_AND_JSON, JSON|SNMP" })
        void scanFindsTheDevice(String transport, String format, String foundFormats) throws Exception {
            // Each row gives transport, requested format and a pattern for the expected answer
            // formats.
            String out = driver(transport, ns.client, TIMEOUT, "scan", format);
            List<String> found = found(out);
            // The count printed at the end equals the number of devices the callback reported.
            assertTrue(out.contains("Count: " + found.size() + "\n"), out);
            // Every answer, whatever its format, describes the same sample device.
            found.forEach(l -> assertTrue(l.endsWith(" " + SAMPLE), l));
            // The formats are taken from the second field, sorted and joined: "JSON SNMP" means
            // one answer in each format, while the pattern "JSON|SNMP" accepts a single answer in
            // either format.
            assertTrue(found.stream().map(l -> l.split(" ")[1]).sorted().collect(Collectors.joining(" ")).matches(foundFormats), out);
        }
    }

    @Nested
    class GetAndSet {

        @ParameterizedTest
        @CsvSource({ "JSON, " + DEVICE_ADDRESS, "JSON, multicast", "SNMP, " + DEVICE_ADDRESS, "SNMP, multicast" })
        void getReadsTheDevice(String format, String target) throws Exception {
            // Gets the scanned device either by unicast to DEVICE_ADDRESS or by multicast.
            String out = driver("datagram", ns.client, TIMEOUT, "get", format, target);
            assertTrue(out.contains("get: true\n"), out);
            assertTrue(out.contains("got " + format + " " + SAMPLE + "\n"), out);
            // A JSON get leaves one get-request line with the UUID; for SNMP the log must hold two
            // "snmp GET" lines.
            String log = format.equals("JSON") ? deviceLog("get-request " + UUID, 1) : deviceLog("snmp GET", 2);
            assertEquals(!target.equals("multicast"), log.contains("by unicast to " + DEVICE_ADDRESS), log);
        }

        @ParameterizedTest
        @CsvSource({ "JSON, " + DEVICE_ADDRESS, "JSON, multicast", "SNMP, " + DEVICE_ADDRESS, "SNMP, multicast" })
        void setChangesTheDevice(String format, String target) throws Exception {
            // Turns signaling off, sets a /25 address and a gateway, and sends a URL-encoded name
            // containing ä.
            String out = driver("datagram", ns.client, TIMEOUT, "set", format, target,
                    "signaling=false", "ip=192.0.2.7/25", "gateway=192.0.2.1", "name=ger%C3%A4t-2");
            assertTrue(out.contains("set: true\n"), out);
            // The get after the set reads the new values: the prefix length 25 comes back as mask
            // 255.255.255.128.
            assertTrue(out.contains("got " + format + " 02:00:5E:00:00:01," + UUID + ",read-write,192.0.2.7,255.255.255.128,192.0.2.1,false,gerät-2\n"), out);
            Properties p = state();
            // The state file holds the new values, with network_protocol expected as none.
            assertEquals("192.0.2.7 255.255.255.128 192.0.2.1 none false gerät-2", String.join(" ", p.getProperty("ipv4_address"),
                    p.getProperty("ipv4_netmask"), p.getProperty("ipv4_gateway"), p.getProperty("network_protocol"), p.getProperty("signaling"),
                    p.getProperty("system_name")));
            String log = deviceLog(format.equals("JSON") ? "set-request" : "snmp SET", 1);
            assertTrue(log.contains(target.equals("multicast") ? "by multicast: applied" : "by unicast to " + DEVICE_ADDRESS + ": applied"), log);
        }

        @ParameterizedTest
        @ValueSource(strings = { "JSON", "SNMP" })
        void setWithAForeignUuidIsNotApplied(String format) throws Exception {
            // A UUID other than the device's, sent by multicast.
            String out = driver("datagram", ns.client, TIMEOUT, "set", format, "multicast", "uuid=123456789", "signaling=false");
            // The set reports false, and both the get and the state file show the device
            // unchanged.
            assertTrue(out.contains("set: false\n"), out);
            assertTrue(out.contains("got " + format + " " + SAMPLE + "\n"), out);
            assertEquals("true", state().getProperty("signaling"));
            assertTrue(deviceLog("not this device", 1).contains("ignored (not this device)"));
        }
    }

    @Nested
    class Capture {

        @Test
        void listsTheNamespacesInterfaceWithAddressAndMask() throws Exception {
            String out = driver("capture");
            assertTrue(out.contains("usable " + ns.client + " " + CLIENT_ADDRESS + "/24 netmask 255.255.255.0 network 198.51.100.0\n"), out);
            assertTrue(out.contains("from stub " + ns.client + "\n"), out);
            // The list of usable names holds only the veth, and it is printed last.
            assertTrue(out.endsWith("Usable: [" + ns.client + "]\n"), out);
            // Loopback is up in the namespace but must not be listed as usable.
            assertFalse(out.contains("usable lo"), out);
        }
    }
}
