/*
 * Runs an HTTP test server on a free loopback port. An acceptor thread hands each accepted socket
 * to its own HttpServerChannel on a daemon worker, which passes /login and /logout to
 * SessionAuthenticator and other requests to respond. Logins add keys to a shared set that respond
 * checks for /data. The test thread reads the counters and can revoke keys or close every accepted
 * socket. KeySessionHandler is the matching client side: it fetches a key by login and attaches it
 * to requests.
 */
package hmi.network.http.tunnel;

import static java.nio.charset.StandardCharsets.UTF_8;

import hmi.network.http.HttpMessage;
import hmi.network.http.HttpMessage.StatusCode;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test peer: an HttpServerChannel per connection accepted on 127.0.0.1, with a model that echoes
 * "/data" for a valid session key, answers "/busy" once with 503 and "/limit" with 429, and a
 * pre-processor that logs in ("user:secret") and out on "/login" and "/logout".
 */
class LoopbackServer implements AutoCloseable {

    /**
     * Copy-on-write because the acceptor thread adds sockets while the test thread iterates in
     * dropConnections. Closed sockets are never removed, so the size counts every connection ever
     * accepted.
     */
    final List<Socket> accepted = new CopyOnWriteArrayList<>();
    /**
     * Counts successful logins and also numbers the keys, so the nth login hands out "key" + n.
     */
    final AtomicInteger logins = new AtomicInteger();
    final AtomicInteger logouts = new AtomicInteger();
    /**
     * Written by every worker thread and cleared by the test thread, hence a concurrent set.
     */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    /**
     * Only the first /busy call reads 0 from getAndIncrement, so only that call gets 503.
     */
    private final AtomicInteger busyCalls = new AtomicInteger();
    /**
     * Port 0 lets the system pick a free port, which connect reads back; the socket is bound to
     * loopback only, with a backlog of 50.
     */
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    LoopbackServer() throws IOException {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // Blocks until a client connects; closing serverSocket makes it throw, which
                    // ends the loop.
                    Socket socket = serverSocket.accept();
                    accepted.add(socket);
                    HttpServerChannel channel = new HttpServerChannel(this::respond, socket.getInputStream(), socket.getOutputStream());
                    channel.addPreProcessor(new SessionAuthenticator());
                    Thread worker = new Thread(channel);
                    // Daemon threads do not keep the JVM running once the tests are done.
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException closed) {
                // server closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    Socket connect() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
    }

    void revokeKeys() {
        keys.clear();
    }

    void dropConnections() throws IOException {
        for (Socket socket : accepted) {
            socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        // The listener closes first so no new connection can be accepted while the open ones are
        // being dropped.
        serverSocket.close();
        dropConnections();
    }

    private MibMessage respond(MibMessage request) throws IOException {
        HttpTunnelMessage msg = (HttpTunnelMessage) request;
        switch (msg.getRequestURI()) {
            case "/busy":
                if (busyCalls.getAndIncrement() == 0) {
                    return status(StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE);
                }
                break;
            case "/limit":
                return status(StatusCode.CT_TOO_MANY_REQUESTS);
            case "/data":
                // String.valueOf turns a missing header into "null", which never matches a stored
                // key because keys are "key" + n, so a request without a key gets 401.
                if (!keys.contains(String.valueOf(msg.getRequestProperty("authorization")))) {
                    return status(StatusCode.CT_UNAUTHORIZED);
                }
                break;
            default:
        }
        // Example: "/echo" with body "a" gives "echo /echo a"; an empty body leaves a trailing
        // space.
        return new HttpTunnelMessage(("echo " + msg.getRequestURI() + " " + new String(msg.getData(), UTF_8)).getBytes(UTF_8));
    }

    private static HttpTunnelMessage status(StatusCode code) throws IOException {
        return new HttpTunnelMessage(HttpMessage.buildResponseMessage(code));
    }

    /**
     * Non-static so it can reach the outer keys and counters.
     */
    private class SessionAuthenticator extends Authenticator {

        @Override
        public ProcessResponse process(HttpMessage message) throws IOException {
            if (message.getRequestURI().equals("/logout")) {
                logouts.incrementAndGet();
                keys.remove(message.getRequestProperty("authorization"));
                return ProcessResponse.buildProcessed(HttpMessage.buildResponseMessage(StatusCode.ST_SUCCESS_OK));
            }
            // Any request other than /logout is treated as a login; a body that is not exactly
            // "user:secret" gets 401 and no key.
            if (!"user:secret".equals(new String(message.getContentData(), UTF_8))) {
                return ProcessResponse.buildProcessed(HttpMessage.buildResponseMessage(StatusCode.CT_UNAUTHORIZED));
            }
            String key = "key" + logins.incrementAndGet();
            keys.add(key);
            return ProcessResponse.buildProcessed(new HttpMessage(StatusCode.ST_SUCCESS_OK, key.getBytes(UTF_8)));
        }

        @Override
        public List<String> getRequestURIs() {
            return List.of("/login", "/logout");
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Client side of the session: logs in with its password and sends the key with each request.
     */
    static class KeySessionHandler extends ClientChannel.SessionHandler {

        private final String password;
        /**
         * Volatile so that a key written by one thread is visible to whichever thread builds the
         * next request.
         */
        private volatile String key;

        KeySessionHandler(String password) {
            this.password = password;
        }

        @Override
        public boolean hasSession() {
            return key != null;
        }

        @Override
        public void authFailure() {
            // Clearing the key makes hasSession false and stops preRequest from sending the
            // rejected key.
            key = null;
        }

        @Override
        public void preRequest(MibMessage request) {
            // Without a key no header is set, and the server then answers /data with 401.
            if (key != null) {
                ((HttpMessage) request).setRequestProperty("authorization", key);
            }
        }

        @Override
        public MibMessage buildLoginMsg(InetSocketAddress address) {
            // The address is not used; with password "secret" the body matches what
            // SessionAuthenticator accepts.
            return new HttpTunnelMessage("/login", ("user:" + password).getBytes(UTF_8));
        }

        @Override
        public Map<String, String> postLogin(MibMessage response) throws LoginException {
            try {
                // The login response body is the key itself, such as "key1"; a body that cannot be
                // read is reported as a RECEIVE login failure.
                key = new String(response.getData(), UTF_8);
            } catch (IOException e) {
                throw new LoginException(LoginException.Type.RECEIVE, e);
            }
            return Map.of("session-key", key);
        }

        @Override
        public MibMessage buildLogoutMsg(InetSocketAddress address) {
            // The key travels in the authorization header that preRequest sets, and the server
            // uses that header to remove it.
            return new HttpTunnelMessage("/logout", new byte[0]);
        }

        @Override
        public void postLogout(MibMessage response) {
            key = null;
        }
    }
}
