/*
 * Drives an HttpClientChannel against a LoopbackServer over a loopback socket, covering plain
 * synchronous and asynchronous exchanges, retry after 503, reconnection after the server closes
 * its sockets, login again after 401, and the exceptions each failure yields. Each test uses fresh
 * field instances, and stop closes the channel and then the server.
 */
package hmi.network.http.tunnel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.tunnel.LoopbackServer.KeySessionHandler;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.TransferException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpClientChannelTest {

    private final LoopbackServer server = new LoopbackServer();
    private final HttpClientChannel channel = new HttpClientChannel();

    /**
     * Exists to declare the IOException the LoopbackServer field initializer may throw, since Java
     * requires every constructor to declare the checked exceptions of instance initializers.
     */
    HttpClientChannelTest() throws Exception {
    }

    @AfterEach
    void stop() throws Exception {
        channel.closeInternals();
        server.close();
    }

    private static HttpTunnelMessage post(String uri, String body) {
        return new HttpTunnelMessage(uri, body.getBytes(UTF_8));
    }

    private static String text(MibMessage msg) throws Exception {
        return new String(msg.getData(), UTF_8);
    }

    @Test
    void exchangesRequestsSyncAndAsync() throws Exception {
        channel.setSocket(server.connect());
        // The server answers "echo <uri> <body>", so body "a" reads back as "echo /echo a".
        assertEquals("echo /echo a", text(channel.sendAndReceive(post("/echo", "a"))));
        assertEquals("echo /echo b", new String(channel.executeAsync(post("/echo", "b")).get(5, TimeUnit.SECONDS).getText(), UTF_8));
    }

    @Test
    void retriesServiceUnavailableAndReconnectsDroppedSocket() throws Exception {
        channel.setAutoReconnect(true);
        channel.setSocket(server.connect());
        // The first /busy call gets 503 and later ones get the echo, so this echo means the
        // channel sent the request again.
        assertEquals("echo /busy x", text(channel.sendAndReceive(post("/busy", "x"))));
        server.dropConnections();
        assertEquals("echo /echo y", text(channel.sendAndReceive(post("/echo", "y"))));
        // Closed sockets stay in the list, so two means the first connection plus exactly one
        // reconnect.
        assertEquals(2, server.accepted.size());
    }

    @Test
    void logsInAgainOnUnauthorizedForListedUri() throws Exception {
        channel.setSocket(server.connect());
        channel.setSessionHandler(new KeySessionHandler("secret"));
        channel.setAutoRelogin(true, "/data");
        // Password "secret" makes the login body "user:secret", which the fresh server accepts and
        // answers with "key1".
        channel.login();
        assertEquals("echo /data 1", text(channel.sendAndReceive(post("/data", "1"))));
        // With no key valid, /data answers 401; the echo expected here means the channel logged in
        // again and repeated the request, since "/data" is listed.
        server.revokeKeys();
        assertEquals("echo /data 2", text(channel.sendAndReceive(post("/data", "2"))));
        server.revokeKeys();
        assertEquals("echo /data 3", text(channel.executeAsync(post("/data", "3")).get(5, TimeUnit.SECONDS).getMibMessage()));
        // One explicit login plus one re-login after each of the two revocations.
        assertEquals(3, server.logins.get());
    }

    @Test
    void reportsErrorsWithoutHanging() throws Exception {
        TransferException notConnected = assertThrows(TransferException.class, () -> channel.sendAndReceive(post("/echo", "")));
        // No socket is set yet, so there is no HTTP status and the message ends in null.
        assertEquals("NOT_CONNECTED HTTP-Statuscode: null", notConnected.getMessage());
        ExecutionException noSocket = assertThrows(ExecutionException.class,
                () -> channel.executeAsync(post("/echo", "")).get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalStateException.class, noSocket.getCause());

        channel.setSocket(server.connect());
        TransferException limited = assertThrows(TransferException.class, () -> channel.sendAndReceive(post("/limit", "")));
        assertEquals(429, limited.httpStatusCode);
        ExecutionException unauthorized = assertThrows(ExecutionException.class,
                () -> channel.executeAsync(post("/data", "")).get(5, TimeUnit.SECONDS));
        assertEquals(401, ((RequestException) unauthorized.getCause()).getHttpStatusCode());

        server.dropConnections();
        // Bounds the wait on the dropped connection so the failure shows as a RECEIVE error
        // instead of blocking the test.
        channel.setReadTimeout(500);
        TransferException lost = assertThrows(TransferException.class, () -> channel.sendAndReceive(post("/echo", "")));
        assertEquals(TransferException.Type.RECEIVE, lost.getType());
    }
}
