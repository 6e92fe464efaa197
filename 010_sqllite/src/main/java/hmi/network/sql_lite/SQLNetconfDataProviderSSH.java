package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.DataMessage;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The MOPS requests of {@link SQLSyncMopsDataProvider} (NETCONF rpcs with a {@code mibOperation})
 * sent over NETCONF over SSH (RFC 6242): the SSH subsystem {@code netconf}, base:1.0 framing (each
 * message ends with {@code ]]>]]>}), hello messages exchanged on connect. Authentication is by
 * password; the server host key is not checked, so {@code DISABLE_SECURITY=true} is required
 * (SQLState 08M12 otherwise). The port defaults to 830.
 */
@GwtIncompatible
class SQLNetconfDataProviderSSH extends SQLSyncMopsDataProvider {

    private static final int DEFAULT_PORT = 830;

    /**
     * @throws SQLException without DISABLE_SECURITY, or when the connection or login fails
     */
    SQLNetconfDataProviderSSH(XmlDocHelper xmlDocHelper, String host, Integer port, String user, byte[] password,
            Map<String, Object> propInfo) throws SQLException {
        super(SshNetconfChannel.open(host, port == null ? DEFAULT_PORT : port, user, password, propInfo), xmlDocHelper,
                propInfo);
    }

    /**
     * A blocking NETCONF channel over one SSH session; requests are answered in order.
     */
    private static final class SshNetconfChannel extends ClientChannelAdapter {

        private static final byte[] END_OF_MESSAGE = "]]>]]>".getBytes(StandardCharsets.UTF_8);

        private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

        private static final String HELLO = XML_DECLARATION + "<hello xmlns=\"urn:ietf:params:xml:ns:netconf:base:1.0\">"
                + "<capabilities><capability>urn:ietf:params:netconf:base:1.0</capability></capabilities></hello>";

        private static final long POLL_MS = 10;

        private final Connection connection;

        private final Session session;

        private final InputStream in;

        private final OutputStream out;

        /** Answers to requests that timed out; they are read and dropped before the next answer. */
        private int staleAnswers;

        private SshNetconfChannel(Connection connection, Session session) {
            this.connection = connection;
            this.session = session;
            this.in = session.getStdout();
            this.out = session.getStdin();
        }

        static SshNetconfChannel open(String host, int port, String user, byte[] password, Map<String, Object> propInfo)
                throws SQLException {
            MibConnection.checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
            int timeoutMs = MibConnection.getConnectTimeoutMs(propInfo);
            Connection connection = new Connection(host, port);
            try {
                connection.connect((hostname, p, algorithm, key) -> true, timeoutMs, timeoutMs);
                if (!connection.authenticateWithPassword(user, new String(password, StandardCharsets.UTF_8))) {
                    throw new SQLNonTransientConnectionException("NETCONF login failed for user " + user, "28000");
                }
                Session session = connection.openSession();
                session.startSubSystem("netconf");
                SshNetconfChannel channel = new SshNetconfChannel(connection, session);
                channel.exchange(HELLO.getBytes(StandardCharsets.UTF_8), timeoutMs);
                return channel;
            } catch (IOException ex) {
                connection.close();
                throw new SQLNonTransientConnectionException("NETCONF over SSH to " + host + ":" + port + " failed", "08001", ex);
            } catch (SQLException ex) {
                connection.close();
                throw ex;
            }
        }

        /**
         * Sends the content of the message (the MOPS XML of an HTTP message, or any data) as one
         * NETCONF message and returns the answer, with an XML declaration added when it has none.
         */
        @Override
        protected MibMessage sendAndReceiveIntern(MibMessage message) throws TransferException {
            try {
                String answer = exchange(message.getData(), getTimeoutToUse());
                if (!answer.trim().startsWith("<?xml")) {
                    answer = XML_DECLARATION + answer;
                }
                return new DataMessage(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new TransferException(TransferException.Type.RECEIVE, ex);
            }
        }

        @Override
        protected void send(MibMessage message, RequestCallback callback) {
            MibMessage answer;
            try {
                answer = sendAndReceiveIntern(message);
            } catch (TransferException ex) {
                callback.onError(null, ex);
                return;
            }
            callback.onResponseReceived(null, new Response(answer));
        }

        @Override
        public void closeInternals() {
            session.close();
            connection.close();
        }

        /**
         * Writes one framed message and reads the next one (the first read is the server hello).
         */
        private synchronized String exchange(byte[] data, int timeoutMs) throws IOException {
            out.write(data);
            out.write(END_OF_MESSAGE);
            out.flush();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The last bytes read, to spot the delimiter without copying what was received.
            byte[] tail = new byte[END_OF_MESSAGE.length];
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (received.size() < END_OF_MESSAGE.length || !Arrays.equals(tail, END_OF_MESSAGE)
                    || skipStaleAnswer(received)) {
                if (in.available() > 0) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("NETCONF session closed");
                    }
                    received.write(b);
                    System.arraycopy(tail, 1, tail, 0, tail.length - 1);
                    tail[tail.length - 1] = (byte) b;
                } else if (System.nanoTime() - deadline > 0) {
                    staleAnswers++;
                    throw new IOException("No NETCONF answer within " + timeoutMs + " ms");
                } else {
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted", ex);
                    }
                }
            }
            byte[] bytes = received.toByteArray();
            String answer = new String(bytes, 0, bytes.length - END_OF_MESSAGE.length, StandardCharsets.UTF_8);
            LOGGER.log(Level.FINEST, "NETCONF received: {0}", answer);
            return answer;
        }

        /**
         * Drops a complete message that answers an earlier, timed out request.
         */
        private boolean skipStaleAnswer(ByteArrayOutputStream received) {
            if (staleAnswers == 0) {
                return false;
            }
            staleAnswers--;
            received.reset();
            return true;
        }
    }
}
