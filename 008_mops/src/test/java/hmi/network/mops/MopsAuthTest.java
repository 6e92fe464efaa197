/*
 * Drives /mops_login, /mops_changePassword and /mops_logout over one socket against a TestServer
 * whose authenticator supplier hands every connection a MopsServerAuthenticator over this test's
 * Accounts. Each parameterized test runs once per AuthenticatorFactory.Format and builds its
 * requests with the same codec it uses to parse the answers. Whether a session key is accepted is
 * checked through a /mops_data read, which answers 200 for a valid key and 401 otherwise.
 */
package hmi.network.mops;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.http.HttpMessage;
import hmi.network.http.HttpMessage.StatusCode;

import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * /mops_login, /mops_changePassword and /mops_logout in both mops-auth formats, through the
 * codecs and message generator the MOPS client uses.
 */
class MopsAuthTest {

    /**
     * JUnit creates a new test instance for each test method by default, so a password change or
     * change requirement made in one test does not carry into the next.
     */
    private final MopsServerAuthenticator.Accounts accounts = new MopsServerAuthenticator.Accounts("admin", "private");
    private TestServer server;
    private Socket socket;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
        // The supplier captures this test's accounts, so requirePasswordChange called later in a
        // test is seen by the server's authenticator.
        server.server.setServerAuthenticator(() -> new MopsServerAuthenticator(accounts));
        server.start();
        socket = server.connect();
    }

    @AfterEach
    void stop() throws Exception {
        socket.close();
        server.close();
    }

    private static String body(HttpMessage msg) throws Exception {
        return new String(msg.getContentData(), UTF_8);
    }

    /**
     * Reads the SNMPv2-MIB system group with the given key, used only for its status code.
     */
    private HttpMessage data(String key) throws Exception {
        TestServer.Request get = server.new Request(false);
        get.node("SNMPv2-MIB", "system");
        return TestServer.exchange(socket, TestServer.dataMessage(get.text(), key));
    }

    @ParameterizedTest
    @EnumSource(AuthenticatorFactory.Format.class)
    void logsInAndOutAndRefusesWrongPassword(AuthenticatorFactory.Format format) throws Exception {
        MopsAuthenticator codec = AuthenticatorFactory.getAuthenticator(format, TestServer.DOC_HELPER);
        MopsAuthenticatorMessageGenerator generator = new MopsAuthenticatorMessageGenerator(codec);

        // A wrong password gets a bare 401 with an empty body, unlike a required password change,
        // which carries a pwchange-request.
        HttpMessage refused = TestServer.exchange(socket, generator.buildLoginMsg("admin", "wrong", "test"));
        assertEquals(StatusCode.CT_UNAUTHORIZED, refused.getStatusCode());
        assertEquals("Mops realm=mops", refused.getRequestProperty("WWW-Authenticate"));
        assertEquals(0, refused.getContent().length);

        HttpMessage ok = TestServer.exchange(socket, generator.buildLoginMsg("admin", "private", "test"));
        assertEquals(StatusCode.ST_SUCCESS_OK, ok.getStatusCode());
        MopsAuthenticatorUtils.LoginResponse login = codec.parseLoginOk(body(ok));
        assertEquals("Mops", login.getAuthType());
        assertEquals(StatusCode.ST_SUCCESS_OK, data(login.getSessionKey()).getStatusCode());

        HttpMessage logout = generator.buildLogoutMsg();
        // Logout finds the session through the "Mops <key>" authorization header, and removing it
        // makes the same key fail on the next read.
        logout.setRequestProperty("authorization", "Mops " + login.getSessionKey());
        assertEquals(StatusCode.ST_SUCCESS_OK, TestServer.exchange(socket, logout).getStatusCode());
        assertEquals(StatusCode.CT_UNAUTHORIZED, data(login.getSessionKey()).getStatusCode());
    }

    @ParameterizedTest
    @EnumSource(AuthenticatorFactory.Format.class)
    void changesRequestedPassword(AuthenticatorFactory.Format format) throws Exception {
        MopsAuthenticator codec = AuthenticatorFactory.getAuthenticator(format, TestServer.DOC_HELPER);
        MopsAuthenticatorMessageGenerator generator = new MopsAuthenticatorMessageGenerator(codec);
        // Set before the login, so correct credentials are answered 401 with a pwchange-request
        // body that the codec recognises.
        accounts.requirePasswordChange("admin");

        HttpMessage requested = TestServer.exchange(socket, generator.buildLoginMsg("admin", "private", "test"));
        assertEquals(StatusCode.CT_UNAUTHORIZED, requested.getStatusCode());
        assertTrue(codec.parsePasswordChangeRequest(body(requested)));

        // A wrong current password is refused, and the change requirement stays in place.
        HttpMessage failed = TestServer.exchange(socket, generator.buildPasswordChangeMsg("admin", "wrong", "secret"));
        assertFalse(codec.parsePasswordChangeResponse(body(failed)));
        HttpMessage changed = TestServer.exchange(socket, generator.buildPasswordChangeMsg("admin", "private", "secret"));
        assertTrue(codec.parsePasswordChangeResponse(body(changed)));

        // After the change, the old password is refused and only the new one yields a working
        // session.
        assertEquals(StatusCode.CT_UNAUTHORIZED, TestServer.exchange(socket, generator.buildLoginMsg("admin", "private", "test")).getStatusCode());
        HttpMessage ok = TestServer.exchange(socket, generator.buildLoginMsg("admin", "secret", "test"));
        assertEquals(StatusCode.ST_SUCCESS_OK, data(codec.parseLoginOk(body(ok)).getSessionKey()).getStatusCode());
    }
}
