/*
 * Implements the scan, get and set operations of the discovery service on top of two subclass
 * hooks: sendPackets, which sends request packets and collects the answers its filter accepts, and
 * interrupt, which ends a pending exchange early. A scan sends the scan packets for the chosen
 * format and keeps each answer that parses into a device with a non-blank uuid. Get and set send
 * one request for a known device and succeed when an answer matches its message id and uuid.
 * Consumers are called from inside the filter, once per accepted answer.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Abstraction of the HiDiscoveryService.
 */
public abstract class AbstractHiDiscoveryService implements HiDiscoveryService {

    protected static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

    protected abstract CompletableFuture<Collection<DatagramPacket>> sendPackets(List<DatagramPacket> packets, Predicate<DatagramPacket> filter);

    protected abstract void interrupt();

    @Override
    public CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Consumer<HiDiscoveryDevice>> c, DataFormat format) throws HiDiscoveryV2Exception {
        return sendPackets(HiDiscoveryDevice.createScanPackets(format),
                p -> {
                    HiDiscoveryDevice hd = HiDiscoveryDevice.createFromScanAnswerPacket(p);
                    // A uuid that is null, empty or only whitespace (for example "  ") rejects the
                    // answer, and the consumer is not called.
                    boolean accepted = hd.getUuid() != null && !hd.getUuid().trim().isEmpty();
                    if (accepted) {
                        c.ifPresent(x -> x.accept(hd));
                    }
                    return accepted;
                }).thenApply(e -> e.stream().map(HiDiscoveryDevice::createFromScanAnswerPacket).collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<Boolean> get(Optional<Consumer<HiDiscoveryDevice>> c, HiDiscoveryDevice d) throws HiDiscoveryV2Exception {
        // A null address leaves the destination that the device set when it built the packet.
        return get(null, c, d);
    }

    @Override
    public CompletableFuture<Boolean> get(InetAddress a, Optional<Consumer<HiDiscoveryDevice>> c, HiDiscoveryDevice d) throws HiDiscoveryV2Exception {
        return sendUnicast(a, c, d, d.buildGetPacket(), p -> d.createFromAnswerPacket(p, false));
    }

    @Override
    public CompletableFuture<Boolean> set(Optional<Consumer<HiDiscoveryDevice>> c, HiDiscoveryDevice d) throws HiDiscoveryV2Exception {
        return set(null, c, d);
    }

    @Override
    public CompletableFuture<Boolean> set(InetAddress a, Optional<Consumer<HiDiscoveryDevice>> c, HiDiscoveryDevice d) throws HiDiscoveryV2Exception {
        return sendUnicast(a, c, d, d.buildSetPacket(), p -> d.createFromAnswerPacket(p, true));
    }

    private CompletableFuture<Boolean> sendUnicast(InetAddress a, Optional<Consumer<HiDiscoveryDevice>> c, HiDiscoveryDevice d, DatagramPacket pdu, Function<DatagramPacket, HiDiscoveryDevice> hd) {
        // The device passed in must have a non-null message id and uuid. Matching both values
        // rejects answers from other devices and answers to other requests.
        Predicate<HiDiscoveryDevice> matchingId = x -> d.getMessageId().equals(x.getMessageId()) && d.getUuid().equals(x.getUuid());
        if (a != null) {
            // A given address replaces the packet's destination with that host at the protocol
            // port.
            pdu.setSocketAddress(new InetSocketAddress(a, HiDiscoveryV2Constants.PORT));
        }
        return sendPackets(Stream.of(pdu).collect(Collectors.toList()),
                p -> {
                    HiDiscoveryDevice x = hd.apply(p);
                    boolean matches = matchingId.test(x);
                    if (matches) {
                        c.ifPresent(v -> v.accept(x));
                        // The first matching answer ends the exchange, so the caller does not wait
                        // for further replies.
                        interrupt();
                    }
                    return matches;
                }).thenApply(e -> e.stream().map(hd).anyMatch(matchingId));
    }

}
