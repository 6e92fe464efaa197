/*
 * Builds a TopologyHost that lists a device's local ports from SQL-style queries over a cached
 * connection, and returns it as a Mono. getData picks the path by protocol. The "httpmops" path
 * runs four table queries together and joins their rows to each LLDP port by ifIndex. Every other
 * protocol runs one port name map query on the injected scheduler and fills in fixed values.
 * Helper scans rewind the interface and MAU result sets with first() on each call, so those sets
 * must stay open until every LLDP row is done.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;

import hmi.network.base.types.MacAddress;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component
@Slf4j
public class PortDiscoveryLldpSql implements PortDiscoveryLldpImplementation, SqlImplementation {

    /**
     * getPortDataByMops runs these four queries together, and the row readers below look up the
     * selected columns by these exact names.
     */
    private static final String LLDP_LOC_PORT_MOPS_QUERY = "SELECT lldpLocPortNum, lldpLocPortIdSubtype, lldpLocPortId, lldpLocPortDesc FROM lldpLocPortEntry";
    private static final String IF_MOPS_QUERY = "SELECT ifPhysAddress, ifDescr, ifIndex, ifSpeed FROM ifEntry";
    private static final String IFX_MOPS_QUERY = "SELECT ifName, ifHighSpeed, ifIndex FROM ifXEntry";
    private static final String IF_MAU_MOPS_QUERY = "SELECT ifMauIfIndex, ifMauType, ifMauTypeListBits FROM ifMauEntry";

    private static final String IF_PHYS_ADDR = "ifPhysAddress";

    /**
     * The lldpLocPortIdSubtype values that buildHostWithPortData resolves to an ifIndex directly;
     * any other subtype goes straight to the name-based guess.
     */
    private static final int LOCAL_PORT_ID_SUBTYPE_MAC = 3;
    private static final int LOCAL_PORT_ID_SUBTYPE_INTF_NAME = 5;
    private static final int LOCAL_PORT_ID_SUBTYPE_LOCAL = 7;

    /**
     * Needs whitespace and then two slash-separated numbers at the very end of the string, as in
     * "Intf 1/3", and captures the two numbers.
     */
    static final String IF_INDEX_PATTERN = "^.*\\s(\\d+)/(\\d+)$";
    private static final String IF_INDEX_COL_NAME = "ifindex";
    private static final String IF_NAME_COL_NAME = "ifName";
    /**
     * Columns read from each row of the port name map in the JSON-RPC path.
     */
    private static final String PORT_NO_COL_NAME = "Argument2";

    private static final String INTF_INDEX_TO_PORT_MAPPING_QUERY = "select * from [port.namemap.get]";
    private static final String SQL_EX_ERROR_MSG_TEMPLATE = "Sql exception occurred {}";
    private static final String RUNTIME_EX_ERROR_MSG_TEMPLATE = "Runtime exception occurred {}";

    private final ConnectionCache connectionCache;
    /**
     * Only the JSON-RPC path is subscribed on this scheduler; the MOPS path gets no subscribeOn
     * here.
     */
    private final Scheduler scheduler;

    public PortDiscoveryLldpSql(@Autowired ConnectionCache connectionCache,
                                @Autowired Scheduler scheduler) {
        this.connectionCache = connectionCache;
        this.scheduler = scheduler;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"httpmops", "httpjson-rpc"};
    }

    @Override
    public Mono<TopologyHost> getData(AgentConfiguration agentConfiguration) {
        // "httpmops" selects the four-table path, and any other value, "httpjson-rpc" included,
        // selects the port name map path.
        return "httpmops".equals(agentConfiguration.getProtocol())
                ? getPortDataByMops(agentConfiguration)
                : getPortDataByJsonRpc(agentConfiguration).subscribeOn(scheduler);
    }

    Mono<TopologyHost> getPortDataByMops(AgentConfiguration agentConfiguration) {
        // onErrorComplete turns a failed connection into an empty Mono, so the caller gets no host
        // rather than an error. Mono.zip completes empty if any query does; otherwise it passes
        // all four result sets to buildHostWithPortData at once.
        return connectionCache.getConnection(agentConfiguration)
                .onErrorComplete()
                .flatMap(con -> Mono.zip(
                        executeQuery(con, getTimeout(agentConfiguration),
                                LLDP_LOC_PORT_MOPS_QUERY),
                        executeQuery(con, getTimeout(agentConfiguration),
                                IF_MOPS_QUERY),
                        executeQuery(con, getTimeout(agentConfiguration),
                                IFX_MOPS_QUERY),
                        executeQuery(con, getTimeout(agentConfiguration),
                                IF_MAU_MOPS_QUERY)
                        )
                        .flatMap(tuple -> {
                            ResultSet lldpLocPortTable = tuple.getT1();
                            ResultSet ifTable = tuple.getT2();
                            ResultSet ifXTable = tuple.getT3();
                            ResultSet ifMauTable = tuple.getT4();

                            return buildHostWithPortData(lldpLocPortTable, ifTable, ifXTable, ifMauTable, agentConfiguration);
                        }));
    }

    /**
     * Turns each port name map row into one port. Both ifIndex and port number take the Argument2
     * value, and fields the map lacks get fixed values: an empty port ID, speed 0, media "Other",
     * and module and port -1.
     */
    Mono<TopologyHost> getPortDataByJsonRpc(AgentConfiguration agentConfiguration) {
        return connectionCache.getConnection(agentConfiguration)
                .onErrorComplete()
                .flatMap(connection ->
                    executeQuery(connection, getTimeout(agentConfiguration),
                            INTF_INDEX_TO_PORT_MAPPING_QUERY))
                .flatMap(resultSet -> {
                    // The third constructor argument is true here and false on the MOPS path.
                    TopologyHost topologyHost = new TopologyHost(null, null, true);
                    try {
                        // The row is read before next() is called, so this relies on the result
                        // set already standing on its first row.
                        do {
                            int portNum = resultSet.getInt(PORT_NO_COL_NAME);
                            // The description is built from the ifindex column string by
                            // getDescriptionFromIfIndex.
                            TopologyPort newPort = new TopologyPort(
                                    portNum, // ifIndex not available in JSONRPC so use portNum
                                    portNum,
                                    "", // portId is not available
                                    getDescriptionFromIfIndex(resultSet.getString(IF_INDEX_COL_NAME)),
                                    0., // ifSpeed not available in JSONRPC
                                    "Other",
                                    -1, // Module
                                    -1  // PortNum
                            );
                            topologyHost.addPort(newPort);
                        } while (resultSet.next());

                        resultSet.close();
                        return Mono.just(topologyHost);
                    } catch (SQLException e) {
                        // On either failure the result set is closed and the error is wrapped with
                        // ErrorKey.SQL or ErrorKey.EXCEPTION, so a partly built host is never
                        // emitted.
                        log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
                        closeQuietly(resultSet);
                        return Mono.error(new SouthboundException(e, ErrorKey.SQL));
                    } catch (RuntimeException re) {
                        log.error(RUNTIME_EX_ERROR_MSG_TEMPLATE, re.getMessage());
                        closeQuietly(resultSet);
                        return Mono.error(new SouthboundException(re, ErrorKey.EXCEPTION));
                    }
                });
    }

    /**
     * Every ifPhysAddress becomes a host MAC. Each LLDP local port row is then resolved to an
     * ifIndex and given the speed, module/port numbers and media type found under that ifIndex. As
     * on the JSON-RPC path, the LLDP set must already stand on its first row.
     */
    private Mono<TopologyHost> buildHostWithPortData(ResultSet lldpLocalResultSet, ResultSet ifResultSet, ResultSet ifXResultSet,
                                                     ResultSet ifMauResultSet, AgentConfiguration agentConfiguration) {
        TopologyHost topologyHost = new TopologyHost(null, null, false);
        try {
            // This runs before the loop and rewinds ifResultSet itself. Every later lookup also
            // calls first(), so scan order does not matter, but the interface and MAU sets must
            // support first().
            addMacAddressesToHost(topologyHost, ifResultSet);
            do {
                String lldpLocPortDescr = lldpLocalResultSet.getString("lldpLocPortDesc");
                int portIdType = lldpLocalResultSet.getInt("lldpLocPortIdSubtype"); // lldpLocPortIdSubtype
                int lldpPortNum = lldpLocalResultSet.getInt("lldpLocPortNum"); // lldpLocPortNum
                byte[] portId = lldpLocalResultSet.getBytes("lldpLocPortId"); // lldpLocPortId
                // portIdStr is used only by the MAC subtype; the two name subtypes decode the raw
                // bytes as UTF-8 instead.
                String portIdStr = MibUtils.getLldpPortIdFromBytes(portId, portIdType);

                // -1 means unresolved. For unsupported subtypes it stays -1 until the name guess
                // below.
                int ifIndex = -1;

                switch(portIdType) {
                    case LOCAL_PORT_ID_SUBTYPE_MAC:
                        MacAddress macAddress = new MacAddress(portIdStr);
                        ifIndex = getIfIndex(ifResultSet, macAddress, null);
                        log.debug("Type 3 at port {}: MAC address {}, ifIndex {}", portIdStr, macAddress, ifIndex);
                        break;
                    case LOCAL_PORT_ID_SUBTYPE_INTF_NAME:
                        String ifName = new String(portId, StandardCharsets.UTF_8);
                        ifIndex = getIfIndex(ifXResultSet, null, ifName);
                        log.debug("Type 5 at port {}: ifName {}, ifIndex {}", portId, ifName, ifIndex);
                        break;
                    // Subtype 7 first treats the ID as an interface name. Only if no ifName
                    // matches are the raw bytes used as a MAC and matched against ifPhysAddress.
                    case LOCAL_PORT_ID_SUBTYPE_LOCAL:
                        ifName = new String(portId, StandardCharsets.UTF_8);
                        ifIndex = getIfIndex(ifXResultSet, null, ifName);
                        if (ifIndex < 0) {
                            // portId in this case should represent MAC address of the port.
                            macAddress = new MacAddress(portId);
                            ifIndex = getIfIndex(ifResultSet, macAddress, null);
                        }
                        log.debug("Type 7 at port {}: ifName {}, ifIndex {}", portId, ifName, ifIndex);
                        break;
                    default:
                        log.debug("Unsupported lldpLocPortIdSubtype {} at port {} of {}", portIdType, portId, ((AgentConfigurationHttp)agentConfiguration).getHost().getHostAddress());
                }

                // Example: a port ID that matched nothing, with lldpLocPortDesc "1/3", still
                // resolves if exactly one ifName, or failing that exactly one ifDescr, has "1/3"
                // at its end or followed by whitespace, as in "Port 1/3".
                if (ifIndex < 0) {
                    // At this point, we have not been able to find what we are looking for in the mibs given by portIdType value.
                    // Can we guess from the user given port-name?
                    ifIndex = guessIfIndexFromNames(ifResultSet, ifXResultSet, lldpLocPortDescr);
                }

                // Get speeds using ifIndex
                long ifSpeed = getSpeedValueForMibName("ifSpeed", ifResultSet, ifIndex);
                // If ifIndex is still -1, normally no row matches. Both speeds are then 0, module
                // and port are -1 and media is null, unless some row really holds ifIndex -1.
                long ifHighSpeed = getSpeedValueForMibName("ifHighSpeed", ifXResultSet, ifIndex);
                int[] moduleAndPortNo = getModuleAndPortNumber(ifXResultSet, ifIndex);

                // Set final interface speed
                double ifSpeedResult = computeIfSpeed(ifSpeed, ifHighSpeed);

                // Set interface media
                String mediaType = getMauData(ifMauResultSet, ifIndex);

                // The port ID is decoded again here rather than reusing portIdStr; the LLDP port
                // number and description come straight from the row.
                TopologyPort newPort = new TopologyPort(
                        ifIndex,
                        lldpPortNum,
                        MibUtils.getLldpPortIdFromBytes(portId, portIdType),
                        lldpLocPortDescr,
                        ifSpeedResult,
                        mediaType,
                        moduleAndPortNo[0],
                        moduleAndPortNo[1]
                );
                topologyHost.addPort(newPort);
            } while (lldpLocalResultSet.next());

            // All four sets are closed here only on success; the catch blocks close them quietly
            // instead, so each outcome releases them once.
            lldpLocalResultSet.close();
            ifResultSet.close();
            ifXResultSet.close();
            ifMauResultSet.close();
        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
            closeQuietly(lldpLocalResultSet, ifResultSet, ifXResultSet, ifMauResultSet);
            return Mono.error(new SouthboundException(e, ErrorKey.SQL));
        } catch (RuntimeException re) {
            log.error(RUNTIME_EX_ERROR_MSG_TEMPLATE, re.getMessage());
            closeQuietly(lldpLocalResultSet, ifResultSet, ifXResultSet, ifMauResultSet);
            return Mono.error(new SouthboundException(re, ErrorKey.EXCEPTION));
        }
        return Mono.just(topologyHost);
    }

    /*
     * Helper function for returning the speed value from given resultSet as per MIB name ifSpeed or ifHighSpeed.
     */
    private long getSpeedValueForMibName(String ifSpeed, ResultSet resultSet, int refIfIndex) {
        // Scans from the first row for the row whose ifIndex equals refIfIndex and returns the
        // column named by the first parameter, ifSpeed or ifHighSpeed, as a long. It returns 0
        // when no row matches or a read fails.
        try {
            resultSet.first();
            do {
                int ifIndex = resultSet.getInt("ifIndex");
                if (ifIndex == refIfIndex) {
                    return resultSet.getLong(ifSpeed);
                }
            } while (resultSet.next());
        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
        }
        return 0L;
    }

    /*
     * Helper function to get module no. and port no.
     */
    private int[] getModuleAndPortNumber(ResultSet resultSet, int index) {
        // Same scan on ifXEntry. MibUtils.getModuleAndPortFromIfName splits the matched ifName,
        // and {-1, -1} is returned when nothing matches or a read fails.
        try {
            resultSet.first();
            do {
                int ifIndex = resultSet.getInt("ifIndex");
                if (ifIndex == index) {
                    String interfaceName = resultSet.getString(IF_NAME_COL_NAME);
                    return MibUtils.getModuleAndPortFromIfName(interfaceName);
                }
            } while (resultSet.next());
        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
        }
        return new int[]{-1, -1};
    }

    /**
     * Compute IfSpeed
     *
     * @param ifSpeed     Value returned from ifSpeed mib
     * @param ifHighSpeed Value returned from ifHighSpeed mib
     * @return resultant ifSpeed
     */

    public double computeIfSpeed(Long ifSpeed, Long ifHighSpeed) {
        // If ifSpeed is 4294967295, the largest unsigned 32-bit value, and ifHighSpeed is
        // positive, ifHighSpeed is returned unscaled. Otherwise ifSpeed is scaled by 1e-6.
        // Example: ifSpeed 100000000 gives 100.0; 4294967295 with ifHighSpeed 10000 gives 10000.0;
        // 4294967295 with ifHighSpeed 0 gives about 4294.97.
        if (ifSpeed == 4294967295L && ifHighSpeed > 0) {
            return ifHighSpeed.floatValue();
        } else {
            double val = ifSpeed;
            val = val * 1e-6;
            return val;
        }
    }

    /**
     * Get media type of interface from ifMauResultSet
     *
     * @return media type of the interface, or null if no entry matches refIfIndex
     */
    private String getMauData(ResultSet ifMauResultSet, int refIfIndex) {
        // Uses the first ifMauEntry row whose ifMauIfIndex equals refIfIndex. If its ifMauType
        // maps to "Other", the media is derived from the capability bits, so a single known
        // capability can still name the media.
        String mediaType;
        try {
            ifMauResultSet.first();
            do {
                int ifMauIfIndex = ifMauResultSet.getInt("ifMauIfIndex");
                if (ifMauIfIndex == refIfIndex) {
                    String mauType = ifMauResultSet.getString("ifMauType");
                    mediaType = getMauMediaType(mauType);
                    // The capability bits are rendered as space-separated hex octets before they
                    // are decoded, which is the form getMauMediaCapability splits on.
                    if("Other".equals(mediaType)) {
                        // Capability list required
                        byte[] listBits = ifMauResultSet.getBytes("ifMauTypeListBits"); // list of octets
                        List<String> mauMediaCapability = getMauMediaCapability(MibUtils.bytesToHexString(listBits));
                        return getMediaTypeFromCapabilityList(mauMediaCapability);
                    }
                    return mediaType;
                }
            } while (ifMauResultSet.next());
        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
        }
        return null;
    }

    /**
     * Map ifMauType to media type.
     *
     * @return media type of the interface, "Other" if unknown
     */
    public String getMauMediaType(String mauOid) {
        // Only the last dot-separated node is used, as a row index into MibUtils.getMauInfo(), and
        // column 3 of that row is the media type. Example: "1.2.16" reads row 16; an index outside
        // the table gives "Other".
        String[] nodes = mauOid.split("\\.");
        int lastNode = Integer.parseInt(nodes[nodes.length - 1]);
        try {
            return MibUtils.getMauInfo()[lastNode][3];
        } catch (IndexOutOfBoundsException e) {
            return "Other";
        }
    }

    /**
     * Map ifMauTypeListBits to media types.
     *
     * @return media types of the set capability bits
     */
    public List<String> getMauMediaCapability(String listBits) {
        // Each space-separated hex token is expanded by MibUtils.hexToBinString, and the results
        // are joined. Bit positions therefore run across the octets in order.
        String[] tokens = listBits.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append(MibUtils.hexToBinString(token));
        }
        List<String> result = new ArrayList<>();
        // A '1' at position i is looked up as MAU type i, by passing the bare number to
        // getMauMediaType. Example: a joined string "0010" yields one entry, the media of type 2.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '1') {
                result.add(getMauMediaType(Integer.toString(i))); // Fetching media type info using each node/position
            }
        }
        return result;
    }

    /**
     * Reduces the capability media to one value. Entries equal to "Other" are skipped, and the one
     * remaining distinct media is returned. An empty list, only "Other" entries, or two different
     * media all give "Other". Example: ["Other", "X", "X"] gives "X", and ["X", "Y"] gives
     * "Other".
     */
    public String getMediaTypeFromCapabilityList(List<String> mauMediaCapability) {
        try {
            // if there is no data then show 'other'
            if (mauMediaCapability.isEmpty()) {
                return "Other";
            }

            String result = "";
            for (String current : mauMediaCapability) {

                // ignore other data type
                if ("Other".equals(current)) {
                    // does nothing
                } else {

                    // set first non-'other' value as the result
                    if (result.isEmpty()) {
                        result = current;
                    }

                    // return 'other' if there is more than one media type
                    if (!result.equals(current)) {
                        return "Other";
                    }
                }
            }

            // 'other' should be returned if result is empty
            if (result.isEmpty()) {
                return "Other";
            }

            // any other result can be returned
            return result;
        } catch (RuntimeException e) {
            // A null list or a null element ends up here and also yields "Other".
            return "Other";
        }
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, TopologyHost data) {
        return null;
    }

    /**
     * Adds one MAC per ifEntry row, in row order, and leaves the cursor past the end; later scans
     * rewind first. A read failure is logged and stops adding, but does not fail the host.
     */
    private void addMacAddressesToHost(TopologyHost topologyHost, ResultSet ifTable) {
        try {
            ifTable.first();
            do {
                MacAddress macAddress = new MacAddress(ifTable.getString(IF_PHYS_ADDR));
                topologyHost.addMacAddress(macAddress);
            } while (ifTable.next());
            // ifTable.close() will be done later
        } catch (SQLException e) {
            log.error("Error reading MAC address from ifTable", e);
        }
    }

    /**
     * Returns the ifIndex of the first matching row, or -1. Each caller here passes exactly one
     * reference and null for the other. A MAC is matched against ifPhysAddress, so it is used on
     * ifEntry; a name is matched against ifName, so it is used on ifXEntry.
     */
    private int getIfIndex(ResultSet ifTable, MacAddress refMacAddress, String refIfName) {
        try {
            ifTable.first();
            do {
                boolean match = false;

                if (refMacAddress != null) {
                    MacAddress ifMacAddress  = new MacAddress(ifTable.getString(IF_PHYS_ADDR));
                    match = refMacAddress.equals(ifMacAddress);
                }

                if (refIfName != null) {
                    String ifName = ifTable.getString(IF_NAME_COL_NAME);
                    match = refIfName.equals(ifName);
                }

                if (match) {
                    return ifTable.getInt("ifIndex");
                }
            } while (ifTable.next());
            // ifTable.close() will be done later
        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
        }
        return -1;
    }

    private int guessIfIndexFromNames(ResultSet ifTable, ResultSet ifXTable, String lldpLocPortDescr) {
        // Try to match the port names of existing interfaces with the given lldpLocPortDescr.
        // A unique match is required; more than one hit makes the search fail.
        // ifName is preferred over ifDescr as ifName tends to be more user-friendly.

        int idx = -1;
        try {
            ifXTable.first();
            do {
                String ifName = ifXTable.getString(IF_NAME_COL_NAME);
                if (containsWord(lldpLocPortDescr, ifName)) {
                    if (idx >= 0) {
                        // We already have a hit from an earlier round
                        // The match cannot be unique
                        return -1;
                    }

                    // This is the first hit
                    idx = ifXTable.getInt("ifIndex");
                }
            } while (ifXTable.next());

            // With no ifName hit, idx is still -1 when the ifDescr scan starts. If a read fails,
            // the catch returns whatever single hit was found so far.
            if (idx >= 0) {
                return idx;
            }

            // Now ifXTable did not provide a match.
            // Try with ifDescr in ifTable, which is often a long string
            // where a simplified name may be contained in a commercial name.

            ifTable.first();
            do {
                String ifDescr = ifTable.getString("ifDescr");
                if (containsWord(lldpLocPortDescr, ifDescr)) {
                    if (idx >= 0) {
                        // We already have a hit from an earlier round
                        // The match cannot be unique
                        return -1;
                    }

                    // This is the first hit
                    idx = ifTable.getInt("ifIndex");
                }
            } while (ifTable.next());

        } catch (SQLException e) {
            log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
        }

        return idx;
    }

    /**
     * True when word occurs in container and its first occurrence runs to the end of container or
     * is followed by whitespace; the text before it is not checked. Callers pass the LLDP
     * description as word. Example: "1/1" in "Port 1/10" fails on the '0', while "1/10" matches.
     */
    private boolean containsWord(String word, String container) {
        int idx = container.indexOf(word);
        if (idx >= 0) {
            int indexAfter = idx + word.length();
            if (indexAfter >= container.length()) {
                // We have a match
                return true;
            }

            if (Character.isWhitespace(container.charAt(indexAfter))) {
                // We have a match
                return true;
            }

            // Suffix mismatch
        }
        return false;

    }

    /**
     * Example: "Intf 1/3" gives "Module: 1 Port: 3". A string without whitespace followed by N/M
     * at its end gives an empty description.
     */
    String getDescriptionFromIfIndex(String ifIndex) {
        Pattern p = Pattern.compile(IF_INDEX_PATTERN);
        Matcher m = p.matcher(ifIndex);
        if (m.find())
            return "Module: " + m.group(1) + " Port: " + m.group(2);
        else	/* The match couldn't be found */
            return "";
    }
}
