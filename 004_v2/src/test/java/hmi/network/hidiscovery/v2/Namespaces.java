package hmi.network.hidiscovery.v2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two network namespaces made for one test run and joined by a veth pair: the client side
 * ({@link #CLIENT_ADDRESS}) and the device side ({@link #DEVICE_ADDRESS}), each with lo up. All
 * discovery multicast stays inside them. Needs root, ip (iproute2) and the java of this JVM; a
 * namespace that cannot be made fails the test, it is not skipped.
 */
final class Namespaces implements AutoCloseable {

    static final String CLIENT_ADDRESS = "198.51.100.1";
    static final String DEVICE_ADDRESS = "198.51.100.2";

    /** Namespace and veth names, unique per test JVM. */
    final String client;
    final String device;

    Namespaces() throws IOException, InterruptedException {
        long pid = ProcessHandle.current().pid();
        client = "hdc" + pid;
        device = "hdd" + pid;
        close(); // leftovers of a killed run with the same pid
        ip("netns", "add", client);
        try {
            ip("netns", "add", device);
            ip("-n", client, "link", "set", "lo", "up");
            ip("-n", device, "link", "set", "lo", "up");
            ip("link", "add", client, "netns", client, "type", "veth", "peer", "name", device, "netns", device);
            ip("-n", client, "addr", "add", CLIENT_ADDRESS + "/24", "dev", client);
            ip("-n", device, "addr", "add", DEVICE_ADDRESS + "/24", "dev", device);
            ip("-n", client, "link", "set", client, "up");
            ip("-n", device, "link", "set", device, "up");
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Deletes both namespaces, and with them the veth pair. */
    @Override
    public void close() throws IOException, InterruptedException {
        for (String ns : new String[] { client, device }) {
            new ProcessBuilder("ip", "netns", "del", ns).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * A JVM with the test class path inside namespace ns; standard error joins standard output.
     */
    static ProcessBuilder java(String ns, String... args) {
        List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", ns,
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:TieredStopAtLevel=1",
                "-cp", System.getProperty("java.class.path")));
        Collections.addAll(cmd, args);
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /** Runs a JVM inside namespace ns to its end (a minute at most) and returns its output. */
    static String run(String ns, String... args) throws IOException, InterruptedException {
        Path out = Files.createTempFile("discovery", ".out");
        Process p = java(ns, args).redirectOutput(out.toFile()).start();
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("no end: " + Arrays.toString(args) + "\n" + Files.readString(out));
            }
            return Files.readString(out);
        } finally {
            p.destroyForcibly();
            Files.delete(out);
        }
    }

    private static void ip(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("ip"));
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("network namespace setup failed: " + String.join(" ", cmd) + ": " + out);
        }
    }
}
