/*
 * Sends discovery requests over java.net sockets on one interface and collects the replies that
 * the acceptor approves, either from devices addressed directly or through the multicast group.
 * sendPackets runs asynchronously and works in rounds. Each round is a Requester run on the task's
 * own thread: it opens a MulticastSocket, starts a Receiver thread that queues every incoming
 * datagram until a deadline and then queues a null end marker, and meanwhile sends the requests
 * and drains the queue through the acceptor. The volatile sender field names the draining thread
 * so interrupt() can end a round early.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

/**
 * Implementation of HiDiscovery v2 Protocol with Java DatagramSockets.
 */
public class NetworkServiceDatagram extends AbstractHiDiscoveryService {

    /**
     * Size of each receive buffer. A longer reply datagram is cut to this length.
     */
    private static final int DATAGRAM_LENGTH = 8192;
    private final NetworkInterface nf;
    /**
     * Set only after a round's requests are sent and cleared when the round ends. Both writes that
     * clear it and interrupt() hold this instance's lock.
     */
    private volatile Thread sender;
    private final int timeout;

    public NetworkServiceDatagram(NetworkInterface nf) {
        this.nf = nf;
        // Without an explicit timeout, the protocol's default timeout in milliseconds is used.
        timeout = HiDiscoveryV2Constants.TIMEOUT_MSEC;
    }

    public NetworkServiceDatagram(NetworkInterface nf, int timeout) {
        this.nf = nf;
        this.timeout = timeout;
    }

    private abstract class Requester implements Runnable {

        /**
         * The caller's result list. Successive rounds of one sendPackets call append to the same
         * list.
         */
        protected final List<DatagramPacket> responses;
        protected final Collection<DatagramPacket> requests;
        protected final Predicate<DatagramPacket> acceptor;
        protected MulticastSocket socket;

        Requester(List<DatagramPacket> responses, Collection<DatagramPacket> requests, Predicate<DatagramPacket> acceptor) {
            this.responses = responses;
            this.requests = requests;
            this.acceptor = acceptor;
        }

        @Override
        public void run() {
            // The socket is assigned to the field so request() can use it. Closing it after
            // request() returns or throws makes a Receiver that is still reading fail and stop.
            try (MulticastSocket dummy = this.socket = new MulticastSocket()) {
                request();
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "caught IOException while sendPackets", ex);
            } catch (InterruptedException ex) {
                // An interrupt() ends the round early. Replies accepted before it stay in
                // responses.
                LOGGER.log(Level.FINE, ex.toString());
            } finally {
                synchronized (NetworkServiceDatagram.this) {
                    sender = null;
                    // An interrupt() that came as this round ended must not reach the pool thread's next task.
                    Thread.interrupted();
                }
            }
        }

