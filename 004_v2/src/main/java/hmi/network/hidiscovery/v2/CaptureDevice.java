package hmi.network.hidiscovery.v2;

import hmi.network.base.utils.InetAddressUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Describes a network interface for packet capturing operations with its IP
 * stack configuration.
 *
 * Note: IPv6 handling is not implemented.
 *
 */
public class CaptureDevice {

    private final java.net.NetworkInterface niface;

    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

    /**
     * Creates a new instance with the given arguments.
     *
     * @param niface the network interface to use.
     */
    public CaptureDevice(java.net.NetworkInterface niface) {
        this.niface = niface;
    }

    /**
     * Returns the wrapped network interface to use.
     *
     * @return the wrapped network interface to use.
     */
    public java.net.NetworkInterface getNetworkInterface() {
        return niface;
    }

    @Override
    public String toString() {
        String s = "[" + niface.toString() + "]";
        for (InterfaceAddress address : niface.getInterfaceAddresses()) {
            s += "[" + address.toString() + "]";
        }
        return s;
    }

    /**
     * Encodes the current instance as byte stream.
     *
     * @return the encoded instance.
     */
    public byte[] toStream() {
        return serializeStub(toStub());
    }

    /**
     * Returns a serializable stub of the wrapped network interface.
     *
     * @return a serializable stub of the wrapped network interface.
     */
    public NetworkInterfaceStub toStub() {
        return new NetworkInterfaceStub(niface);
    }

    /**
     * Creates a new instance from the given serialized stub.
     *
     * @param nifaceStubData serialized stub of the network interface.
     * @return the interface, or {@code null} if no matching interface could be
     * found.
     */
    public static CaptureDevice create(byte[] nifaceStubData) {
        return create(parseStub(nifaceStubData));
    }

    /**
     * Creates a new instance from the given stub.
     *
     * <p>
     * This method finds the corresponding local interface looking at its
     * assigned IP address. If none of the interfaces has a matching IP address,
     * the method tries to match the corresponding network interface by name,
     * and finally by index.
     *
     * @param nifaceStub the network interface stub.
     * @return the interface, or {@code null} if no matching interface could be
     * found.
     */
    public static CaptureDevice create(NetworkInterfaceStub nifaceStub) {
        try {
            for (InterfaceAddressStub ifAddr : nifaceStub.getInterfaceAddresses()) {
                NetworkInterface n = NetworkInterface.getByInetAddress(ifAddr.address);
                if (n != null) {
                    return new CaptureDevice(n);
                }
            }
            NetworkInterface n = NetworkInterface.getByName(nifaceStub.name);
            if (n != null) {
                return new CaptureDevice(n);
            }
            n = NetworkInterface.getByIndex(nifaceStub.index);
            if (n != null) {
                return new CaptureDevice(n);
            }
        } catch (SocketException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
        }
        return null;
    }

    /**
     * Return the display name of the given network interface.
     *
     * @param niface the network interface.
     * @return the display name of the given network interface.
     */
    public static String getDisplayName(NetworkInterface niface) {
        return Optional.ofNullable(niface.getDisplayName()).filter(s -> !s.isEmpty()).orElse(niface.getName());
    }

    /**
     * Serializable stub of a {@link NetworkInterface}.
     */
    public static class NetworkInterfaceStub implements Serializable {

        private static final long serialVersionUID = 2265174553074420048L;

        /**
         * Display name of the interface
         */
        public final String displayName;

        /**
         * Name of the interface
         */
        public final String name;

        /**
         * index of the interface
         */
        public final int index;

        private final List<InterfaceAddressStub> ifAddresses;

        public NetworkInterfaceStub(NetworkInterface niface) {
            displayName = getDisplayName(niface);
            name = niface.getName();
            index = niface.getIndex();
            List<InterfaceAddressStub> arrayList = new ArrayList<>();
            ifAddresses = Collections.unmodifiableList(arrayList);
            niface.getInterfaceAddresses().stream().filter(ADDRESS_VALIDATOR).map(InterfaceAddressStub::new).forEach(arrayList::add);
        }

        /**
         * Returns the list of associated IP addresses.
         *
         * @return the list of associated IP addresses.
         */
        public List<InterfaceAddressStub> getInterfaceAddresses() {
            return ifAddresses;
        }
    }

