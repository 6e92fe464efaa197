package hmi.network.snmp;

import hmi.network.base.asn1.Oid;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends SNMP requests over one UDP socket to any number of destinations and reports answers and
 * timeouts to every registered {@link AsyncListener}, so one handler can serve many channels.
 * <ul>
 * <li>Each send gets a fresh request-id (v3: also the msgID), also when the same Message object is
 * queued again; answers are matched on source address and that id, anything else (stale answers to
 * earlier requests, duplicates) is dropped.</li>
 * <li>Timeout and retries are per request (addToQueue); after the last retry the request is
 * reported through {@link AsyncListener#msgTimedOut}.</li>
 * <li>SNMPv3: the authoritative engine ID, boots and time are discovered once per destination and
 * kept up to date; Reports usmStatsUnknownEngineIDs and usmStatsNotInTimeWindows lead to a resend.
 * Any other Report is delivered through {@link AsyncListener#msgReceived} as the answer, with its
 * error-status set to authorizationError(16) for the USM errors (wrong digest, unknown user,
 * unsupported security level, decryption error) and genErr(5) otherwise, so callers see an
 * error, never an empty result.</li>
 * </ul>
 * All state is kept by a single worker thread, which also calls the listeners.
 */
public class MultiChannelHandler {

    private static final Logger LOGGER = Logger.getLogger(MultiChannelHandler.class.getName());
    private static final Oid USM_STATS = new Oid("1.3.6.1.6.3.15.1.1");
    private static final int UNSUPPORTED_SEC_LEVELS = 1;
    private static final int NOT_IN_TIME_WINDOWS = 2;
    private static final int UNKNOWN_USER_NAMES = 3;
    private static final int UNKNOWN_ENGINE_IDS = 4;
    private static final int WRONG_DIGESTS = 5;
    private static final int DECRYPTION_ERRORS = 6;
    private static final int MAX_REPORT_RESENDS = 3;

    private final int maxOutstandingPerDestination;
    private final int maxQueued;
    private final DatagramSocket socket;
    private final ScheduledExecutorService worker;
    private final List<AsyncListener> listeners = new CopyOnWriteArrayList<>();

    /* touched by the worker thread only */
    private final Map<Integer, Request> pending = new HashMap<>();
    private final Map<InetSocketAddress, Destination> destinations = new HashMap<>();
    private int queued;
    private boolean closed;

    /**
     * Opens a UDP socket on an ephemeral port and starts the receiver and worker threads.
     *
     * @param maxOutstandingPerDestination how many requests to one destination are in flight at a
     *                                     time; later ones wait in FIFO order (≤ 0: no limit)
     * @param maxQueued                    how many requests the handler holds in all (waiting and
     *                                     in flight); a request beyond it is reported at once
     *                                     through msgTimedOut (≤ 0, e.g. -1: no limit)
     * @throws IOException when no socket can be opened
     */
    public MultiChannelHandler(int maxOutstandingPerDestination, int maxQueued) throws IOException {
        this.maxOutstandingPerDestination = maxOutstandingPerDestination;
        this.maxQueued = maxQueued;
        this.socket = new DatagramSocket();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> daemon(r, "snmp-worker"));
        executor.setRemoveOnCancelPolicy(true);
        this.worker = executor;
        daemon(this::receive, "snmp-receiver-" + socket.getLocalPort()).start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Adds a listener; every listener receives every event. */
    public void addAsyncListener(AsyncListener listener) {
        listeners.add(listener);
    }

    /**
     * Queues a request; the outcome arrives at the listeners.
     *
     * @param timeout milliseconds to wait for an answer per try
     * @param retries number of resends after the first try
     * @throws IllegalStateException after {@link #shutdown()}
     */
    public void addToQueue(Message message, InetSocketAddress destination, int timeout, int retries) {
        Objects.requireNonNull(message.getNonTrapPDU(), "PDU");
        Request r = new Request(new Msg(message, Objects.requireNonNull(destination)), message, timeout, retries);
        try {
            worker.execute(guarded(() -> enqueue(r)));
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("MultiChannelHandler is shut down", e);
        }
    }

    /** The executor would swallow exceptions of its tasks silently. */
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "SNMP handler task failed", e);
            }
        };
    }

    /**
     * Closes the socket and stops the threads; requests still held are reported as timed out.
     */
    public void shutdown() {
        try {
            worker.execute(guarded(() -> {
                closed = true;
                socket.close();
                Set<Request> held = new LinkedHashSet<>();
                pending.values().stream().filter(r -> r.msg != null).forEach(held::add);
                destinations.values().forEach(d -> {
                    held.addAll(d.awaitingEngine);
                    held.addAll(d.waiting);
                });
                held.forEach(r -> finish(r, null));
            }));
            worker.shutdown();
        } catch (RejectedExecutionException e) {
            LOGGER.fine("MultiChannelHandler already shut down");
        }
    }

    private void enqueue(Request r) {
        if (closed || (maxQueued > 0 && queued >= maxQueued)) {
            LOGGER.log(Level.WARNING, "Handler closed or queue full ({0} requests), request to {1} refused", new Object[] {queued, r.msg.getDestinationAddress()});
            fire(r.msg, false);
            return;
        }
        queued++;
        InetSocketAddress dest = r.msg.getDestinationAddress();
        if (dest.isUnresolved()) {
            dest = new InetSocketAddress(dest.getHostString(), dest.getPort());
        }
        r.dest = destinations.computeIfAbsent(dest, Destination::new);
        r.dest.waiting.add(r);
        pump(r.dest);
    }

    private void pump(Destination d) {
        while (!closed && (maxOutstandingPerDestination <= 0 || d.outstanding < maxOutstandingPerDestination) && !d.waiting.isEmpty()) {
            Request r = d.waiting.poll();
            d.outstanding++;
            if (r.message instanceof MessageV3 && d.engineId == null) {
                d.awaitingEngine.add(r);
                if (d.discovery == null) {
                    d.discovery = new Request(null, new MessageV3(new NonTrapPDU(PDU.GET)), r.timeout, r.retries);
                    d.discovery.dest = d;
                    transmit(d.discovery);
                }
            } else {
                transmit(r);
            }
        }
    }

    /** Encodes with a fresh id (and the destination's engine for v3) and sends the first try. */
    private void transmit(Request r) {
        Destination d = r.dest;
        pending.remove(r.id, r);
        r.id = NonTrapPDU.nextRequestId();
        r.message.pdu.setRequestId(r.id);
        if (r.message instanceof MessageV3) {
            MessageV3 m = (MessageV3) r.message;
            byte[] engineId = d.engineId == null ? new byte[0] : d.engineId;
            m.setMsgId(r.id);
            m.getUSM().setAuthoritativeEngine(engineId, d.boots, d.currentTime());
            m.setContextEngineId(engineId);
        }
        try {
            r.data = r.message.toCodedByteBuffer();
        } catch (SnmpException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot encode request to " + d.address + ", reported as timed out", e);
            finish(r, null);
            return;
        }
        pending.put(r.id, r);
        r.triesLeft = r.retries;
        send(r);
    }

    private void send(Request r) {
        try {
            socket.send(new DatagramPacket(r.data, r.data.length, r.dest.address));
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Send to {0} failed: {1}", new Object[] {r.dest.address, e});
        }
        r.timer = worker.schedule(guarded(() -> onTimer(r)), Math.max(1, r.timeout), TimeUnit.MILLISECONDS);
    }

    private void onTimer(Request r) {
        if (pending.get(r.id) != r) {
            return;
        }
        if (r.triesLeft-- > 0) {
            LOGGER.log(Level.FINE, "Retry to {0}, id {1}", new Object[] {r.dest.address, String.valueOf(r.id)});
            send(r);
        } else if (r.msg == null) {
            pending.remove(r.id);
            Destination d = r.dest;
            d.discovery = null;
            LOGGER.log(Level.FINE, "Engine discovery at {0} timed out", d.address);
            new ArrayList<>(d.awaitingEngine).forEach(a -> finish(a, null));
        } else {
            finish(r, null);
        }
    }

    /** Ends a user request: received null means timed out. */
    private void finish(Request r, Message received) {
        if (r.timer != null) {
            r.timer.cancel(false);
        }
        pending.remove(r.id, r);
        Destination d = r.dest;
        if (d.awaitingEngine.remove(r) || !d.waiting.remove(r)) {
            d.outstanding--;
        }
        queued--;
        r.msg.setReceivedMsg(received);
        fire(r.msg, received != null);
        pump(d);
    }

    private void fire(Msg msg, boolean received) {
        AsyncEvent event = new AsyncEvent(this, List.of(msg));
        for (AsyncListener l : listeners) {
            try {
                if (received) {
                    l.msgReceived(event);
                } else {
                    l.msgTimedOut(event);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener failed", e);
            }
        }
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                worker.execute(guarded(() -> onDatagram(data, from)));
            } catch (IOException | RejectedExecutionException e) {
                if (!socket.isClosed()) {
                    LOGGER.log(Level.WARNING, "Receive failed", e);
                }
            }
        }
    }

    private void onDatagram(byte[] data, InetSocketAddress from) {
        Message m;
        try {
            m = Message.parseCodedData(data, data.length);
        } catch (SnmpException e) {
            LOGGER.log(Level.FINE, "Undecodable datagram from {0}: {1}", new Object[] {from, e.getMessage()});
            return;
        }
        int id = m instanceof MessageV3 ? ((MessageV3) m).getMsgId() : m.pdu.getRequestId();
        Request r = pending.get(id);
        if (r == null || !r.dest.address.equals(from) || r.message.getVersion() != m.getVersion()) {
            LOGGER.log(Level.FINE, "Dropped unexpected or stale answer from {0}, id {1}", new Object[] {from, String.valueOf(id)});
        } else if (m instanceof MessageV3) {
            onV3(r, (MessageV3) m);
        } else if (m.pdu.getType() == PDU.RESPONSE) {
            finish(r, m);
        }
    }

    private void onV3(Request r, MessageV3 m) {
        Destination d = r.dest;
        if (r.msg == null) {
            // discovery: the Report carries the engine ID (and boots/time)
            if (m.getUSM().getAuthoritativeEngineId().length > 0) {
                r.timer.cancel(false);
                pending.remove(r.id);
                d.discovery = null;
                d.setEngine(m.getUSM());
                new ArrayList<>(d.awaitingEngine).forEach(a -> {
                    d.awaitingEngine.remove(a);
                    transmit(a);
                });
            }
            return;
        }
        MessageV3 sent = (MessageV3) r.message;
        boolean authentic = (m.getFlags() & MessageV3.FLAG_AUTH) != 0;
        try {
            m.unprotect(sent.getUSM());
        } catch (SnmpException e) {
            LOGGER.log(Level.WARNING, "Dropped answer from {0}: {1}", new Object[] {d.address, e.getMessage()});
            return;
        }
        if (m.pdu.getType() == PDU.REPORT) {
            onReport(r, m, authentic);
        } else if (m.pdu.getType() == PDU.RESPONSE && (authentic || !sent.getUSM().isAuthenticated())) {
            if (authentic) {
                d.setEngine(m.getUSM());
            }
            finish(r, m);
        } else {
            LOGGER.log(Level.WARNING, "Dropped unauthenticated answer from {0}", d.address);
        }
    }

    private void onReport(Request r, MessageV3 m, boolean authentic) {
        Oid name = m.pdu.getVarBindList().isEmpty() ? null : m.pdu.getVarBindList().get(0).getName();
        int counter = name != null && name.beginsWith(USM_STATS) && name.getSize() > USM_STATS.getSize()
                ? (int) name.getNodeAt(USM_STATS.getSize()) : 0;
        if ((counter == UNKNOWN_ENGINE_IDS || (counter == NOT_IN_TIME_WINDOWS && authentic))
                && r.reportResends++ < MAX_REPORT_RESENDS) {
            LOGGER.log(Level.FINE, "Report {0} from {1}: resending", new Object[] {name, r.dest.address});
            r.timer.cancel(false);
            r.dest.setEngine(m.getUSM());
            transmit(r);
            return;
        }
        boolean usmError = counter == UNSUPPORTED_SEC_LEVELS || counter == UNKNOWN_USER_NAMES || counter == WRONG_DIGESTS
                || counter == DECRYPTION_ERRORS || counter == NOT_IN_TIME_WINDOWS || counter == UNKNOWN_ENGINE_IDS;
        m.pdu.setErrorStatus(usmError ? NonTrapPDU.AUTHORIZATION_ERROR : NonTrapPDU.GEN_ERR);
        m.pdu.setErrorIndex(0);
        LOGGER.log(Level.WARNING, "SNMPv3 Report {0} from {1} for user {2}: delivered as {3}",
                new Object[] {name, r.dest.address, ((MessageV3) r.message).getUSM().getMsgUserName(), m.pdu.getErrorStatusText()});
        finish(r, m);
    }

    /** One request: a user request (msg set) or an engine discovery probe (msg null). */
    private static final class Request {
        final Msg msg;
        final Message message;
        final int timeout;
        final int retries;
        Destination dest;
        int id;
        byte[] data;
        int triesLeft;
        int reportResends;
        ScheduledFuture<?> timer;

        Request(Msg msg, Message message, int timeout, int retries) {
            this.msg = msg;
            this.message = message;
            this.timeout = timeout;
            this.retries = retries;
        }
    }

    /** Per destination: the queue and the SNMPv3 engine of the agent. */
    private static final class Destination {
        final InetSocketAddress address;
        final Deque<Request> waiting = new ArrayDeque<>();
        final List<Request> awaitingEngine = new ArrayList<>();
        int outstanding;
        Request discovery;
        byte[] engineId;
        int boots;
        int time;
        long syncedAt;

        Destination(InetSocketAddress address) {
            this.address = address;
        }

        void setEngine(hmi.network.snmp.usm.USM usm) {
            engineId = usm.getAuthoritativeEngineId();
            boots = usm.getEngineBoots();
            time = usm.getEngineTime();
            syncedAt = System.nanoTime();
        }

        int currentTime() {
            return engineId == null ? 0 : time + (int) ((System.nanoTime() - syncedAt) / 1_000_000_000L);
        }
    }
}