        /**
         * Method must be called within try resources block
         */
        protected abstract void request() throws InterruptedException, IOException;
    }

    @Override
    protected CompletableFuture<Collection<DatagramPacket>> sendPackets(final List<DatagramPacket> l, final Predicate<DatagramPacket> acceptor) {
        CompletableFuture<Collection<DatagramPacket>> f = CompletableFuture.supplyAsync(() -> {
            List<DatagramPacket> s = new ArrayList<>();
            // If any request targets the multicast address, every request goes through multicast
            // rounds, and each packet keeps its own destination.
            if (l.stream().anyMatch(p -> HiDiscoveryV2Constants.MULTICAST_ADDRESS.equals(p.getAddress()))) {
                List<DatagramPacket> scanPackets = new ArrayList<>(l);
                while (!scanPackets.isEmpty()) {
                    // one multicast round per distinct request id (first data byte)
                    Map<Byte, DatagramPacket> distinctIdMap = new HashMap<>();
                    // HashMap.put keeps the last packet for each id byte. For ids [1, 1, 2], round
                    // one sends the second id-1 packet and the id-2 packet, and round two sends
                    // the remaining id-1 packet. Each round removes at least one packet, so the
                    // loop ends.
                    scanPackets.forEach(packet -> distinctIdMap.put(packet.getData()[0], packet));
                    new Multicaster(s, distinctIdMap.values(), acceptor).run();
                    distinctIdMap.values().forEach(scanPackets::remove);
                }
            } else {
                // Requests go direct first. Only if no reply was accepted are the same packet
                // objects redirected to the multicast group and sent once more.
                new Unicaster(s, l, acceptor).run();
                if (s.isEmpty()) {
                    l.forEach(p -> p.setSocketAddress(HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS));
                    new Multicaster(s, l, acceptor).run();
                }
            }
            LOGGER.log(Level.FINER, "returned size: {0}", s.size());
            return s;
        });
        return f;
    }

    private class Unicaster extends Requester {

        Unicaster(final List<DatagramPacket> s, final Collection<DatagramPacket> l, final Predicate<DatagramPacket> acceptor) {
            super(s, l, acceptor);
        }

        @Override
        protected void request() throws InterruptedException, IOException {
            LOGGER.log(Level.FINE, "Created MulticastSocket, socket is {0} with local "
                    + "address: {1} reuse address is: {2} receive buffer size is: {3} "
                    + "on interface: {4}", new Object[]{socket.isBound() ? "bound" : "not bound",
                socket.getLocalSocketAddress(), socket.getReuseAddress(),
                socket.getReceiveBufferSize(), socket.getNetworkInterface()});
            // The Receiver reads from the same socket on its own thread. The 100 ms pause comes
            // before any request is sent, giving that thread time to start.
            Receiver receiver = new Receiver(socket);
            new Thread(receiver).start();
            Thread.sleep(100);
            for (DatagramPacket p : requests) {
                LOGGER.log(Level.FINE, "sending request to {0}", p.getSocketAddress());
                socket.send(p);
            }
            // An interrupt() that comes before this point, during the pause or the sends, finds no
            // thread to interrupt.
            sender = Thread.currentThread();
            while (true) {
                DatagramPacket responseBuffer = receiver.takePacket();
                // null is the Receiver's end marker, posted once its deadline passes or the socket
                // fails.
                if (responseBuffer == null) {
                    break;
                }
                try {
                    if (acceptor.test(responseBuffer)) {
                        LOGGER.log(Level.FINE, "Response accepted for device {0}", responseBuffer.getSocketAddress());
                        responses.add(responseBuffer);
                    } else {
                        LOGGER.log(Level.FINE, "Response rejected for device {0}", responseBuffer.getSocketAddress());
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, ex.toString(), ex);
                }
            }
        }

    }

    private class Multicaster extends Unicaster {

        Multicaster(List<DatagramPacket> s, Collection<DatagramPacket> l, Predicate<DatagramPacket> acceptor) {
            super(s, l, acceptor);
        }

        @Override
        protected void request() throws InterruptedException, IOException {
            // Locking the shared NetworkInterface object keeps multicast rounds that use the same
            // interface object from joining and leaving the group at the same time.
            synchronized (nf) {
                socket.setTimeToLive(HiDiscoveryV2Constants.TTL);
                socket.setSoTimeout(timeout);
                // Outgoing multicast leaves through the given interface, and joining the group
                // lets group traffic reach this socket.
                socket.setNetworkInterface(nf);
                socket.joinGroup(HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS, nf);
                try {
                    super.request();
                } finally {
                    // The group is left even when sending or draining throws or is interrupted.
                    socket.leaveGroup(HiDiscoveryV2Constants.MULTICAST_SOCKET_ADDRESS, nf);
                }
            }
        }

    }

    @Override
    public synchronized void interrupt() {
        // Read into a local once because the Requester's finally block may clear the field.
        Thread current = sender;
        if (current != null) {
            current.interrupt();
        }

    }

    private class Receiver implements Runnable {

        final DatagramSocket worksocket;
        /**
         * Queue between this thread and the requester. It is also used as the monitor for wait and
         * notifyAll.
         */
        final List<DatagramPacket> responses = Collections.synchronizedList(new ArrayList<>());

        Receiver(DatagramSocket worksocket) {
            this.worksocket = worksocket;
        }

        @Override
        public void run() {
            try {

                DatagramPacket responseBuffer;
                int no = 1;
                long receiveStart = System.currentTimeMillis();
                while (true) {
                    // Each round listens for timeout + 200 ms in total. With 10000 ms it stops
                    // after 10200 ms. Each receive waits for the time remaining but never less
                    // than 100 ms, so with 30 ms left one more receive can wait up to 100 ms.
                    int receiveElapsed = (int) (System.currentTimeMillis() - receiveStart);
                    int receiveRemaining = timeout + 200 - receiveElapsed;
                    if (receiveRemaining <= 0) {
                        LOGGER.log(Level.FINE, "timeout -> stopping receiver");
                        break;
                    }
                    responseBuffer = new DatagramPacket(new byte[DATAGRAM_LENGTH], DATAGRAM_LENGTH);
                    try {
                        worksocket.setSoTimeout(Math.max(receiveRemaining, 100));
                        worksocket.receive(responseBuffer);
                        LOGGER.log(Level.FINE, "response {0} after {1} ms from {2}",
                                new Object[]{no, System.currentTimeMillis() - receiveStart, responseBuffer.getSocketAddress()});
                        addPacket(responseBuffer);
                    } catch (IOException ex) {
                        LOGGER.log(Level.FINE, ex.toString());
                        break;
                    }
                    no++;
                }
            } finally {
                // Posting the end marker in finally means takePacket never waits forever, whatever
                // way the loop ended.
                addPacket(null);
            }
        }

        void addPacket(DatagramPacket responsePacket) {
            synchronized (responses) {
                responses.add(responsePacket);
                responses.notifyAll();
            }
        }

        /**
         * Returns packets in arrival order and blocks while the queue is empty. An interrupt
         * during the wait ends the round through Requester.run.
         */
        DatagramPacket takePacket() throws InterruptedException {
            DatagramPacket responseBuffer;
            synchronized (responses) {
                while (responses.isEmpty()) {
                    responses.wait();
                }
                responseBuffer = responses.remove(0);
            }
            return responseBuffer;
        }

    }

}
