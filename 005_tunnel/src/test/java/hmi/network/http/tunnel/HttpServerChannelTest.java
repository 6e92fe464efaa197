/*
 * Speaks raw HTTP to a LoopbackServer over one socket and checks the server channel's answers in
 * turn: /login is handled by its pre-processor, a CORS preflight is answered, PUT is refused with
 * 405, and GET reaches the model.
 */
package hmi.network.http.tunnel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.HttpMessage;
import hmi.network.http.HttpMessage.Method;
import hmi.network.http.HttpMessage.StatusCode;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class HttpServerChannelTest {

    /**
     * Writes one complete request and parses exactly one response from the same stream, so several
     * exchanges can share the connection in order.
     */
    private static HttpMessage exchange(Socket socket, HttpMessage request) throws Exception {
        socket.getOutputStream().write(request.getCompleteMsg());
        return new HttpMessage(socket.getInputStream());
    }

    @Test
    void answersPreProcessorUrisPreflightAndUnsupportedMethods() throws Exception {
        try (LoopbackServer server = new LoopbackServer(); Socket socket = server.connect()) {
            HttpMessage login = HttpMessage.buildRequestMessage(Method.POST, "/login");
            login.setContent("user:secret".getBytes(UTF_8));
            HttpMessage loggedIn = exchange(socket, login);
            // The fresh server has had no logins yet, so the first key handed out is "key1".
            assertEquals("key1", new String(loggedIn.getContentData(), UTF_8));
            assertEquals("Demo WebServer for WebIf-Test", loggedIn.getRequestProperty("server"));

            HttpMessage preflight = HttpMessage.buildRequestMessage(Method.OPTIONS, "/login");
            preflight.setRequestProperty("Origin", "http://ui.example");
            preflight.setRequestProperty("Access-Control-Request-Method", "POST");
            HttpMessage allowed = exchange(socket, preflight);
            assertEquals(StatusCode.ST_SUCCESS_OK, allowed.getStatusCode());
            assertEquals("*", allowed.getRequestProperty("access-control-allow-origin"));
            assertEquals("POST,GET", allowed.getRequestProperty("access-control-allow-methods"));

            HttpMessage put = exchange(socket, HttpMessage.buildRequestMessage(Method.PUT, "/echo"));
            assertEquals(StatusCode.CT_METHOD_NOT_ALLOWED, put.getStatusCode());
            assertEquals("POST,GET", put.getRequestProperty("allow"));

            HttpMessage echo = exchange(socket, HttpMessage.buildRequestMessage(Method.GET, "/echo"));
            // A GET built without content carries no body, so the echo ends with the space that
            // precedes the empty body.
            assertEquals("echo /echo ", new String(echo.getContentData(), UTF_8));
        }
    }
}
