package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * commandline() over telnet and SSH against Debian's daemons on 127.0.0.1: a private sshd
 * (openssh-server with its own config, host key and port) and inetutils telnetd behind socat, both
 * logging in a test user made for the run, whose login shell is the switch-like command line of
 * the test resource /cli/switch-shell.sh. Needs root and the Debian packages openssh-server,
 * inetutils-telnetd and socat.
 */
class CliJobsTest {

    private static final String USER = "sqlclitest";

    private static final String PASSWORD = "Cli-pass1";

    private static Path dir;

    private static Process sshd;

    private static Process telnetd;

    private static int sshPort;

    private static int telnetPort;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("cli");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path shell = dir.resolve("switch-shell.sh");
        try (InputStream in = CliJobsTest.class.getResourceAsStream("/cli/switch-shell.sh")) {
            Files.write(shell, in.readAllBytes());
        }
        Files.setPosixFilePermissions(shell, PosixFilePermissions.fromString("r-xr-xr-x"));
        Files.createFile(dir.resolve(".hushlogin"));
        run(null, "userdel", "-f", USER);
        assertEquals(0, run(null, "useradd", "-M", "-d", dir.toString(), "-s", shell.toString(), USER), "useradd (needs root)");
        assertEquals(0, run(USER + ":" + PASSWORD + "\n", "chpasswd"));
        assertEquals(0, run(null, "ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", dir.resolve("host_rsa").toString()));
        Files.createDirectories(Path.of("/run/sshd"));
        sshPort = freePort();
        // trilead-ssh2 offers only SHA-1 key exchanges and ssh-rsa host keys
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + sshPort, "ListenAddress 127.0.0.1",
                "HostKey " + dir.resolve("host_rsa"), "PidFile " + dir.resolve("sshd.pid"), "UsePAM no", "PasswordAuthentication yes",
                "KbdInteractiveAuthentication no", "PubkeyAuthentication no", "AllowUsers " + USER, "PrintMotd no", "PrintLastLog no",
                "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1", "HostKeyAlgorithms +ssh-rsa", ""));
        sshd = daemon(sshPort, "/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString());
        telnetPort = freePort();
        telnetd = daemon(telnetPort, "socat", "TCP-LISTEN:" + telnetPort + ",bind=127.0.0.1,reuseaddr,fork", "EXEC:/usr/sbin/telnetd -h,nofork");
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process daemon : new Process[] {sshd, telnetd}) {
            if (daemon != null) {
                daemon.descendants().forEach(ProcessHandle::destroyForcibly);
                daemon.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
        run(null, "userdel", "-f", USER);
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private static int run(String input, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("commands.log").toFile()).start();
        p.getOutputStream().write(input == null ? new byte[0] : input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        return p.waitFor();
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** Starts a daemon (its output in DIR/PORT.log) and waits until it takes connections on the port. */
    private static Process daemon(int port, String... command) throws Exception {
        Path log = dir.resolve(port + ".log");
        Process daemon = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int i = 0; i < 100 && daemon.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return daemon;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(command[0] + " does not serve port " + port + ": " + Files.readString(log));
    }

    /** Every interface of this machine is a row, the loopback one with its state and MTU. */
    private static void assertInterfacesListed(MibConnection c) throws Exception {
        List<String> rows = Peers.rows(c, "select * from (select content from commandline('show interfaces', '>')) as r cross join lateral"
                + " textarea_to_recordset('^(?<name>[^ ]+) (?<state>[a-z]+) (?<mtu>[0-9]+)') x(name text, state text, mtu int)");
        Path lo = Path.of("/sys/class/net/lo");
        assertTrue(rows.contains("lo\t" + Files.readString(lo.resolve("operstate")).trim() + "\t" + Files.readString(lo.resolve("mtu")).trim()), rows::toString);
        try (Stream<Path> interfaces = Files.list(lo.getParent())) {
            assertEquals(interfaces.count(), rows.size(), rows::toString);
        }
    }

    /** Closing the connection ends the daemon's session: its processes under the daemon go away. */
    private static void assertClosingEndsTheSession(Process daemon, String url) throws Exception {
        long before = daemon.descendants().count();
        Peers.connect(url, null).close();
        for (int i = 0; i < 50 && daemon.descendants().count() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, daemon.descendants().count());
    }

    @Test
    void telnet() throws Exception {
        String url = "jdbc:telnet://" + USER + ":" + PASSWORD + "@127.0.0.1:" + telnetPort;
        assertInterfacesListed(Peers.connect(url, null));
        assertClosingEndsTheSession(telnetd, url);
    }

    @Test
    void ssh() throws Exception {
        String url = "jdbc:ssh://" + USER + ":" + PASSWORD + "@127.0.0.1:" + sshPort;
        assertInterfacesListed(Peers.connect(url + "?DISABLE_SECURITY=true", null));
        assertClosingEndsTheSession(sshd, url + "?DISABLE_SECURITY=true");
        SQLException refused = assertThrows(SQLException.class, () -> Peers.connect(url, null));
        assertEquals(MibConnection.STATE_08M12, ((SQLException) refused.getCause()).getSQLState());
    }
}
