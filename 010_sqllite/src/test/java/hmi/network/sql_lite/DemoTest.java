package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.snmp.Snmpd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.mops.MopsDevice;

/**
 * The mains of Demo and MultiDemo, run as the README says, in a JVM of their own (they end with
 * System.exit or sleep), pointed at the test peers through their system properties.
 */
class DemoTest {

    /** Runs a main and returns its output lines once one contains the marker or it ended. */
    private static List<String> run(String main, String marker, int markers, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(properties));
        command.add(main);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception e) {
                // the process was stopped
            }
        });
        reader.start();
        long deadline = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (process.isAlive() && lines.stream().filter(l -> l.startsWith(marker)).count() < markers
                    && System.currentTimeMillis() < deadline) {
                lines.wait(200);
            }
        }
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        reader.join(5000);
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Test
    void demoPrintsTheFullOuterJoin() throws Exception {
        MopsDevice device = MopsJobsTest.startDevice();
        try {
            List<String> out = run("hmi.network.sql_lite.demo.Demo", "3", 1, "-Ddemo.address=127.0.0.1:" + device.getPort());
            int header = out.indexOf("index ");
            assertTrue(header > 0 && out.get(header - 1).startsWith("syntax type for index: "), String.join("\n", out));
            assertEquals(List.of("1\t", "1\t", "2\t", "3\t"), out.subList(header + 1, header + 5), String.join("\n", out));
        } finally {
            device.stop();
        }
    }

    @Test
    void multiDemoPrintsSysNameOfTwoAgents() throws Exception {
        Path mibs = Files.createTempDirectory("mibs");
        for (String module : new String[] {"SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-MIB"}) {
            try (InputStream in = DemoTest.class.getResourceAsStream("/mibs/" + module + ".mib")) {
                Files.copy(in, mibs.resolve(module + ".mib"));
            }
        }
        try (Snmpd first = Snmpd.start(); Snmpd second = Snmpd.start()) {
            List<String> out = run("hmi.network.sql_lite.demo.MultiDemo", "sysName", 2,
                    "-Dmultidemo.mibs=" + mibs + "/*.mib",
                    "-Dmultidemo.address1=127.0.0.1:" + first.address().getPort(),
                    "-Dmultidemo.address2=127.0.0.1:" + second.address().getPort());
            String hostname = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
            assertEquals(2, out.stream().filter(l -> l.equals(hostname + "\t")).count(), String.join("\n", out));
        }
    }
}
