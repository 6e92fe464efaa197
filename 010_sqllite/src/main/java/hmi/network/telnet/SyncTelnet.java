package hmi.network.telnet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * A telnet command line session (commons-net {@link TelnetClient}). The client starts no option
 * negotiation; it accepts the server's requests for the terminal type (VT100), remote echo and
 * suppress go-ahead. Text is UTF-8; a command is sent with CR LF.
 * <p>
 * Typical use: {@code connect("host:23")}, {@code execute(user, "Password:")},
 * {@code execute(password, ">")}, then one {@code execute} per command with the prompt as end
 * token.
 */
public class SyncTelnet implements SyncCLI {

    private static final Logger LOGGER = Logger.getLogger("SQL.CLI.telnet");

    private static final int DEFAULT_PORT = 23;

    /** Time for the TCP connect, in ms. */
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    /** Pause between two looks at the input while waiting for the end token, in ms. */
    private static final long POLL_MS = 20;

    private final TelnetClient client = new TelnetClient();

    private Reader input;

    private OutputStream output;

    /** How long {@link #execute} waits for its end token, in ms. */
    private long timeoutMs = 10_000;

    /**
     * Opens the connection.
     *
     * @param hostAndPort {@code host}, {@code host:port} or {@code [ipv6]:port}; the port defaults
     *        to 23
     * @throws IOException when the host cannot be reached or the port is not a number
     */
    public void connect(String hostAndPort) throws IOException {
        String host = hostAndPort.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        // A colon inside an IPv6 literal without brackets is not a port separator.
        if (colon > 0 && host.indexOf(':') == colon || host.startsWith("[") && colon > host.indexOf(']')) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid port in " + hostAndPort, ex);
            }
            host = host.substring(0, colon);
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            client.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true, false));
            client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
            client.addOptionHandler(new SuppressGAOptionHandler(false, false, true, true));
        } catch (InvalidTelnetOptionException ex) {
            throw new IOException(ex);
        }
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        LOGGER.log(Level.FINE, "Connecting to {0}:{1}", new Object[] { host, port });
        client.connect(host, port);
        input = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
        output = client.getOutputStream();
    }

    /**
     * Closes the connection; the client's reader thread ends with it.
     */
    @Override
    public void close() throws IOException {
        client.disconnect();
    }

    /**
     * Sets how long {@link #execute} waits for its end token.
     *
     * @param timeout the time, at least 1 ms
     * @param unit its unit
     */
    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMs = Math.max(1, unit.toMillis(timeout));
    }

    /**
     * Drops input that is still pending from the previous answer, sends the command and CR LF, and
     * reads until the text received, without trailing white space, ends with the end token.
     *
     * @return the text received, cut after the end token; it starts with the echo of the command
     *         when the server echoes
     * @throws IOException when the connection ends, or after the timeout (10 s unless set by
     *         {@link #setTimeout}) without the end token
     */
    @Override
    public String execute(String cmd, String endToken) throws IOException, InterruptedException {
        if (output == null) {
            throw new IOException("Not connected");
        }
        while (input.ready() && input.read() >= 0) {
            // discard
        }
        output.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
        return readUntil(input, endToken, timeoutMs);
    }

    /**
     * Reads from the reader until the text read, without trailing white space, ends with the end
     * token. SyncSSH reads its session the same way.
     *
     * @return the text read up to and including the end token
     * @throws IOException at the end of the stream or after the timeout
     */
    public static String readUntil(Reader reader, String endToken, long timeoutMs) throws IOException, InterruptedException {
        StringBuilder received = new StringBuilder();
        char[] buffer = new char[4096];
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (true) {
            if (reader.ready()) {
                int n = reader.read(buffer);
                if (n < 0) {
                    throw new IOException("Connection closed before <" + endToken + ">; received: " + received);
                }
                received.append(buffer, 0, n);
                int end = received.length();
                while (end > 0 && Character.isWhitespace(received.charAt(end - 1))) {
                    end--;
                }
                if (received.substring(0, end).endsWith(endToken)) {
                    LOGGER.log(Level.FINEST, "Received: {0}", received);
                    return received.substring(0, end);
                }
            } else if (System.nanoTime() - deadline > 0) {
                throw new IOException("No <" + endToken + "> within " + timeoutMs + " ms; received: " + received);
            } else {
                Thread.sleep(POLL_MS);
            }
        }
    }
}
