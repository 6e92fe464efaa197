/*
 * Collects what discovery knows about one network device: its identifiers, IP and MAC address
 * sets, ports, and per-local-port neighbour details kept in a map filled lazily by getAuxPortInfo.
 * Ports are found by linear scans over a hash set. IP and MAC lists are copied and sorted with the
 * host's comparators whenever a first address or a listing is needed, so results do not depend on
 * set order. Display methods build text from these pieces, and equality rests on device id,
 * chassis id and the MAC set.
 */
package com.brarilix.southbound.functionblocks.topology.model;

import com.brarilix.southbound.functionblocks.BaseDto;
import com.brarilix.southbound.utils.InetAddressComparator;
import com.brarilix.southbound.utils.MacAddressComparator;

import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * Represents Switch/L3 switch/router. These are considered as devices from topology view.
 */
public class TopologyHost implements BaseDto {

    @Getter
    @Setter
    private UUID deviceId;
    @Getter
    private final InetAddressComparator inetAddressComparator = new InetAddressComparator();
    @Getter
    private final MacAddressComparator macAddressComparator = new MacAddressComparator();
    /**
     * Hash sets drop duplicates; getPorts and the address getters hand out read-only views of
     * these sets.
     */
    private final Set<TopologyPort> ports = new HashSet<>();
    private final Set<InetAddress> ipAddresses = new HashSet<>();
    @Getter
    @Setter
    private String lldpChassisId;
    @Getter
    @Setter
    private String sysName;
    @Getter
    @Setter
    private String sysDescr;
    private final Set<MacAddress> macAddresses = new HashSet<>();
    @Getter
    @Setter
    public Map<Integer, AuxPortInfo> auxPortInfoByPortNum = new HashMap<>();
    @Getter
    private final boolean seedHost;

    /**
     * Picks the first non-empty identifier in the order sysName, chassis id, lowest MAC, lowest
     * IP, and falls back to the hash code as text, so a host with nothing set still gets a name.
     */
    public String getDeviceName() {
        if (sysName != null && !sysName.isEmpty()) {
            return sysName;
        } else if (lldpChassisId != null && !lldpChassisId.isEmpty()) {
            return lldpChassisId;
        } else if (!macAddresses.isEmpty()) {
            return getSortedMacAddresses().get(0).toString();
        } else if (!ipAddresses.isEmpty()) {
            return getSortedIpAddresses().get(0).getHostAddress();
        }
        return "" + hashCode();
    }

    @Data
    public class AuxPortInfo {
        private String lldpRemChassisId;
        private String lldpRemSysName;
        private String lldpRemPortDescr;
        private String lldpRemPortId;
        private List<InetAddress> neighborIps;
        private int hop;
        private MacAddress remoteMacAddress;
    }

    public Map<Integer, AuxPortInfo> getAuxPortInfos() {
        return auxPortInfoByPortNum;
    }

    /**
     * Get-or-create: a missing entry is created and stored, so repeated calls for the same port
     * number return the same object for callers to fill in.
     */
    public AuxPortInfo getAuxPortInfo(int lldpLocPortNum) {
        AuxPortInfo pi = auxPortInfoByPortNum.get(lldpLocPortNum);
        if (pi == null) {
            pi = new AuxPortInfo();
            auxPortInfoByPortNum.put(lldpLocPortNum, pi);
        }
        return pi;
    }

    public TopologyHost(String lldpChassisId, String sysName, boolean seedHost) {
        this.lldpChassisId = lldpChassisId;
        this.sysName = sysName;
        this.seedHost = seedHost;
    }

    public boolean hasIpAddress(InetAddress ipAddress) {
        return ipAddresses.contains(ipAddress);
    }