    /**
     * Serializable stub of a {@link InterfaceAddress}.
     */
    public static class InterfaceAddressStub implements Serializable {

        private static final long serialVersionUID = 5149651804039496989L;

        /**
         * This stub IP address
         */
        public final InetAddress address;

        /**
         * This stub network address
         */
        public final InetAddress network;

        /**
         * This stub netmask address
         */
        public final InetAddress netmask;

        /**
         * This stub IP address length
         */
        public final int prefixLength;

        public InterfaceAddressStub(InterfaceAddress ifAddr) {
            InetAddress netmaskAddr = InetAddressUtils.getNetmaskFromSuffix(ifAddr.getNetworkPrefixLength());
            InetAddress networkAddr = InetAddressUtils.getNetworkInfo(ifAddr.getAddress(), netmaskAddr).getNetwork();
            network = networkAddr;
            netmask = netmaskAddr;
            address = ifAddr.getAddress();
            prefixLength = ifAddr.getNetworkPrefixLength();
        }
    }

    public static byte[] serializeStub(NetworkInterfaceStub nifaceStub) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream os = new ObjectOutputStream(bos);) {
            os.writeObject(nifaceStub);
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static NetworkInterfaceStub parseStub(byte[] nifaceStubData) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(nifaceStubData); ObjectInputStream is = new ObjectInputStream(bis);) {
            return (NetworkInterfaceStub) is.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns the network capture devices usable with HiDiscovery packets.
     *
     * @return an understandable list of network capture devices.
     */
    public static List<CaptureDevice> getUsableCaptureDevices() {
        return networkInterfaces().filter(INTERFACE_VALIDATOR).map(CaptureDevice::new).collect(Collectors.toList());
    }

    /**
     * Returns the network interfaces usable with HiDiscovery packets.
     *
     * @return an understandable list of interfaces.
     */
    public static List<NetworkInterface> getUsableNetworkInterfaces() {
        return networkInterfaces().filter(INTERFACE_VALIDATOR).collect(Collectors.toList());
    }

    /**
     * Returns all network interfaces available.
     *
     * @return all network interfaces available.
     */
    public static Stream<NetworkInterface> networkInterfaces() {
        Stream.Builder<NetworkInterface> nifaceStreamBuilder = Stream.builder();
        try {
            addSubInterfaces(NetworkInterface.getNetworkInterfaces(), nifaceStreamBuilder);
        } catch (SocketException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
        }
        return nifaceStreamBuilder.build();
    }

    private static void addSubInterfaces(Enumeration<NetworkInterface> nifaces, Stream.Builder<NetworkInterface> nifaceStreamBuilder) {
        while (nifaces.hasMoreElements()) {
            NetworkInterface niface = nifaces.nextElement();
            nifaceStreamBuilder.add(niface);
            addSubInterfaces(niface.getSubInterfaces(), nifaceStreamBuilder);
        }
    }

    /**
     * Predicate checking that a given interface address of a network interface
     * is usable with HiDiscovery.
     *
     * @see #INTERFACE_VALIDATOR
     */
    public static final Predicate<InterfaceAddress> ADDRESS_VALIDATOR = (InterfaceAddress address) -> (address.getBroadcast() != null
            && address.getNetworkPrefixLength() != -1);

    /**
     * Predicate checking that a given network interface is usable with
     * HiDiscovery. The validated interface may have more than one interface
     * address configured for testing. An interface has to have at least one
     * usable interface address.
     *
     * @see #ADDRESS_VALIDATOR
     */
    public static final Predicate<NetworkInterface> INTERFACE_VALIDATOR = (NetworkInterface nif) -> {
        try {
            String name = getDisplayName(nif).toLowerCase();
            boolean ignored = name.contains("loopback")
                    || name.contains("virtual")
                    || nif.getInterfaceAddresses().stream().noneMatch(ADDRESS_VALIDATOR)
                    // Exclude device with no suitable address: non broadcast mode, no prefix length
                    || nif.isVirtual()
                    || nif.isLoopback()
                    || nif.isPointToPoint()
                    || !nif.isUp();
            return !ignored;
        } catch (SocketException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
            return false;
        }
    };

}
