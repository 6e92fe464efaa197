/*
 * Builds and parses SNMP v2c discovery messages for devices that answer under registered
 * enterprise numbers. addEnterprise fills a static registry. createScanPacket turns each entry
 * into a multicast GetRequest for a fixed list of variables, and createFromAnswerPacket decodes
 * each reply into a new device, matching every binding by its OID suffix and recovering the
 * enterprise from the UUID's OID. Setters store values in their SNMP encodings, and buildSetPacket
 * sends only the set values in a multicast SetRequest, so the device's enterprise must already be
 * known from a parsed answer or newEmptyClone. Parse failures are kept on the device instead of
 * thrown.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV2c;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Device discovered by the enterprise V2 discovery protocol
 */
public class HiDiscoveryDeviceSNMP extends HiDiscoveryDevice {

    /**
     * Pairs an enterprise number, inserted into every vendor-specific variable OID, with the
     * vendor name reported for devices that answer under it.
     */
    private static class Enterprise {

        public final Oid oid;

        public final String vendorName;

        public Enterprise(Oid oid, String vendorName) {
            this.oid = oid;
            this.vendorName = vendorName;
        }

    }

    /**
     * Written to CfgAction at the end of a SET whenever an address or protocol variable is
     * included in the same PDU.
     */
    private static final Integer32 ACTION_ACTIVATE = Integer32.valueOf(2);

    /**
     * Registry shared by all instances, keyed by enterprise OID. Scanning sends one GetRequest per
     * entry and answers look up their enterprise here, so entries must be added before scanning.
     */
    private static final Map<Oid, Enterprise> ENTERPRISES = new HashMap<>();

    /**
     * Chooses the OID prefix for every variable in GET and SET packets. It must be non-null before
     * buildGetPacket or buildSetPacket run, because both read its oid.
     */
    private Enterprise enterprise;

    /**
     * Null means not set and is left out of a SET. True goes on the wire as 1 and false as 2.
     */
    private Boolean signaling;
    private OctetString uuid;
    private OctetString sysName;
    /**
     * Sent as the address type beside CfgIPAddr in a SET. It starts at 1 unless an answer supplied
     * another value.
     */
    private Integer32 ipAddressType = Integer32.valueOf(1);
    private OctetString ipAddress;
    private OctetString productDescription;
    private OctetString softwareVersion;
    /**
     * Filled only when parsing an answer that is not a SET response, so other devices report null
     * here.
     */
    private String vendorName;
    private Boolean passwordChange;
    private String rwMode;
    private MacAddress macAddress;
    /**
     * Empty unless parsing an answer failed. A device holding an error is still returned to the
     * caller.
     */
    private Optional<Throwable> error;
    private OctetString ipv6LinkLocalAddress;
    private Integer32 networkConfigurationProtocol;
    private Gauge prefixLength;
    private OctetString gwIpAddress;
    private Integer32 gwIpAddressType = Integer32.valueOf(1);
    private Integer32 intfType;

    /**
     * Create an empty HiDiscoveryDeviceSNMP object
     */
    public HiDiscoveryDeviceSNMP() {
        // Every other field starts null, meaning unset. The getters report such fields as null,
        // and buildSetPacket omits them, except the UUID.
        error = Optional.empty();
    }

    @Override
    public DatagramPacket buildGetPacket() {
        return createScanPacket(enterprise);
    }

