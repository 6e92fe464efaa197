/*
 * Runs MultiChannelHandler against one net-snmp agent that is started once for the whole class,
 * while each test gets a fresh handler with two listeners. Requests go in through addToQueue with
 * a destination, a timeout in milliseconds and a retry count. Results come back as events on the
 * listeners' received and timedOut queues. Tests poll those queues with a time bound, so a lost
 * event fails the test instead of hanging it.
 */
package hmi.network.snmp;

import static hmi.network.snmp.Snmpd.get;
import static hmi.network.snmp.Snmpd.v3;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.*;

/** MultiChannelHandler against a private snmpd (see {@link Snmpd}). */
class MultiChannelHandlerTest {

    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    /**
     * Static because the agent costs a process start and a readiness wait; it is shared by all
     * tests and stopped in stopAgent.
     */
    private static Snmpd snmpd;
    private final Events events = new Events();
    private final Events other = new Events();
    private MultiChannelHandler handler;

    @BeforeAll
    static void startAgent() throws Exception {
        snmpd = Snmpd.start();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        snmpd.close();
    }

    @BeforeEach
    void open() throws Exception {
        handler = new MultiChannelHandler(1, -1);
        handler.addAsyncListener(events);
        handler.addAsyncListener(other);
    }

    @AfterEach
    void close() {
        handler.shutdown();
    }

    /**
     * Registering two listeners in open lets a test check that every listener is handed each
     * answer, not just the first.
     */
    @Test
    void v2cGetHasAFreshRequestIdPerSendAndReachesEveryListener() throws Exception {
        MessageV2c msg = new MessageV2c(get(SYS_DESCR), OctetString.valueOf("public"));
        int firstId = answer(msg).getRequestId();
        NonTrapPDU response = answer(msg);
        // The same MessageV2c object is sent twice. The second answer's ID differs from the first
        // and equals the ID now stored in msg's PDU, which shows that each send writes a new
        // request ID into the message.
        assertNotEquals(firstId, response.getRequestId());
        assertEquals(msg.getNonTrapPDU().getRequestId(), response.getRequestId());
        assertTrue(response.getVarBindList().get(0).getOctetStringValue().toDisplayString().startsWith("Linux"));
        // Two sends give two answers, and each must also reach the second listener, so two polls
        // are needed.
        assertNotNull(other.received.poll(5, TimeUnit.SECONDS));
        assertNotNull(other.received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void v3ShaAesGetMd5DesGetBulkAndWrongPassword() throws Exception {
        NonTrapPDU response = answer(v3(get(SYS_DESCR), "shaaes", "SHA", "AES128", Snmpd.AUTH_PASSWORD));
        assertEquals(0, response.getErrorStatus());
        assertTrue(response.getVarBindList().get(0).getValueAsString().startsWith("Linux"));

        // A GETBULK with non-repeaters 0, max-repetitions 20 and one binding yields exactly 20
        // bindings, starting in the first ifEntry column.
        response = answer(v3(Snmpd.bulk(), "md5des", "MD5", "DES", Snmpd.AUTH_PASSWORD));
        assertEquals(0, response.getErrorStatus());
        assertEquals(20, response.getVarBindList().size());
        assertTrue(response.getVarBindList().get(0).getName().beginsWith(new Oid("1.3.6.1.2.1.2.2.1.1")));

        // With a wrong authentication password the expected result is a Report carrying
        // authorizationError, not a timeout.
        response = answer(v3(get(SYS_DESCR), "shaaes", "SHA", "AES128", "wrongpass1"));
        assertEquals(PDU.REPORT, response.getType());
        assertEquals("authorizationError", response.getErrorStatusText());
    }

    @Test
    void wrongCommunityAndSilentPortTimeOutAfterRetries() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0)) {
            InetSocketAddress nobody = new InetSocketAddress("127.0.0.1", silent.getLocalPort());
            long start = System.nanoTime();
            // Each request allows 200 ms per try and 2 retries, so 3 tries take at least 600 ms
            // before its timeout. The agent gives the wrong community no answer, so that request
            // times out like the silent port does.
            handler.addToQueue(new MessageV2c(get(SYS_DESCR), OctetString.valueOf("wrong")), snmpd.address(), 200, 2);
            handler.addToQueue(new MessageV1(get(SYS_DESCR), OctetString.valueOf("public")), nobody, 200, 2);
            Msg first = events.timedOut.poll(5, TimeUnit.SECONDS);
            Msg second = events.timedOut.poll(5, TimeUnit.SECONDS);
            long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // Different destinations prove that both requests were reported, rather than one
            // reported twice.
            assertNotEquals(first.getDestinationAddress(), second.getDestinationAddress());
            assertNull(second.getReceivedMsg());
            // The 3000 ms ceiling leaves room for scheduling while still catching extra retries.
            assertTrue(millis >= 600 && millis < 3000, millis + " ms");
            assertTrue(events.received.isEmpty());
        }
    }

    @Test
    void unresolvableHostIsReportedAsTimedOut() throws Exception {
        // "[::1" (no closing bracket) fails to resolve at once, without waiting for DNS
        handler.addToQueue(new MessageV2c(get(SYS_DESCR), OctetString.valueOf("public")),
                InetSocketAddress.createUnresolved("[::1", 161), 100, 0);
        // Timeout 100 ms with no retries; polling for 2 s checks that the failure is still
        // delivered as a timed-out event with no answer.
        Msg msg = events.timedOut.poll(2, TimeUnit.SECONDS);
        assertNotNull(msg, "request to an unresolvable host never reported");
        assertNull(msg.getReceivedMsg());
    }

    /** Sends to snmpd and returns the answer's PDU. */
    private NonTrapPDU answer(Message request) throws InterruptedException {
        handler.addToQueue(request, snmpd.address(), 1000, 2);
        Msg msg = events.received.poll(10, TimeUnit.SECONDS);
        // Includes the timedOut queue in the failure message, showing whether the request expired
        // instead of being lost.
        assertNotNull(msg, "no answer; timed out: " + events.timedOut);
        assertEquals(snmpd.address(), msg.getDestinationAddress());
        return msg.getReceivedMsg().getNonTrapPDU();
    }

    /**
     * Collects every message of each event into thread-safe queues that the test thread polls.
     */
    private static final class Events implements AsyncListener {
        final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
        final BlockingQueue<Msg> timedOut = new LinkedBlockingQueue<>();

        @Override
        public void msgReceived(AsyncEvent e) {
            received.addAll(e.msgList);
        }

        @Override
        public void msgTimedOut(AsyncEvent e) {
            timedOut.addAll(e.msgList);
        }
    }
}
