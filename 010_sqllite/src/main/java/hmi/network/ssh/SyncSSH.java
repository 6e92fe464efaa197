package hmi.network.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import hmi.network.telnet.SyncCLI;
import hmi.network.telnet.SyncTelnet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An SSH-2 command line session (trilead-ssh2): password authentication, then an interactive shell
 * on a VT100 pseudo terminal 512 columns wide, so that long lines are not wrapped. Text is UTF-8; a
 * command is sent with CR.
 * <p>
 * Which server host keys are accepted is up to the {@link ServerHostKeyVerifier} the caller passes.
 */
public class SyncSSH implements SyncCLI {

    private static final Logger LOGGER = Logger.getLogger("SQL.CLI.ssh");

    /** Time for the TCP connect and for the key exchange, in ms. */
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    /** How long {@link #execute} waits for its end token, in ms. */
    private static final long COMMAND_TIMEOUT_MS = 10_000;

    private Connection connection;

    private Reader input;

    private OutputStream output;

    /**
     * Connects, authenticates and starts the shell. Password authentication is used; a server that
     * offers only keyboard-interactive gets the password as the answer to each of its prompts.
     *
     * @param verifier decides whether the server host key is accepted
     * @throws IOException when the connection fails, the host key is refused or the login fails
     */
    public void connect(String host, int port, String user, String password, ServerHostKeyVerifier verifier) throws IOException {
        Connection conn = new Connection(host, port);
        try {
            LOGGER.log(Level.FINE, "Connecting to {0}:{1}", new Object[] { host, port });
            conn.connect(verifier, CONNECT_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
            boolean authenticated;
            if (conn.isAuthMethodAvailable(user, "password")) {
                authenticated = conn.authenticateWithPassword(user, password);
            } else if (conn.isAuthMethodAvailable(user, "keyboard-interactive")) {
                authenticated = conn.authenticateWithKeyboardInteractive(user,
                        (name, instruction, numPrompts, prompt, echo) -> {
                            String[] answers = new String[numPrompts];
                            Arrays.fill(answers, password);
                            return answers;
                        });
            } else {
                throw new IOException("Server offers neither password nor keyboard-interactive authentication");
            }
            if (!authenticated) {
                throw new IOException("Authentication failed for user " + user);
            }
            Session session = conn.openSession();
            session.requestPTY("vt100", 512, 48, 0, 0, null);
            session.startShell();
            input = new InputStreamReader(session.getStdout(), StandardCharsets.UTF_8);
            output = session.getStdin();
            if (connection != null) {
                connection.close();
            }
            connection = conn;
        } catch (IOException ex) {
            conn.close();
            throw ex;
        }
    }

    /**
     * Closes the connection and its shell session.
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Drops input that is still pending from the previous answer (or the login banner), sends the
     * command and CR, and reads until the text received, without trailing white space, ends with
     * the end token.
     *
     * @return the text received, cut after the end token; it starts with the echo of the command
     * @throws IOException when the session ends, or after 10 s without the end token
     */
    @Override
    public String execute(String cmd, String endToken) throws IOException, InterruptedException {
        if (connection == null) {
            throw new IOException("Not connected");
        }
        while (input.ready() && input.read() >= 0) {
            // discard
        }
        output.write((cmd + "\r").getBytes(StandardCharsets.UTF_8));
        output.flush();

        return SyncTelnet.readUntil(input, endToken, COMMAND_TIMEOUT_MS);
    }
}