    @Override
    public DatagramPacket buildSetPacket() {
        // 163: SNMP SetRequest PDU
        NonTrapPDU pdu = new NonTrapPDU(163);
        // Each call appends one variable under its enterprise-specific OID. For example, CfgUUID
        // with enterprise 12345 gives 1.3.6.1.4.1.12345.16.100.2.1.0.
        BiConsumer<MgmtDisc, ASN1Class> varValueBinder = (mgmtDisc,
                value) -> pdu.addVarBind(new VarBind(mgmtDisc.oid(enterprise), value));

        // The UUID is bound unconditionally and first, so it is present even when no other setting
        // is sent.
        varValueBinder.accept(MgmtDisc.CfgUUID, uuid);

        boolean addressParameterChanged = false;
        // Static address, gateway and prefix are sent only when the protocol is unset or "none".
        // With "bootp" or "dhcp" they are left out even if set.
        if (getNetworkProtocol() == null || getNetworkProtocol().equals("none")) {
            if (getIpv4Address() != null) {
                varValueBinder.accept(MgmtDisc.CfgIPAddrType, ipAddressType);
                varValueBinder.accept(MgmtDisc.CfgIPAddr, ipAddress);
                addressParameterChanged = true;
            }
            if (getIpv4Gateway() != null) {
                varValueBinder.accept(MgmtDisc.CfgGwIPAddrType, gwIpAddressType);
                varValueBinder.accept(MgmtDisc.CfgGwIPAddr, gwIpAddress);
                addressParameterChanged = true;
            }
            if (getIpv4NetMask() != null) {
                varValueBinder.accept(MgmtDisc.CfgPrefLen, prefixLength);
                addressParameterChanged = true;
            }
        }

        // The protocol is sent for any value, including "none", and counts as an address change,
        // so it also triggers the activate action.
        if (getNetworkProtocol() != null) {
            varValueBinder.accept(MgmtDisc.CfgProto, networkConfigurationProtocol);
            addressParameterChanged = true;
        }

        // A single activate action is placed after all address variables in the PDU. If none of
        // them was added, no action is sent.
        if (addressParameterChanged) {
            varValueBinder.accept(MgmtDisc.CfgAction, ACTION_ACTIVATE);
        }

        if (getSystemName() != null) {
            varValueBinder.accept(MgmtDisc.SystemName, sysName);
        }

        if (isSignaling() != null) {
            // True is encoded as 1 and false as 2, the same mapping createFromAnswerPacket
            // decodes.
            varValueBinder.accept(MgmtDisc.CfgBlinking, Integer32.valueOf(signaling ? 1 : 2));
        }

        LOGGER.log(Level.FINE, "buildSetPacket for vendor {0}, pdu: {1} ", new Object[]{enterprise.vendorName, pdu});

        MessageV2c msg = new MessageV2c(pdu);
        msg.setCommunity(HiDiscoveryV2Constants.COMMUNITY);
        byte[] b;

        // An encoding failure surfaces as the unchecked HiDiscoveryV2Exception, not as
        // SnmpException.
        try {
            b = msg.toCodedByteBuffer();
        } catch (SnmpException ex) {
            throw new HiDiscoveryV2Exception(ex);
        }

        // Like scan packets, SETs go to the multicast address and port held in
        // HiDiscoveryV2Constants.
        DatagramPacket packet = new DatagramPacket(b, b.length);
        packet.setAddress(HiDiscoveryV2Constants.MULTICAST_ADDRESS);
        packet.setPort(HiDiscoveryV2Constants.PORT);

        return packet;
    }

    @Override
    public String getMessageId() {
        return getUuid();
    }

    @Override
    public HiDiscoveryDeviceSNMP setUuid(String uuid) {
        if (uuid == null) {
            this.uuid = null;
        } else {
            this.uuid = OctetString.valueOf(uuid);
        }
        return this;
    }

