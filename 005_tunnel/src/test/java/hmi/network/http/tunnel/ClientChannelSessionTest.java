/*
 * Drives an HttpClientChannel over a LoopbackServer through login with a key session handler, one
 * request and close with logout, and then through a refused login. The channel gets its socket and
 * session handler before login. After a close or a refused login, any further request throws
 * TransferException.
 */
package hmi.network.http.tunnel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.tunnel.LoopbackServer.KeySessionHandler;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.TransferException;
import org.junit.jupiter.api.Test;

/**
 * The session lifecycle of ClientChannelAdapter, run through an HttpClientChannel.
 */
class ClientChannelSessionTest {

    @Test
    void logsInRequestsAndLogsOut() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(server.connect());
            // The key "secret" is accepted by the server; the second test uses "wrong" to be
            // refused.
            channel.setSessionHandler(new KeySessionHandler("secret"));
            // login returns the values the server issued, here the session key "key1".
            assertEquals("key1", channel.login().get("session-key"));
            // The server answers with "echo", the request URI and the body, which arrive decoded
            // through getData.
            assertEquals("echo /data q", new String(channel.sendAndReceive(new HttpTunnelMessage("/data", "q".getBytes(UTF_8))).getData(), UTF_8));
            channel.close();
            // Closing the channel sends exactly one logout to the server.
            assertEquals(1, server.logouts.get());
            // Once closed, a request fails with type NOT_CONNECTED.
            assertEquals(TransferException.Type.NOT_CONNECTED,
                    assertThrows(TransferException.class, () -> channel.sendAndReceive(new HttpTunnelMessage("/data", new byte[0]))).getType());
        }
    }

    @Test
    void reportsRefusedLoginAndClosesChannel() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(server.connect());
            channel.setSessionHandler(new KeySessionHandler("wrong"));
            // A refused key gives AUTHORIZATION_FAILED, and the channel is closed, so the next
            // request fails as well.
            assertEquals(LoginException.Type.AUTHORIZATION_FAILED, assertThrows(LoginException.class, channel::login).getType());
            assertThrows(TransferException.class, () -> channel.sendAndReceive(new HttpTunnelMessage("/data", new byte[0])));
        }
    }
}
