/*
 * Sends a batch of discovery datagrams out of one network interface through a non-blocking NIO
 * channel and collects replies until the socket stays quiet for one timeout period. sendPackets
 * does its work asynchronously: it calls initChannel, which opens and binds a fresh channel and
 * selector and stores them in fields, then sends every request and reads while the selector
 * reports data. It keeps at most one accepted reply per sender address. interrupt works on those
 * same fields, so it acts on the channel of the most recent call.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

/**
 * Implementation of HiDiscovery v2 Protocol with Java DatagramChannel.
 */
public class NetworkServiceChannel extends AbstractHiDiscoveryService {

    private final NetworkInterface nf;
    private final int timeout;
    /**
     * Replaced by each initChannel call and read by both sendPackets and interrupt.
     */
    private Selector selector;
    private DatagramChannel channel;

    public NetworkServiceChannel(NetworkInterface nf, int timeout) {
        this.nf = nf;
        this.timeout = timeout;
    }

    @Override
    protected CompletableFuture<Collection<DatagramPacket>> sendPackets(final List<DatagramPacket> l, final Predicate<DatagramPacket> acceptor) {
        CompletableFuture<Collection<DatagramPacket>> f = CompletableFuture.supplyAsync(() -> {
            Map<SocketAddress, DatagramPacket> s = new HashMap<>();
            // The resources are the objects just stored in the fields, so both are closed when the
            // batch ends, whether it ends normally or with an exception.
            try (DatagramChannel ch = initChannel(); Selector sel = selector) {
                for (DatagramPacket p : l) {
                    ByteBuffer packet = ByteBuffer.wrap(p.getData());
                    // Sends the packet's whole backing array, not just an offset and length slice,
                    // to the packet's own destination.
                    channel.send(packet, p.getSocketAddress());
                }

                int no = 1;
                // Selector.select(long) treats 0 as no limit, so a timeout of 0 waits until data
                // arrives or interrupt() wakes the selector. Otherwise one full timeout period
                // with nothing readable ends the loop.
                while (selector.select(timeout) != 0) {
                    // keys stay in the selected set until removed; clear so the next select counts them again
                    selector.selectedKeys().clear();
                    ByteBuffer recPacket = ByteBuffer.allocate(32767);
                    InetSocketAddress address = (InetSocketAddress) channel.receive(recPacket);
                    LOGGER.log(Level.FINE, "{0}. Data received from: {1}", new Object[]{no, address});
                    DatagramPacket received = new DatagramPacket(recPacket.array(), recPacket.array().length, address);
                    // Only the first accepted reply from each address is kept. Later packets from
                    // an address already in the map are dropped without being shown to the
                    // acceptor.
                    if (!s.containsKey(address) && acceptor.test(received)) {
                        s.put(address, received);
                    }
                    no++;
                }
            } catch (SocketTimeoutException se) {
                LOGGER.fine("time finished for reading, stop receiver");
            } catch (IOException ex) {
                // A failed send or receive still returns the replies gathered up to that point.
                LOGGER.log(Level.WARNING, "caught IOException while receiving", ex);
            }
            return s.values();
        });
        return f;
    }

    @Override
    public void interrupt() {
        try {
            // Closing the channel and waking the selector ends a select that is blocked, so the
            // asynchronous task finishes early with what it has.
            channel.close();
            selector.wakeup();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.toString(), ex);
        }

    }

    private DatagramChannel initChannel() throws IOException {
        channel = DatagramChannel.open();
        channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, HiDiscoveryV2Constants.TTL);
        // Binds to the interface's first IPv4 address on an ephemeral port (the group is IPv4). An
        // interface without one throws NoSuchElementException here.
        channel.bind(new InetSocketAddress(nf.getInterfaceAddresses().stream().map(InterfaceAddress::getAddress).filter(a -> a instanceof Inet4Address).findFirst().get(), 0));
        // The channel must be non-blocking before register, which rejects blocking channels.
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
        LOGGER.info("Creating datagramChannel");
        return channel;
    }
}