    @Override
    public String getUuid() {
        // This getter, like every getter on an SNMP-typed field, relies on the
        // NullPointerException from an unset field to return null.
        try {
            return uuid.toDisplayString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getDiscoveryMode() {
        return rwMode;
    }

    @Override
    public String getMacAddress() {
        try {
            return macAddress.toFormattedString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getInterfaceType() {
        try {
            // Values other than 1 to 3 throw IllegalArgumentException, because
            // createFromAnswerPacket stores intfType without checking it.
            switch (intfType.getValue()) {
                case 1:
                    return "loopback-interface";
                case 2:
                    return "router-interface";
                case 3:
                    return "management-interface";
                default:
                    throw new IllegalArgumentException("Invalid interface type");
            }
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public String getSoftwareVersion() {
        try {
            return softwareVersion.toDisplayString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getProductDescription() {
        try {
            return productDescription.toDisplayString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getIpv6LinkLocalAddress() {
        try {
            // A 16-byte value is rendered in IPv6 text form. A byte string whose length
            // InetAddress does not accept raises UnknownHostException and also yields null.
            return InetAddress.getByAddress(ipv6LinkLocalAddress.getBytes()).getHostAddress();
        } catch (NullPointerException | UnknownHostException e) {
            return null;
        }
    }

    @Override
    public Boolean isPasswordChange() {
        return passwordChange;
    }

    @Override
    public String getSystemName() {
        try {
            return sysName.toDisplayString();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public HiDiscoveryDeviceSNMP setSystemName(String systemName) {
        if (systemName == null) {
            sysName = null;
        } else {
            sysName = OctetString.valueOf(systemName);
        }
        return this;
    }

    @Override
    public String getNetworkProtocol() {
        try {
            switch (networkConfigurationProtocol.getValue()) {
                case 1:
                    return "none";
                case 2:
                    return "bootp";
                case 3:
                    return "dhcp";
                default:
                    throw new IllegalArgumentException("Invalid network protocol");
            }
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    protected HiDiscoveryDeviceSNMP setNetworkProtocolImpl(String networkProtocol) {
        if (networkProtocol == null) {
            networkConfigurationProtocol = null;
        } else {
            // Any string other than the three names falls through and leaves the previous protocol
            // in place.
            switch (networkProtocol) {
                case "none":
                    networkConfigurationProtocol = Integer32.valueOf(1);
                    break;
                case "bootp":
                    networkConfigurationProtocol = Integer32.valueOf(2);
                    break;
                case "dhcp":
                    networkConfigurationProtocol = Integer32.valueOf(3);
                    break;
            }
        }
        return this;
    }

    @Override
    public String getIpv4Address() {
        try {
            return InetAddress.getByAddress(ipAddress.getBytes()).getHostAddress();
        } catch (NullPointerException | UnknownHostException e) {
            return null;
        }
    }

    @Override
    protected HiDiscoveryDeviceSNMP setInet4AddressImpl(Inet4Address ipv4Address) {
        if (ipv4Address == null) {
            ipAddress = null;
        } else {
            // Keeps the four raw address bytes, which getIpv4Address turns back into dotted text.
            ipAddress = new OctetString(ipv4Address.getAddress());
        }
        return this;
    }

    @Override
    public String getIpv4NetMask() {
        try {
            // Converts the stored prefix length to a mask, for example 24 to 255.255.255.0. The
            // Gauge is narrowed to int first.
            return InetAddressUtils.getNetmaskFromSuffix(Long.valueOf(prefixLength.longValue()).intValue()).getHostAddress();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    protected HiDiscoveryDeviceSNMP setInet4NetMaskImpl(Inet4Address ipv4NetMask) {
        if (ipv4NetMask == null) {
            prefixLength = null;
        } else {
            prefixLength = Gauge.valueOf(InetAddressUtils.getSuffixFromNetmask(ipv4NetMask));
        }
        return this;
    }

    @Override
    public String getIpv4Gateway() {
        try {
            return InetAddress.getByAddress(gwIpAddress.getBytes()).getHostAddress();
        } catch (NullPointerException | UnknownHostException e) {
            return null;
        }
    }

    @Override
    protected HiDiscoveryDeviceSNMP setInet4GatewayImpl(Inet4Address ipv4Gateway) {
        if (ipv4Gateway == null) {
            gwIpAddress = null;
        } else {
            gwIpAddress = new OctetString(ipv4Gateway.getAddress());
        }
        return this;
    }

    @Override
    public Boolean isSignaling() {
        return signaling;
    }

    @Override
    public HiDiscoveryDeviceSNMP setSignaling(Boolean signaling) {
        this.signaling = signaling;
        return this;
    }

    @Override
    public boolean hasError() {
        return error.isPresent();
    }

    @Override
    public String getErrorString() {
        try {
            // Returns null both when no error is held (get throws NoSuchElementException) and when
            // the error has no message.
            return error.get().getMessage();
        } catch (NoSuchElementException | NullPointerException e) {
            return null;
        }
    }

    private Enterprise getEnterprise() {
        return enterprise;
    }

    private HiDiscoveryDeviceSNMP setEnterprise(Enterprise enterprise) {
        this.enterprise = enterprise;
        return this;
    }

    /**
     * Both accessors need an enterprise set by setEnterprise, by an answer packet or by
     * newEmptyClone. Without one they throw NullPointerException.
     */
    Oid getEnterpriseOid() {
        return enterprise.oid;
    }

    String getEnterpriseVendorName() {
        return enterprise.vendorName;
    }

    /**
     * Builds a fresh Enterprise that is not added to the registry, so answers resolve to it only
     * if addEnterprise was also called for that oid.
     */
    HiDiscoveryDeviceSNMP setEnterprise(Oid oid, String vendorName) {
        return setEnterprise(new Enterprise(oid, vendorName));
    }

    /**
     * This enterprises post/preamble will be used for discovering Devices from
     * the given enterprise. Make sure to call this for each vendor before
     * discovering.
     *
     * @param oid Enterprise number
     * @param vendorName human readable vendor name corresponding to enterprise
     * oid
     */
    public static void addEnterprise(String oid, String vendorName) {
        // Adding the same oid again replaces the stored vendor name.
        ENTERPRISES.put(new Oid(oid), new Enterprise(new Oid(oid), vendorName));
    }

    /**
     * Remove this enterprise from subsequent discoveries
     *
     * @param oid Enterprise oid
     */
    public static void removeEnterprise(String oid) {
        // Removing an absent oid has no effect. Devices already parsed keep their Enterprise
        // reference.
        ENTERPRISES.remove(new Oid(oid));
    }

    /**
     * Create a list of DatagramPackets to be sent for discovering devices for
     * each enterprise
     *
     * @return a list of DatagramPackets
     */
    static List<DatagramPacket> createScanPacket() {
        // With an empty registry the warning is logged and an empty list is returned, so a scan
        // sends nothing.
        if (ENTERPRISES.isEmpty()) {
            LOGGER.log(Level.WARNING, "No enterprises have been added yet! Please add at least one enterprise with method addEnterprise(<oid>, <vendor>)");
        }

        List<DatagramPacket> res = new ArrayList<>();
        // HashMap iteration order is unspecified, so the order of packets across enterprises is
        // not fixed.
        ENTERPRISES.values().forEach(enterprise -> {
            res.add(createScanPacket(enterprise));
        });
        return res;
    }

    /**
     * Create a discovery packet for specific enterprise
     */
    private static DatagramPacket createScanPacket(Enterprise enterprise) {
        // 160: SNMP GetRequest PDU
        NonTrapPDU pdu = new NonTrapPDU(160);

        // Requests every discovery variable except CfgAction, which is only ever written.
        // createFromAnswerPacket maps the replies back to fields.
        Consumer<MgmtDisc> varBinder = (mgmtDisc -> pdu.addVarBind(mgmtDisc.oid(enterprise)));
        varBinder.accept(MgmtDisc.Mode);
        varBinder.accept(MgmtDisc.MacAddr);
        varBinder.accept(MgmtDisc.IpIntfType);
        varBinder.accept(MgmtDisc.SwVersion);
        varBinder.accept(MgmtDisc.ProductDescr);
        varBinder.accept(MgmtDisc.Ipv6LinkLocalAddress);
        varBinder.accept(MgmtDisc.ForcePasswordChange);
        varBinder.accept(MgmtDisc.CfgUUID);
        varBinder.accept(MgmtDisc.CfgProto);
        varBinder.accept(MgmtDisc.CfgIPAddrType);
        varBinder.accept(MgmtDisc.CfgIPAddr);
        varBinder.accept(MgmtDisc.CfgPrefLen);
        varBinder.accept(MgmtDisc.CfgGwIPAddrType);
        varBinder.accept(MgmtDisc.CfgGwIPAddr);
        varBinder.accept(MgmtDisc.CfgBlinking);
        varBinder.accept(MgmtDisc.SystemName);

        LOGGER.log(Level.FINE, "createScanPacket for vendor {0}, pdu: {1} ", new Object[]{enterprise.vendorName, pdu});

        MessageV2c msg = new MessageV2c(pdu);
        msg.setCommunity(HiDiscoveryV2Constants.COMMUNITY);
        byte[] b;

        try {
            b = msg.toCodedByteBuffer();
        } catch (SnmpException ex) {
            // Unlike buildSetPacket, an encoding failure here is wrapped in a plain
            // RuntimeException.
            throw new RuntimeException(ex);
        }

        return new DatagramPacket(b, b.length, HiDiscoveryV2Constants.MULTICAST_ADDRESS, HiDiscoveryV2Constants.PORT);
    }

    @Override
    public HiDiscoveryDevice createFromAnswerPacket(DatagramPacket answerPacket, boolean isSetResponse) {
        // Results go into a new device, not this one. This instance only supplies the parsing
        // logic.
        HiDiscoveryDeviceSNMP device = new HiDiscoveryDeviceSNMP();
        NonTrapPDU rpdu = null;
        try {
            // A reply that is not SNMP v2c fails the cast, and the generic catch below records
            // that as the device error.
            MessageV2c v2Msg = (MessageV2c) Message.parseCodedData(answerPacket.getData(), answerPacket.getLength());

            rpdu = v2Msg.getNonTrapPDU();

            // A non-zero error status is turned into SnmpException so that the catch below can
            // attach the PDU text to the error.
            if (rpdu == null || rpdu.getErrorStatus() != 0) {
                throw new SnmpException(rpdu != null ? ("MessageV2c error: " + rpdu.getErrorStatusText()) : "MessageV2c: PDU is null!");
            }

            for (VarBind varBind : rpdu.getVarBindList()) {
                // Variables the agent does not have are skipped, which leaves the matching field
                // null so its getter returns null.
                if (varBind.isNoSuchObject()
                        || varBind.isNoSuchInstance()) {
                    continue;
                }
                // fromOid throws for an unrecognized OID. That aborts the whole parse into the
                // generic catch, not just this binding.
                MgmtDisc mgmtDisc = MgmtDisc.fromOid(varBind.getName());
                switch (mgmtDisc) {
                    case SystemName:
                        device.sysName = varBind.getOctetStringValue();
                        break;
                    case Mode:
                        // Only 1 means read-write; any other value is reported as read-only.
                        device.rwMode = varBind.getIntegerValue().getValue() == 1 ? "read-write" : "read-only";
                        break;
                    case MacAddr:
                        device.macAddress = new MacAddress(varBind.getOctetStringValue());
                        break;
                    case IpIntfType:
                        device.intfType = varBind.getIntegerValue();
                        break;
                    case SwVersion:
                        device.softwareVersion = varBind.getOctetStringValue();
                        break;
                    case ProductDescr:
                        device.productDescription = varBind.getOctetStringValue();
                        break;
                    case Ipv6LinkLocalAddress:
                        device.ipv6LinkLocalAddress = varBind.getOctetStringValue();
                        break;
                    case ForcePasswordChange:
                        device.passwordChange = varBind.getIntegerValue().getValue() == 1;
                        break;
                    case CfgUUID:
                        device.uuid = varBind.getOctetStringValue();
                        // The enterprise is recovered from the UUID's own OID, so buildSetPacket
                        // can later address this device's variables. If that enterprise is not
                        // registered, the lookup yields null, and outside a SET response reading
                        // vendorName then throws into the generic catch.
                        device.enterprise = ENTERPRISES.get(MgmtDisc.enterpriseOid(varBind.getName()));
                        if (!isSetResponse) {
                            device.vendorName = device.enterprise.vendorName;
                        }
                        break;
                    case CfgProto:
                        // Only protocol codes 1 to 3 are kept. Others are logged and leave the
                        // field null.
                        switch (varBind.getIntegerValue().getValue()) {
                            case 1:
                            case 2:
                            case 3:
                                device.networkConfigurationProtocol = varBind.getIntegerValue();
                                break;
                            default:
                                LOGGER.log(Level.WARNING, "Invalid network protocol id: {0}, sender is {1}",
                                        new Object[]{varBind.getIntegerValue().getValue(), answerPacket.getSocketAddress()});
                        }
                        break;
                    case CfgIPAddrType:
                        device.ipAddressType = varBind.getIntegerValue();
                        break;
                    case CfgIPAddr:
                        device.ipAddress = varBind.getOctetStringValue();
                        break;
                    case CfgPrefLen:
                        device.prefixLength = varBind.getGaugeValue();
                        break;
                    case CfgGwIPAddrType:
                        device.gwIpAddressType = varBind.getIntegerValue();
                        break;
                    case CfgGwIPAddr:
                        device.gwIpAddress = varBind.getOctetStringValue();
                        break;
                    case CfgBlinking:
                        device.signaling = varBind.getIntegerValue().getValue() == 1;
                        break;
                }
            }

            // A reply without CfgUUID is kept but flagged, since it cannot be tied to an
            // enterprise.
            if (device.getUuid() == null) {
                device.error = Optional.of(new IllegalArgumentException(answerPacket.getSocketAddress()
                        + ": No UUID in response, this is likely to be the answer from an unknown enterprise OID"));
            }

        } catch (SnmpException e) {
            LOGGER.log(Level.WARNING, "Parsing answer packet failed, sender is {0}, caused by {1} ",
                    new Object[]{answerPacket.getSocketAddress(), e});
            // rpdu is set once the message has been decoded, so failures from that point on carry
            // the PDU text in the error.
            if (rpdu != null) {
                device.error = Optional.of(new HiDiscoveryV2Exception(e, rpdu));
            } else {
                device.error = Optional.of(new HiDiscoveryV2Exception(e));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception creating HiDiscoveryDeviceSNMP, sender is {0}, caused by {1} ",
                    new Object[]{answerPacket.getSocketAddress(), e});
            device.error = Optional.of(e);
        }
        // Every path, including failures, returns the device with the sender's address set.
        return device.setReceivingAddress(answerPacket.getSocketAddress());
    }

    @Override
    public HiDiscoveryDeviceSNMP newEmptyClone() {
        // Only the UUID and enterprise are copied. Setters called on the clone followed by
        // buildSetPacket therefore send just the changed settings plus the UUID.
        return new HiDiscoveryDeviceSNMP()
                .setUuid(getUuid())
                .setEnterprise(getEnterprise());
    }

    @Override
    public HiDiscoveryService.DataFormat getDataFormat() {
        return HiDiscoveryService.DataFormat.SNMP;
    }

    /**
     * Discovery protocol values
     */
    private enum MgmtDisc {

        /**
         * SystemName holds the full standard MIB-2 OID. All other constants hold suffixes that are
         * appended after the enterprise prefix and 16.100.
         */
        SystemName("1.3.6.1.2.1.1.5.0"), // Standard MIB2 OID
        Mode("1.1.0"),
        MacAddr("1.2.0"),
        IpIntfType("1.3.0"),
        SwVersion("1.4.0"),
        ProductDescr("1.5.0"),
        Ipv6LinkLocalAddress("1.7.0"),
        ForcePasswordChange("1.10.0"),
        CfgUUID("2.1.0"),
        CfgProto("2.2.0"),
        CfgIPAddrType("2.3.0"),
        CfgIPAddr("2.4.0"),
        CfgPrefLen("2.5.0"),
        CfgGwIPAddrType("2.6.0"),
        CfgGwIPAddr("2.7.0"),
        CfgAction("2.8.0"),
        CfgBlinking("2.9.0"),;

        final String oid;

        MgmtDisc(String oid) {
            this.oid = oid;
        }

        /**
         * Construct OID based on oid-postfix and company specific preamble
         * (enterprise prefix). The SystemName ist the only exception, this one is
         * in the standard MIB2 structure.
         *
         * @param enterprise The enterprise
         * @return oid as Oid object formatted for discovery protocol variables
         */
        Oid oid(Enterprise enterprise) {
            switch (this) {
                case SystemName:
                    return new Oid(this.oid);
                default:
                    // For enterprise 12345, CfgIPAddr yields 1.3.6.1.4.1.12345.16.100.2.4.0.
                    return new Oid("1.3.6.1.4.1." + enterprise.oid + ".16.100." + this.oid);
            }
        }

        static Oid enterpriseOid(Oid source) {
            // Skips the six components of 1.3.6.1.4.1 and stops where 16.100 begins, recovering
            // what oid() inserted: 1.3.6.1.4.1.12345.16.100.2.1.0 gives 12345.
            return source.subOid(6, source.indexOf(new Oid("16.100.")));
        }

        /**
         * Get a MgmtDisc object from an OID that ends with a known postfix OID
         *
         * @param oid the given OID
         * @return a MgmtDisc object that corresponds to the given OID
         */
        static MgmtDisc fromOid(Oid oid) {
            // The first constant whose suffix matches wins, in declaration order, so SystemName is
            // tried first.
            for (MgmtDisc value : MgmtDisc.values()) {
                if (oid.endsWith(new Oid(value.oid))) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown OID: " + oid);
        }

    }

}
