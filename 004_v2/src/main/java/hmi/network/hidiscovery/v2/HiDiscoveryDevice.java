package hmi.network.hidiscovery.v2;

import hmi.network.base.utils.InetAddressUtils;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Defines a device with its capabilities of HiDiscovery request and reply
 * frames.
 *
 */
public abstract class HiDiscoveryDevice {

    protected static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

    private static final byte JSON_PACKET_ID = (byte) '{';

    static List<DatagramPacket> createScanPackets(HiDiscoveryService.DataFormat format) {
        List<DatagramPacket> l = new ArrayList<>();
        switch (format) {
            case SNMP:
                l.addAll(HiDiscoveryDeviceSNMP.createScanPacket());
                break;
            case JSON:
                l.add(HiDiscoveryDeviceJSON.createScanPacket());
                break;
            case SNMP_AND_JSON:
                l.addAll(HiDiscoveryDeviceSNMP.createScanPacket());
                l.add(HiDiscoveryDeviceJSON.createScanPacket());
                break;
        }
        return l;
    }

    static HiDiscoveryDevice createFromScanAnswerPacket(DatagramPacket p) {
        return p.getData()[0] == JSON_PACKET_ID
                ? new HiDiscoveryDeviceJSON().createFromAnswerPacket(p, false)
                : new HiDiscoveryDeviceSNMP().createFromAnswerPacket(p, false);
    }

    /**
     * Returns an empty instance of the same implementation as this object.
     *
     * @return an empty instance of the same implementation as this object.
     */
    public abstract HiDiscoveryDevice newEmptyClone();

    /**
     * Creates a packet to receive the device informations.
     *
     * @return the created packet.
     */
    public abstract DatagramPacket buildGetPacket();

    /**
     * Creates a packet to set the device informations.
     *
     * @return the created packet.
     */
    public abstract DatagramPacket buildSetPacket();

    public abstract HiDiscoveryDevice createFromAnswerPacket(DatagramPacket p, boolean error);

    /**
     * Returns the data format used by the device.
     *
     * @return the data format used by the device.
     */
    public abstract HiDiscoveryService.DataFormat getDataFormat();

    /**
     * Returns the message id field as defined by the protocol.
     *
     * @return the message id field as defined by the protocol.
     */
    public abstract Object getMessageId();

    /**
     * Defines the globally unique identifier of the device, aka serial number.
     *
     * @param uuid the value of the field.
     * @return this device.
     */
    public abstract HiDiscoveryDevice setUuid(String uuid);

    /**
     * Returns the globally unique identifier of the device, aka serial number.
     *
     * @return the globally unique identifier of the device, aka serial number.
     */
    public abstract String getUuid();

    /**
     * Returns the discovery mode.
     *
     * @return the device discovery mode.
     */
    public abstract String getDiscoveryMode();

    /**
     * Returns the MAC address of the device
     *
     * @return the MAC address of the device.
     */
    public abstract String getMacAddress();

    /**
     * Returns the network device name.
     *
     * @return the network device name.
     */
    public abstract String getInterfaceType();

    /**
     * Returns the device vendor.
     *
     * @return the device vendor.
     */
    public abstract String getVendorName();

    /**
     * Returns the device software version.
     *
     * @return the device software version.
     */
    public abstract String getSoftwareVersion();

    /**
     * Returns the device description.
     *
     * @return the device description.
     */
    public abstract String getProductDescription();

    /**
     * Returns the IPv6 link local address.
     *
     * @return the IPv6 link local address.
     */
    public abstract String getIpv6LinkLocalAddress();

    /**
     * Returns the password change status.
     *
     * @return the password change status.
     */
    public abstract Boolean isPasswordChange();

    /**
     * Returns the IPv4 network system name of the device.
     *
     * @return the IPv4 network system name of the device.
     */
    public abstract String getSystemName();

    /**
     * Defines the IPv4 network system name of the device.
     *
     * @param systemName the name of the device inside the network.
     * @return this device.
     */
    public abstract HiDiscoveryDevice setSystemName(String systemName);

    /**
     * Returns the IPv4 network protocol used to configure the network.
     *
     * @return the IPv4 network protocol used to configure the network.
     */
    public abstract String getNetworkProtocol();

    /**
     * Defines the IPv4 network protocol used to configure the network.
     *
     * @param networkProtocol the network protocol, one of {@code none},
     * {@code bootp}, or {@code dhcp}.
     * @return this device.
     */
    public HiDiscoveryDevice setNetworkProtocol(String networkProtocol) {
        if (networkProtocol != null) {
            switch (networkProtocol) {
                case "none":
                    break;
                case "bootp":
                    break;
                case "dhcp":
                    setInet4AddressImpl(null);
                    setInet4NetMaskImpl(null);
                    setInet4GatewayImpl(null);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid network protocol: " + networkProtocol);
            }
        }
        return setNetworkProtocolImpl(networkProtocol);
    }

