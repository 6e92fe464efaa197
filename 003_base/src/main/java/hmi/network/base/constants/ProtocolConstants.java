package hmi.network.base.constants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constants of protocols.
 */
public final class ProtocolConstants {

    public static final int ICMP_PROTOCOL = 1;
    public static final int IGMP_PROTOCOL = 2;
    public static final int IPV4_PROTOCOL = 4;
    public static final int TCP_PROTOCOL = 6;
    public static final int UDP_PROTOCOL = 17;
    public static final int IPV6_PROTOCOL = 41;
    public static final int ESP_PROTOCOL = 50;
    public static final int AH_PROTOCOL = 51;
    public static final int ICMPV6_PROTOCOL = 58;
    public static final int IPIP_PROTOCOL = 94;

    private ProtocolConstants() {
    }

    /**
     * Mapping of alias names.
     */
    public static final Map<Integer, String[]> aliasAssignments = new LinkedHashMap<Integer, String[]>() {
        {
            put(ICMP_PROTOCOL, new String[]{"icmp"});
            put(IGMP_PROTOCOL, new String[]{"igmp"});
            put(IPV4_PROTOCOL, new String[]{"ipv4"});
            put(TCP_PROTOCOL, new String[]{"tcp"});
            put(UDP_PROTOCOL, new String[]{"udp"});
            put(IPV6_PROTOCOL, new String[]{"ipv6"});
            put(ESP_PROTOCOL, new String[]{"esp"});
            put(AH_PROTOCOL, new String[]{"ah"});
            // Protocol 58 is found only by "ipv6-icmp", not by "icmpv6".
            put(ICMPV6_PROTOCOL, new String[]{"ipv6-icmp"});
            put(IPIP_PROTOCOL, new String[]{"ipip"});
        }
    };

    /**
     * Return the alias list for a protocol.
     *
     * @param protocol
     * @return the aliases or null if the protocol is unknown
     */
    public static List<String> getAliasList(int protocol) {
        String[] aliases = aliasAssignments.get(protocol);
        if (aliases != null) {
            return Arrays.asList(aliases);
        }

        return null;
    }

    /**
     * Get the protocol value for an alias.
     *
     * @param aliasName
     * @return a protocol value or null if no protocol was found with the alias
     */
    public static Integer getProtocol(String aliasName) {
        if (aliasName == null) {
            return null;
        }

        for (Map.Entry<Integer, String[]> entry : aliasAssignments.entrySet()) {
            List<String> aliasList = Arrays.asList(entry.getValue());
            if (aliasList.contains(aliasName.toLowerCase())) {
                return entry.getKey();
            }
        }

        return null;
    }

}
