package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A private Debian net-snmp agent on 127.0.0.1 for tests: config (the template
 * /snmpd/snmpd.conf of the test resources, with the pass script spinlock.sh), state and log in a
 * temp directory, a free UDP port, started in the foreground and stopped by {@link #close()}.
 * Needs the Debian package snmpd (/usr/sbin/snmpd); fails loudly without it.
 */
public final class Snmpd implements AutoCloseable {

    static final String SNMPD = "/usr/sbin/snmpd";
    public static final String AUTH_PASSWORD = "authpass1";
    public static final String PRIV_PASSWORD = "privpass1";

    final Path dir;
    final int port;
    private final Process process;

    private Snmpd(Path dir, int port, Process process) {
        this.dir = dir;
        this.port = port;
        this.process = process;
    }

    public InetSocketAddress address() {
        return new InetSocketAddress("127.0.0.1", port);
    }

    /** A GET of one name. */
    static NonTrapPDU get(String oid) {
        NonTrapPDU pdu = new NonTrapPDU(160);
        pdu.addVarBind(new Oid(oid));
        return pdu;
    }

    /** A GETBULK of ifEntry, non-repeaters 0, max-repetitions 20. */
    static NonTrapPDU bulk() {
        NonTrapPDU pdu = new NonTrapPDU(165);
        pdu.setNonRepeaters(0);
        pdu.setMaxRepetitions(20);
        pdu.addVarBind(new Oid("1.3.6.1.2.1.2.2.1"));
        return pdu;
    }

    /** A v3 message for one of the configured users, with the configured privacy password. */
    static MessageV3 v3(NonTrapPDU pdu, String user, String auth, String priv, String authPassword) {
        MessageV3 m = new MessageV3(pdu);
        m.getUSM().setMsgUserName(OctetString.valueOf(user));
        m.getUSM().setAuthentication(auth);
        m.getUSM().setPrivacy(priv);
        m.getUSM().setAuthenticationPassword(authPassword.getBytes());
        m.getUSM().setPrivacyPassword(PRIV_PASSWORD.getBytes());
        return m;
    }

    /** Writes the config, starts snmpd and waits until it answers a v2c GET. */
    public static Snmpd start() throws IOException, InterruptedException {
        if (!Files.isExecutable(Path.of(SNMPD))) {
            throw new IllegalStateException(SNMPD + " missing: apt-get install -y snmpd snmp");
        }
        Path dir = Files.createTempDirectory("snmpd");
        Files.createDirectory(dir.resolve("persist"));
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        Files.writeString(dir.resolve("snmpd.conf"), resource("snmpd.conf").replace("@PORT@", String.valueOf(port))
                .replace("@DIR@", dir.toString()));
        Files.writeString(dir.resolve("spinlock.sh"), resource("spinlock.sh"));
        Files.writeString(dir.resolve("snmp.conf"), "persistentDir " + dir.resolve("persist") + "\n");
        ProcessBuilder pb = new ProcessBuilder(SNMPD, "-f", "-Lf", dir.resolve("snmpd.log").toString(), "-C",
                "-c", dir.resolve("snmpd.conf").toString(), "-p", dir.resolve("snmpd.pid").toString());
        pb.environment().put("MIBS", "");
        pb.environment().put("SNMPCONFPATH", dir.toString());
        pb.environment().put("SNMP_PERSISTENT_DIR", dir.resolve("persist").toString());
        pb.redirectErrorStream(true).redirectOutput(dir.resolve("snmpd.out").toFile());
        Snmpd snmpd = new Snmpd(dir, port, pb.start());
        snmpd.awaitReady();
        return snmpd;
    }

    /** A file of the test resources' folder /snmpd. */
    static String resource(String name) throws IOException {
        try (InputStream in = Snmpd.class.getResourceAsStream("/snmpd/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void awaitReady() throws IOException, InterruptedException {
        byte[] request;
        try {
            request = new MessageV2c(get("1.3.6.1.2.1.1.1.0"), OctetString.valueOf("public")).toCodedByteBuffer();
        } catch (SnmpException e) {
            throw new IOException(e);
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            while (System.nanoTime() < deadline) {
                if (!process.isAlive()) {
                    break;
                }
                socket.send(new DatagramPacket(request, request.length, address()));
                try {
                    socket.receive(new DatagramPacket(new byte[4096], 4096));
                    return;
                } catch (SocketTimeoutException e) {
                    // not up yet
                }
            }
        }
        String log = Files.exists(dir.resolve("snmpd.log")) ? Files.readString(dir.resolve("snmpd.log")) : "";
        close();
        throw new IllegalStateException("snmpd did not answer on port " + port + ":\n" + log);
    }

    /** Stops snmpd (SIGTERM, then SIGKILL) and deletes the directory. */
    @Override
    public void close() throws IOException {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