    /**
     * Defines the IPv4 network protocol used to configure the network.
     *
     * @param networkProtocol the network protocol, one of {@code none},
     * {@code bootp}, or {@code dhcp}.
     * @return this device.
     */
    protected abstract HiDiscoveryDevice setNetworkProtocolImpl(String networkProtocol);

    /**
     * Returns the IPv4 network address of the device.
     *
     * @return the IPv4 network address of the device.
     */
    public abstract String getIpv4Address();

    /**
     * Defines the IPv4 network address of the device.
     *
     * @param ipv4Address the IPv4 network address of the device, as a human
     * readable string; {@code null} sets the network protocol to {@code null},
     * {@code "0.0.0.0"} sets the network protocol to {@code "dhcp"}.
     * @return this device.
     * @throws IllegalArgumentException if the given address is not an IPv4
     * address.
     */
    public HiDiscoveryDevice setIpv4Address(String ipv4Address) {
        return setIpv4IpParams(ipv4Address, getIpv4NetMask());
    }

    private HiDiscoveryDevice setIpv4AddressChecked(String ipv4Address) {
        try {
            if (ipv4Address != null) {
                return setInet4AddressImpl((Inet4Address) InetAddressUtils.getFromHostAddress(ipv4Address));
            }
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ipv4Address, ex);
        }
        return setInet4AddressImpl(null);
    }

    /**
     * Defines the IPv4 network address of the device.
     *
     * @param inetAddress the IPv4 network address of the device, or
     * {@code null}.
     * @return this device.
     */
    protected abstract HiDiscoveryDevice setInet4AddressImpl(Inet4Address inetAddress);

    /**
     * Returns the IPv4 netmask address of the device.
     *
     * @return the IPv4 netmask address of the device.
     */
    public abstract String getIpv4NetMask();

    /**
     * Defines the IPv4 netmask address of the device.
     *
     * @param ipv4NetMask the IPv4 netmask address of the device, as human
     * readable string; {@code null} sets the network protocol to {@code null},
     * {@code "0.0.0.0"} sets the network protocol to {@code "dhcp"}.
     * @return this device.
     * @throws IllegalArgumentException if the given address is not an IPv4
     * address.
     */
    public HiDiscoveryDevice setIpv4NetMask(String ipv4NetMask) {
        return setIpv4IpParams(getIpv4Address(), ipv4NetMask);
    }

    private HiDiscoveryDevice setIpv4NetMaskChecked(String ipv4NetMask) {
        try {
            if (ipv4NetMask != null) {
                return setInet4NetMaskImpl((Inet4Address) InetAddressUtils.getFromHostAddress(ipv4NetMask));
            }
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Invalid IPv4 netmask: " + ipv4NetMask, ex);
        }
        return setInet4NetMaskImpl(null);
    }

    /**
     * Defines the IPv4 netmask address of the device.
     *
     * @param inetAddress the IPv4 netmask address of the device, or
     * {@code null}.
     * @return this device.
     */
    protected abstract HiDiscoveryDevice setInet4NetMaskImpl(Inet4Address inetAddress);

    /**
     * Defines the IPv4 network address and netmask of the device.
     *
     * <p>
     * IP address, netmask and network protocol are configured accordingly to
     * the given parameters:
     * <ul>
     * <li>if {@code ipv4Address} or {@code ipv4NetMask} is {@code null}, then
     * the network protocol is set to {@code null};
     * <li>if both {@code ipv4Address} and {@code ipv4NetMask} are not
     * {@code null} and not {@code "0.0.0.0"}, then the network protocol is set
     * to {@code "none"};
     * <li>if {@code ipv4Address} or {@code ipv4NetMask} is {@code "0.0.0.0"},
     * then the network protocol is set to {@code "dhcp"}.
     * </ul>
     *
     * @param ipv4Address the IPv4 network address of the device, as human
     * readable string.
     * @param ipv4NetMask the IPv4 netmask address of the device, as human
     * readable string.
     * @return this device.
     * @throws IllegalArgumentException if one or both given addresses are not
     * IPv4 addresses.
     */
    public HiDiscoveryDevice setIpv4IpParams(String ipv4Address, String ipv4NetMask) {
        try {
            if (ipv4Address != null) {
                InetAddressUtils.getFromHostAddress(ipv4Address);
            }
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ipv4Address, ex);
        }
        // The address is known to be valid here, so a refused netmask leaves both unchanged.
        setIpv4NetMaskChecked(ipv4NetMask);
        setIpv4AddressChecked(ipv4Address);
        if (ipv4Address == null || ipv4NetMask == null) {
            setNetworkProtocol(null);
        }
        if (Stream.of(ipv4Address, ipv4NetMask)
                .allMatch(ipaddr -> Stream.of("0.0.0.0", null)
                        .noneMatch(invalidIp -> Objects.equals(ipaddr, invalidIp)))) {
            setNetworkProtocol("none");
        }
        if (Stream.of(ipv4Address, ipv4NetMask).anyMatch(ipaddr -> Objects.equals(ipaddr, "0.0.0.0"))) {
            setNetworkProtocol("dhcp");
        }
        return this;
    }

    /**
     * Defines the IPv4 network address and netmask of the device.
     *
     * @param ipv4Address the IPv4 network address of the device, as human
     * readable string.
     * @param prefixLength the IP address length length, as number of masked
     * bits.
     * @return this device.
     */
    public HiDiscoveryDevice setIpv4IpParams(String ipv4Address, Integer prefixLength) {
        String netmask = null;
        try {
            if (prefixLength != null) {
                netmask = InetAddressUtils.getNetmaskFromSuffix(prefixLength).getHostAddress();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid prefixLength: " + prefixLength, ex);
        }
        return setIpv4IpParams(ipv4Address, netmask);
    }

    /**
     * Returns the size of the device IP network address, as a number of masked
     * bits.
     *
     * @return the size of the device IP network address, as a number of masked
     * bits, or {@code null} if the netmask is not defined or invalid.
     */
    public Integer getPrefixLength() {
        String netmask = getIpv4NetMask();
        if (netmask != null) {
            try {
                return InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(netmask));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Invalid IPv4 netmask: {0}, {1}", new Object[]{netmask, ex});
            }
        }
        return null;
    }

    /**
     * Defines the size of the device IP network address, as a number of masked
     * bits.
     *
     * @param prefixLength the size of the device IP network address, as a
     * number of masked bits; {@code null} sets the network protocol to
     * {@code null}, {@code 0} sets the network protocol to {@code "dhcp"}.
     * @return this device.
     * @throws IllegalArgumentException if the given length is not a valid IP
     * address length.
     */
    public HiDiscoveryDevice setPrefixLength(Integer prefixLength) {
        String netmask = null;
        try {
            if (prefixLength != null) {
                netmask = InetAddressUtils.getNetmaskFromSuffix(prefixLength).getHostAddress();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid prefixLength: " + prefixLength, ex);
        }
        return setIpv4NetMask(netmask);
    }

    /**
     * Returns the IPv4 network gateway address of the device.
     *
     * @return the IPv4 network gateway address of the device.
     */
    public abstract String getIpv4Gateway();

    /**
     * Defines the IPv4 network gateway address of the device.
     *
     * @param ipv4Gateway the IPv4 network address of the gateway, as a human
     * readable address, or {@code null}.
     * @return this device.
     * @throws IllegalArgumentException if the given address is not a IPv4
     * address.
     */
    public HiDiscoveryDevice setIpv4Gateway(String ipv4Gateway) {
        try {
            if (ipv4Gateway != null) {
                return setInet4GatewayImpl((Inet4Address) InetAddressUtils.getFromHostAddress(ipv4Gateway));
            }
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Invalid IPv4 gateway: " + ipv4Gateway, ex);
        }
        return setInet4GatewayImpl(null);
    }

    /**
     * Defines the IPv4 network gateway address of the device.
     *
     * @param inetAddress the IPv4 network address of the gateway, or
     * {@code null}.
     * @return this device.
     */
    protected abstract HiDiscoveryDevice setInet4GatewayImpl(Inet4Address inetAddress);

    /**
     * Returns the signaling state: signaling enable or disable.
     *
     * @return the signaling state: signaling enable or disable.
     */
    public abstract Boolean isSignaling();

    /**
     * Defines the signaling state:
     *
     * @param signaling the signaling state to set.
     * @return {@code this}
     */
    public abstract HiDiscoveryDevice setSignaling(Boolean signaling);

    /**
     * Checks if the device is returning an error state.
     *
     * @return {@code true} if the device is returning an error state;
     * {@code false} otherwise.
     */
    public abstract boolean hasError();

    /**
     * Returns the error description if any.
     *
     * @return the error description if any, {@code null} otherwise.
     */
    public abstract String getErrorString();

    private transient SocketAddress receivingAddress;

    /**
     * Returns the stored receiving address.
     *
     * @return the stored receiving address.
     */
    public SocketAddress getReceivingAddress() {
        return receivingAddress;
    }

    /**
     * Stores the receiving address.
     *
     * @param receivingAddress the receiving address.
     * @return this device.
     */
    public HiDiscoveryDevice setReceivingAddress(SocketAddress receivingAddress) {
        this.receivingAddress = receivingAddress;
        return this;
    }

}
