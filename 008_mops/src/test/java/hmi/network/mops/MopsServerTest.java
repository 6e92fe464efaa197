/*
 * Exercises a MopsServer started by TestServer over loopback sockets. One test reads the served
 * MIB definitions back into a fresh Mib and compares them with the tables the server was built
 * from. One drives the fault settings through assertStatuses, and one talks to the server over
 * TLS. Each test closes its TestServer in try-with-resources, which stops the server even when an
 * assertion fails.
 */
package hmi.network.mops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hmi.network.http.HttpMessage;
import hmi.network.http.HttpMessage.StatusCode;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.mib.Mib;
import hmi.network.mib.MibDefLoader;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.table.MibTable;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The MopsServer itself: metadata, fault knobs and TLS.
 */
class MopsServerTest {

    /**
     * Offers gzip or deflate; the first test expects the server to pick gzip, so changing this
     * header changes that assertion.
     */
    private static HttpMessage metadataRequest() {
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/mibs.xml");
        msg.setRequestProperty("accept-encoding", "gzip, deflate");
        return msg;
    }

    /**
     * Turns the columns into one string of names in order, so assertEquals compares names and
     * order together and prints both full lists on failure.
     */
    private static String names(ObjectType[] columns) {
        return Arrays.toString(Arrays.stream(columns).map(ObjectType::getName).toArray());
    }

    @Test
    void servesMibsXmlThatReadsBackIntoTheSameTables() throws Exception {
        try (TestServer server = new TestServer().start(); Socket socket = server.connect()) {
            HttpMessage reply = TestServer.exchange(socket, metadataRequest());
            assertEquals(StatusCode.ST_SUCCESS_OK, reply.getStatusCode());
            assertEquals("gzip", reply.getRequestProperty("content-encoding"));

            Mib mib = new Mib();
            // The reply body is parsed as MIB definition XML and copied into an empty Mib, so
            // every table rebuilt below comes only from what the server sent.
            MibUtils.transfer(mib, MibDefLoader.parseXML(null, new InputSource[] {new InputSource(new ByteArrayInputStream(reply.getContent()))}), false);
            for (MibTable served : server.tables) {
                // Rebuilds the served table from the read-back Mib by name and parent namespace,
                // giving an independent copy to compare with the served one.
                MibTable read = new MibTable(mib, new ObjectName(served.getName(), served.getParentAttribute().getNamespace()), null);
                assertEquals(names(served.getAttributes()), names(read.getAttributes()));
                assertEquals(served.getParentAttribute().getObjectId(), read.getParentAttribute().getObjectId());
                // Only tables whose served form has a row-status column are checked for it.
                if (served.getRowStatusAttribute() != null) {
                    assertEquals(served.getRowStatusAttribute().getName(), read.getRowStatusAttribute().getName());
                }
            }
            // Index lists are compared on their own, because the column-name check above does not
            // cover which columns index the table.
            assertEquals(((ObjectType) TestServer.MIB.getMibAttribute("vacmSecurityToGroupEntry")).getIndexList(),
                    ((ObjectType) mib.getMibAttribute("vacmSecurityToGroupEntry")).getIndexList());
        }
    }

    /** Starts a server with the knobs set, then sends the requests on one connection. */
    private static void assertStatuses(Consumer<MopsServer> knobs, HttpMessage[] requests, StatusCode... expected) throws Exception {
        // The server is not started yet, so the knobs are set before start. Only as many requests
        // as expected statuses are sent; one expected status sends just the first of three
        // requests.
        try (TestServer server = new TestServer()) {
            knobs.accept(server.server);
            server.start();
            try (Socket socket = server.connect()) {
                for (int i = 0; i < expected.length; i++) {
                    // The 1-based request number in the message tells which exchange on the shared
                    // connection failed.
                    assertEquals(expected[i], TestServer.exchange(socket, requests[i]).getStatusCode(), "request " + (i + 1));
                }
            }
        }
    }

    @Test
    void faultKnobsAnswerAsSet() throws Exception {
        HttpMessage[] three = {metadataRequest(), metadataRequest(), metadataRequest()};
        // One expected status means only the first of the three requests is sent for this knob and
        // the next.
        assertStatuses(s -> s.setNotFoundMetaData(true), three, StatusCode.CT_NOT_FOUND);
        assertStatuses(s -> s.setTemporaryRedirectMetaData(true), three, StatusCode.ST_TEMPORARY_REDIRECT);
        // With 2, only the second request is refused; the first and third succeed on the same
        // connection.
        assertStatuses(s -> s.setTooManyRequestErrorOnMsg(2), three, StatusCode.ST_SUCCESS_OK, StatusCode.CT_TOO_MANY_REQUESTS, StatusCode.ST_SUCCESS_OK);
        // With 1, the first request succeeds and the second and third are refused.
        assertStatuses(s -> s.setServiceUnavailableOnMsg(1), three, StatusCode.ST_SUCCESS_OK, StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE,
                StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE);
        // The 6 characters of "<rpc/>" plus 300 spaces make a 306-byte body, above the 200-byte
        // limit. The metadata request after it shows the connection still answers.
        HttpMessage large = TestServer.dataMessage("<rpc/>" + " ".repeat(300), null);
        assertStatuses(s -> s.setMaxMsgSize(200), new HttpMessage[] {large, metadataRequest()}, StatusCode.CT_REQUEST_ENTITY_TOO_LARGE,
                StatusCode.ST_SUCCESS_OK);
    }

    @Test
    void startSecureAnswersOverTls() throws Exception {
        try (TestServer server = new TestServer()) {
            // PKI is switched on before startSecure. Port 0 lets the system pick a free port,
            // which startSecure returns.
            server.server.setUsePKI(true);
            int port = server.server.startSecure(0, new String[] {"TLSv1.2", "TLSv1.3"});
            SSLContext context = SSLContext.getInstance("TLS");
            // TrustAllManager lets the client accept the server's certificate without a trust
            // store.
            context.init(null, new TrustManager[] {new TrustAllManager()}, null);
            try (Socket socket = context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
                socket.setSoTimeout(10000);
                assertEquals(StatusCode.ST_SUCCESS_OK, TestServer.exchange(socket, metadataRequest()).getStatusCode());
                // Metadata is answered without a session key, while a data request without one
                // gets CT_UNAUTHORIZED.
                assertEquals(StatusCode.CT_UNAUTHORIZED, TestServer.exchange(socket, TestServer.dataMessage("", null)).getStatusCode());
            }
        }
    }
}