    /**
     * An empty list yields false.
     */
    public boolean hasOneOfIpAddresses(List<InetAddress> ips) {
        for (InetAddress ip : ips) {
            if (hasIpAddress(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there are no addresses, otherwise the lowest address by
     * inetAddressComparator; connectors use this for their text.
     */
    public InetAddress getFirstIpAddress(){
        if (ipAddresses.isEmpty()) {
            return null;
        }
        return getSortedIpAddresses().get(0);
    }

    public void addMacAddress(MacAddress macAddress) {
        // The argument must be non-null since it is dereferenced; addresses that MacAddress
        // reports as null are dropped, so they never become the device name or part of equality.
        if (macAddress.isNullAddress()) {
            return;
        }
        this.macAddresses.add(macAddress);
    }

    public Set<MacAddress> getMacAddresses() {
        return Collections.unmodifiableSet(macAddresses);
    }

    public Set<InetAddress> getIpAddresses() {
        return Collections.unmodifiableSet(ipAddresses);
    }

    public void addIpAddress(InetAddress ipAddress) {
        this.ipAddresses.add(ipAddress);
    }

    public void removeIpAddress(InetAddress ipAddress) {
        this.ipAddresses.remove(ipAddress);
    }

    public void addIpAddresses(Collection<InetAddress> ipAddresses) {
        this.ipAddresses.addAll(ipAddresses);
    }

    public boolean addPort(TopologyPort port) {
        return this.ports.add(port);
    }

    /**
     * Returns the first match in hash-set iteration order, or null when no port has that number.
     */
    public TopologyPort getPortForLldpLocPortNum(int lldpLocPortNum) {
        for (TopologyPort port : ports) {
            if (lldpLocPortNum == port.getLldpLocPortNum()) {
                return port;
            }
        }
        return null;
    }

    public TopologyPort getPortByLldpPortId(String lldpPortId) {
        // A null id returns null without scanning, so it never matches a port whose id is null.
        if (lldpPortId == null) {
            return null;
        }
        for (TopologyPort port : ports) {
            if (lldpPortId.equals(port.getLldpPortId())) {
                return port;
            }
        }
        return null;
    }

    public Collection<TopologyPort> getPorts() {
        return Collections.unmodifiableCollection(ports);
    }

    /**
     * Sorts a copy so the set is untouched; this runs on every name, first-address and listing
     * request.
     */
    private List<MacAddress> getSortedMacAddresses() {
        List<MacAddress> macs = new ArrayList<>(macAddresses);
        macs.sort(macAddressComparator);
        return macs;
    }

    private List<InetAddress> getSortedIpAddresses() {
        List<InetAddress> ips = new ArrayList<>(ipAddresses);
        ips.sort(inetAddressComparator);
        return ips;
    }

    @Override
    public String toString() {
        return toString(", ");
    }

    public String toFormatedMultilineString() {
        return toString("\n");
    }

    /**
     * The delimiter is ", " for toString and a newline for the multiline form.
     */
    private String toString(String delimiter) {
        String ips = getIpInfo();
        String macs = getMacIfo();
        String ps = getPortInfo();
        return "Host: " + getDeviceName() + delimiter +
                "LLDP Chassis ID: " + lldpChassisId + delimiter +
                "SysName: " + sysName + delimiter +
                "SysDescr: " + sysDescr + delimiter +
                ips + delimiter +
                macs + delimiter +
                ps;
    }

    public String getIpInfo() {
        StringBuilder sb = new StringBuilder("IPs: ");
        getSortedIpAddresses().forEach(inetAddress -> sb.append(inetAddress.getHostAddress()).append(", "));
        // Each address is followed by ", " and the last two characters are cut; with no addresses
        // the cut removes the prefix's ": ", returning "IPs". The MAC and port listings behave the
        // same way.
        return sb.substring(0, sb.length() - 2);
    }

    public List<String> getMacAddressStringList() {
        List<String> result = new ArrayList<>();
        getSortedMacAddresses().forEach(macAddress -> {
            result.add(macAddress.toFormattedString());
        });
        return result;
    }

    public String getMacIfo() {
        StringBuilder sb = new StringBuilder("MACs: ");
        getSortedMacAddresses().forEach(macAddress -> sb.append(macAddress).append(", "));
        return sb.substring(0, sb.length() - 2);
    }

    public String getPortInfo() {
        StringBuilder sb = new StringBuilder("Ports: ");
        // Ports appear in hash-set order, unlike the sorted address lists.
        this.ports.forEach(topologyPort -> sb.append(topologyPort.toDebugInfo()).append(", "));
        return sb.substring(0, sb.length() - 2);
    }

    public String toHostDebugInfo() {
        return "SysName: " + this.sysName +
                ", uuid: " + deviceId.toString() +
                ", " + getIpInfo() +
                ", " + getPortInfo() +
                ", " + getMacIfo();
    }

    public static String getMacFromChassisId(String input) {
        // Only a 12-character input is handled: it is split into six two-character pairs joined by
        // colons, e.g. "001122aabbcc" gives "00:11:22:aa:bb:cc". The loop returns right after the
        // sixth pair, so no trailing colon is added; any other input returns null.
        if (input != null && input.length() == 12) {
            StringBuilder sb = new StringBuilder();
            int counter = 0;
            for (int i = 0; i < input.length(); i += 2) {
                sb.append(input, i, i + 2);
                counter++;
                if (counter == 6) {
                    return sb.toString();
                }
                sb.append(":");
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyHost that = (TopologyHost) o;
        // IPs, ports, sysName and sysDescr take no part, so two hosts with the same device id,
        // chassis id and MACs are equal even when their IPs differ.
        return Objects.equals(deviceId, that.deviceId) && Objects.equals(lldpChassisId, that.lldpChassisId) && Objects.equals(macAddresses, that.macAddresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, lldpChassisId, macAddresses);
    }
}
