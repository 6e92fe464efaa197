/*
 * Checks that failures reach the caller through the futures of table refreshes and writes, and
 * only the future of the request that failed. assertCause unwraps each one from its
 * ExecutionException. The cases are timeouts against local sockets that never answer, error PDUs
 * from the agent for a wrong v3 password and for a write with a read-only community, and closing
 * one channel of a shared MultiChannelHandler while another keeps working.
 */
package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.snmp.Snmpd;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Job 3: errors reach the callback, and only the callback of their own channel. */
class SnmpErrorTest extends SnmpdTestBase {

    @Test
    void timeoutsOfAWrongCommunityAndASilentAgentReachTheirOwnCallback() throws Exception {
        // Both sockets are bound but never read, so requests sent to them are never answered.
        try (DatagramSocket silent = new DatagramSocket(0); DatagramSocket slow = new DatagramSocket(0)) {
            CommandRequesterChannel dead = new CommandRequesterChannel(new InetSocketAddress("127.0.0.1", silent.getLocalPort()), 300, 1, handler);
            // patient's refresh is expected to stay pending for the whole test, which is what lets
            // the final assertion prove that the other channels' timeouts were not delivered to
            // it.
            CommandRequesterChannel patient = new CommandRequesterChannel(new InetSocketAddress("127.0.0.1", slow.getLocalPort()), 20_000, 0, handler);
            CompletableFuture<Void> pending = table(patient, community("2c", "public"), "system").refresh();
            assertCause(RequestTimeoutException.class, () -> write(table(dead, community("2c", "private"), "system", "sysContact"),
                    "sysContact", "nobody").get(5, TimeUnit.SECONDS));
            // A wrong community is expected to surface as a timeout rather than as an error PDU,
            // here on the shared channel to the real agent.
            assertCause(RequestTimeoutException.class, () -> table(channel, community("2c", "wrong"), "system").refresh().get(5, TimeUnit.SECONDS));
            assertFalse(pending.isDone(), "another channel's timeout reached this one");
        }
    }

    @Test
    void wrongPasswordAndReadOnlyCommunityGiveErrorPdus() throws Exception {
        // The user exists but the password is wrong; the agent answers with an error PDU, which
        // the provider fails with as ErrorPduException.
        ErrorPduException e = assertCause(ErrorPduException.class, () -> refresh(channel, user("shaaes", "SHA", "AES128", "wrongpass1"), "system"));
        assertEquals("authorizationError", e.getErrorPdu().getErrorStatusText());
        e = assertCause(ErrorPduException.class, () -> write(table(channel, community("2c", "public"), "system", "sysContact"),
                "sysContact", "nobody").get(10, TimeUnit.SECONDS));
        assertEquals("noAccess", e.getErrorPdu().getErrorStatusText());
        // With noAccess, the test expects the exception to name the test module's error-return
        // variable and to carry the write-rejected parameter.
        assertEquals("TEST_SPINLOCK_MIB.hmMgmtSESErrorReturn", e.getExtendedErrorMibVariableName());
        assertEquals(List.of("write-rejected"), e.getParameterList());
    }

    @Test
    void closingOneChannelKeepsTheSharedHandlerForTheOthers() throws Exception {
        MultiChannelHandler shared = new MultiChannelHandler(1, -1);
        try {
            CommandRequesterChannel open = new CommandRequesterChannel(snmpd.address(), 500, 1, shared);
            // This second channel on the shared handler points at port 9 on loopback and is closed
            // at once; the callback ignores the outcome, because only the effect on the other
            // channel is checked.
            new CommandRequesterChannel(new InetSocketAddress("127.0.0.1", 9), 300, 0, shared).close(new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(Exception caught) {
                }
            });
            // A scalar group reads as a single entry, so a size of 1 shows that the open channel
            // still works through the shared handler.
            assertEquals(1, refresh(open, community("2c", "public"), "system").getEntryList().size());
        } finally {
            shared.shutdown();
        }
    }

    /**
     * Fails unless the call throws ExecutionException, as Future.get does, and unless its cause is
     * of the given type; it returns that cause for further checks.
     */
    private static <T extends Exception> T assertCause(Class<T> type, Executable call) {
        return assertInstanceOf(type, assertThrows(ExecutionException.class, call).getCause());
    }
}
