/*
 * Builds a TopologyHost describing one device's LLDP identity and its neighbors by running
 * SQL-style queries over a connection taken from ConnectionCache. getData chooses the path by
 * protocol: "httpmops" reads LLDP and system MIB tables, and any other protocol reads JSON-RPC
 * style tables. Each path zips all of its queries, fills host-level fields from the current row of
 * the identity result sets, then groups neighbor management addresses by local port and fills
 * per-port AuxPortInfo. A failure to get a connection completes the Mono empty, while SQL,
 * host-resolution and runtime failures become SouthboundException errors. All result sets are
 * closed in a finally block.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import hmi.network.base.types.MacAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component
@Slf4j
public class HostDiscoveryLldpSql implements HostDiscoveryLldpImplementation, SqlImplementation {
	// lldpLocManAddrTable
	private static final String LLDP_LOC_MAN_MOPS_QUERY = "SELECT lldpLocManAddr FROM lldpLocManAddrEntry";
	// lldpRemManAddrTable
	private static final String LLDP_REM_MAN_MOPS_QUERY = "SELECT lldpRemManAddr, lldpRemLocalPortNum FROM lldpRemManAddrEntry";
	// lldpLocalSystemData
	private static final String LLDP_LOC_SYSTEM_MOPS_QUERY = "SELECT lldpLocChassisId, lldpLocChassisIdSubtype FROM lldpLocalSystemData";
	// lldpRemTable
	private static final String LLDP_REM_ENTRY_MOPS_QUERY = "SELECT lldpRemChassisId, lldpRemChassisIdSubtype, lldpRemSysName, lldpRemPortDesc, lldpRemLocalPortNum, lldpRemPortId, lldpRemPortIdSubtype FROM lldpRemEntry";
	/**
	 * Only the row the result set is positioned on is used, for both sysName and sysDescr.
	 */
	private static final String LLDP_SYSTEM_MOPS_QUERY = "SELECT sysName, sysDescr from system";

	/**
	 * Both the remote address table and the remote entry table carry this column, so rows of the
	 * two can be matched by local port.
	 */
	private static final String LLDP_REM_LOCAL_PORT_NUM = "lldpRemLocalPortNum";

	/**
	 * The port-name map is keyed by this column's value, and the neighbor tables' Argument1 values
	 * are looked up against it, so the two must use the same strings.
	 */
	private static final String IF_INDEX_COL_NAME = "ifindex";
	private static final String PORT_NO_COL_NAME = "Argument2";
	private static final String IF_INDEX_KEY_COL_NAME = "Argument1";

	private static final String IFINDEX_TO_PORT_MAPPING_QUERY = "select * from [port.namemap.get]";
	private static final String LLDP_NEIGHBORS_QUERY = "SELECT Argument1, ChassisId, PortId, PortDescription, SystemName from [lldp.status.neighbors.get]";
	private static final String LLDP_MAN_NEIGHBORS_QUERY = "SELECT Argument1, SystemMgmAddressSubtype, SystemMgmtAddress from [lldp.status.neighborsMgmt.get]";

	private static final String SYSTEM_QUERY = "select Hostname from [systemUtility.config.systemInfo.get]";
	private static final String MGMT_IPV4_ADDR_QUERY = "select ipv4Address from [ip.config.interface.ipv4.get]";
	private static final String MAC_ADDR_QUERY = "select macAddress from [ip.status.interface.link.get]";

	/**
	 * Neighbor management addresses with any other subtype are skipped when grouping JSON-RPC
	 * neighbors by port.
	 */
	private static final int SYSTEM_MGMT_ADDRESS_SUBTYPE_IPV4 = 1;

	private static final String SQL_EX_ERROR_MSG_TEMPLATE = "Sql exception occurred {}";
	private static final String UNKNOWN_HOST_EX_ERROR_MSG_TEMPLATE = "Unknown host exception occurred {}";
	private static final String RUNTIME_EX_ERROR_MSG_TEMPLATE = "Runtime exception occurred {}";

	private final ConnectionCache connectionCache;
	private final Scheduler scheduler;

	public HostDiscoveryLldpSql(@Autowired ConnectionCache connectionCache,
			@Autowired Scheduler scheduler) {
		this.connectionCache = connectionCache;
		this.scheduler = scheduler;
	}

	@Override
	public String[] getProtocols() {
		// getData tests only for "httpmops", so "httpjson-rpc" and any other protocol take the
		// JSON-RPC path.
		return new String[]{"httpjson-rpc", "httpmops"};
	}

	@Override
	public Mono<TopologyHost> getData(AgentConfiguration agentConfiguration) {
		// subscribeOn binds only to the else branch of the ternary, so only the JSON-RPC pipeline
		// is moved onto the injected scheduler.
		return "httpmops".equals(agentConfiguration.getProtocol()) ? getHostDataByMops(agentConfiguration) : getHostDataByJsonRpc(agentConfiguration).subscribeOn(scheduler);
	}

	@Override
	public Mono<Void> setData(AgentConfiguration agentConfiguration, TopologyHost data) {
		return null;
	}

	Mono<TopologyHost> getHostDataByMops(AgentConfiguration agentConfiguration) {
		// onErrorComplete turns a connection failure into an empty completion, so the caller
		// receives no host and no error. Mono.zip emits only when all five queries produce a
		// result.
		return connectionCache.getConnection(agentConfiguration)
				.onErrorComplete()
				.flatMap(connection -> Mono.zip(
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_LOC_MAN_MOPS_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_REM_MAN_MOPS_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_LOC_SYSTEM_MOPS_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_REM_ENTRY_MOPS_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_SYSTEM_MOPS_QUERY)))
				.flatMap(tuple -> {

					final TopologyHost topologyHost = new TopologyHost(null, null, false);
					try {
						final ResultSet lldpChassisIdResponse = tuple.getT3();
						final ResultSet lldpSysNameResponse = tuple.getT5();

						// Values are read without moving the cursor, so the row the result set is
						// already on supplies the chassis id and subtype.
						final int chassisIdSubtype = lldpChassisIdResponse.getInt("lldpLocChassisIdSubtype");
						final byte[] chassisIdArr = lldpChassisIdResponse.getBytes("lldpLocChassisId");
						final String chassisId = MibUtils.getLldpChassisIdFromBytes(chassisIdArr, chassisIdSubtype);
						final String sysName = lldpSysNameResponse.getString("sysName");
						final String sysDescr = lldpSysNameResponse.getString("sysDescr");

						topologyHost.setLldpChassisId(chassisId);
						topologyHost.setSysName(sysName);
						topologyHost.setSysDescr(sysDescr);

						// A MAC is added only when the chassis id converts to one; a null result
						// leaves the MAC list unchanged.
						final MacAddress macAddress = MibUtils.getMacFromChassisId(chassisId, chassisIdSubtype);
						if (macAddress != null) {
							topologyHost.addMacAddress(macAddress);
						}

						// A configuration that is not AgentConfigurationHttp throws
						// ClassCastException, which the RuntimeException handler turns into an
						// EXCEPTION error.
						topologyHost.addIpAddress(((AgentConfigurationHttp) agentConfiguration).getHost());

						final ResultSet lldpLocManAddrTableResponse = tuple.getT1();
						topologyHost.addIpAddresses(getLocalManagementAddresses(lldpLocManAddrTableResponse));

						final ResultSet lldpRemManAddrTableResponse = tuple.getT2();
						final Map<Integer, List<InetAddress>> neighborsPerPort = getNeighborsPerPort(lldpRemManAddrTableResponse);

						// A failure for one port is logged and only that port is skipped, but its
						// AuxPortInfo may already hold the fields set before the failure.
						neighborsPerPort.keySet().forEach(lldpLocPortNum -> {
							try {
								final List<InetAddress> neighbors = neighborsPerPort.get(lldpLocPortNum);
								final TopologyHost.AuxPortInfo auxPortInfo = topologyHost.getAuxPortInfo(lldpLocPortNum);
								auxPortInfo.setNeighborIps(neighbors);

								// Each helper below rewinds this same result set with first() and
								// scans it again for every port, so the work grows as ports times
								// remote rows.
								final ResultSet remTable = tuple.getT4();
								final MacAddress remoteMacAddress = getRemChassisIdAsMac(remTable, lldpLocPortNum);
								final String lldpRemChassisId = getRemChassisIdValue(remTable, lldpLocPortNum);
								final String lldpRemSysName = getRemStringValue(remTable, "lldpRemSysName", false, lldpLocPortNum);
								final String lldpRemPortDescr = getRemStringValue(remTable, "lldpRemPortDesc", false, lldpLocPortNum);

								auxPortInfo.setLldpRemChassisId(lldpRemChassisId);
								auxPortInfo.setLldpRemSysName(lldpRemSysName);
								auxPortInfo.setLldpRemPortDescr(lldpRemPortDescr);
								auxPortInfo.setRemoteMacAddress(remoteMacAddress);

								// These reads use whatever row the cursor was left on by the
								// preceding lldpRemPortDesc lookup, which stops on the matching
								// row. The order of the lookups therefore matters. If no row
								// matched, the cursor is past the end and the read throws, which
								// is caught and logged above.
								final byte[] lldpRemPortId = remTable.getBytes("lldpRemPortId");
								final int lldpRemPortIdSubtype = remTable.getInt("lldpRemPortIdSubtype");
								auxPortInfo.setLldpRemPortId(MibUtils.getLldpPortIdFromBytes(lldpRemPortId, lldpRemPortIdSubtype));
							} catch (Exception sqlException) {
								log.error("Exception occured when discovering connections : {}", sqlException.getMessage());
							}
						});

						// The remote entry set is not in this list; the finally block closes every
						// set, including that one.
						closeResultSets(lldpChassisIdResponse, lldpSysNameResponse, lldpLocManAddrTableResponse, lldpRemManAddrTableResponse);
					} catch (SQLException e) {
						log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
						// This path reports SQL failures under ErrorKey.SQL, while the JSON-RPC
						// path uses ErrorKey.EXCEPTION.
						return Mono.error(new SouthboundException(e, ErrorKey.SQL));
					} catch (RuntimeException re) {
						log.error(RUNTIME_EX_ERROR_MSG_TEMPLATE, re.getMessage());
						return Mono.error(new SouthboundException(re, ErrorKey.EXCEPTION));
					} finally {
						// Runs after both the success and the error returns, so the result sets
						// are closed either way.
						closeQuietly(tuple.getT1(), tuple.getT2(), tuple.getT3(), tuple.getT4(), tuple.getT5());
					}
					return Mono.just(topologyHost);
				});

	}

	Mono<TopologyHost> getHostDataByJsonRpc(AgentConfiguration agentConfiguration) {
		return connectionCache.getConnection(agentConfiguration)
				.onErrorComplete()
				.flatMap(connection -> Mono.zip(
						 executeQuery(connection, getTimeout(agentConfiguration), SYSTEM_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), MAC_ADDR_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), MGMT_IPV4_ADDR_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), IFINDEX_TO_PORT_MAPPING_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_NEIGHBORS_QUERY),
						 executeQuery(connection, getTimeout(agentConfiguration), LLDP_MAN_NEIGHBORS_QUERY)))
				.flatMap(tuple -> {
					final TopologyHost topologyHost = new TopologyHost(null, null, false);
					try {
						final ResultSet systemResultSet = tuple.getT1();
						final ResultSet macResultSet = tuple.getT2();
						final ResultSet mgmtIpv4AddressResultSet = tuple.getT3();
						final ResultSet portMappingResultSet = tuple.getT4();
						final ResultSet neighborResultSet = tuple.getT5();
						final ResultSet managedNeighborResultSet = tuple.getT6();

						final String sysName = systemResultSet.getString("Hostname");
						topologyHost.setSysName(sysName);

						final String macStr = macResultSet.getString("macAddress");
						topologyHost.addMacAddress(new MacAddress(macStr));

						// The chassis id is derived from the same MAC string added just above, not
						// read from a separate chassis-id query.
						topologyHost.setLldpChassisId(MibUtils.getLldpIdFromAnyMacLikeString(macStr));
						topologyHost.addIpAddress(((AgentConfigurationHttp) agentConfiguration).getHost());
						// getByName parses an address literal directly; if resolution fails,
						// UnknownHostException fails the whole host.
						topologyHost.addIpAddress(InetAddress.getByName(mgmtIpv4AddressResultSet.getString("ipv4Address")));

						// This call closes portMappingResultSet itself, and the set is closed
						// again further down.
						final Map<String, Integer> ifIndexToPortNoMapping = getIfIndexToPortNoMapping(portMappingResultSet);
						final Map<Integer, List<InetAddress>> neighborsPerPort = getNeighborsPerPort(managedNeighborResultSet, ifIndexToPortNoMapping);

						// The do-while reads the current row before calling next(). A continue
						// jumps to the next() condition, so a skipped row still advances the
						// cursor.
						do {
							final String intfName = neighborResultSet.getString(IF_INDEX_KEY_COL_NAME);
							// Unboxing the map value throws NullPointerException for an interface
							// name missing from the port map, and that failure rejects the whole
							// host.
							final int portNum = ifIndexToPortNoMapping.get(intfName);

							if(!neighborsPerPort.containsKey(portNum)) {
								// no mgmt address for neighboring interface
								continue;
							}

							final List<InetAddress> neighbors = neighborsPerPort.get(portNum);
							final TopologyHost.AuxPortInfo auxPortInfo = topologyHost.getAuxPortInfo(portNum);
							auxPortInfo.setNeighborIps(neighbors);
							auxPortInfo.setLldpRemChassisId(neighborResultSet.getString("ChassisId"));
							// The remote MAC is parsed straight from the ChassisId string, with no
							// subtype check as on the MIB path.
							auxPortInfo.setRemoteMacAddress(new MacAddress(neighborResultSet.getString("ChassisId")));
							auxPortInfo.setLldpRemPortId(MibUtils.getLldpIdFromAnyMacLikeString(neighborResultSet.getString("PortId")));
							auxPortInfo.setLldpRemPortDescr(neighborResultSet.getString("PortDescription"));
							auxPortInfo.setLldpRemSysName(neighborResultSet.getString("SystemName"));
						} while (neighborResultSet.next());

						closeResultSets(systemResultSet, macResultSet, mgmtIpv4AddressResultSet, portMappingResultSet, neighborResultSet, managedNeighborResultSet);
					} catch (SQLException e) {
						log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
						return Mono.error(new SouthboundException(e, ErrorKey.EXCEPTION));
					} catch (UnknownHostException e) {
						log.error(UNKNOWN_HOST_EX_ERROR_MSG_TEMPLATE, e.getMessage());
						return Mono.error(new SouthboundException(e, ErrorKey.EXCEPTION));
					} catch (RuntimeException re) {
						log.error(RUNTIME_EX_ERROR_MSG_TEMPLATE, re.getMessage());
						return Mono.error(new SouthboundException(re, ErrorKey.EXCEPTION));
					} finally {
						closeQuietly(tuple.getT1(), tuple.getT2(), tuple.getT3(), tuple.getT4(), tuple.getT5(), tuple.getT6());
					}

					return Mono.just(topologyHost);
				});
	}

	/**
	 * Closes the sets in order; the first close that throws stops the loop, and the remaining sets
	 * are left to the finally block.
	 */
	public void closeResultSets(ResultSet... resultSets) throws SQLException {
		for(ResultSet resultSet: resultSets) {
			resultSet.close();
		}
	}

	/**
	 * Collects the addresses starting from the current row. InetAddress.getByAddress accepts 4
	 * bytes (IPv4) or 16 bytes (IPv6). The first failure ends the loop, and the addresses gathered
	 * so far are returned.
	 */
	private List<InetAddress> getLocalManagementAddresses(ResultSet response) {

		final List<InetAddress> ipAddresses = new ArrayList<>();
		try {
			do {
				final byte[] ipAddr = response.getBytes("lldpLocManAddr");

				ipAddresses.add(InetAddress.getByAddress(ipAddr));
			} while (response.next());

		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		} catch (UnknownHostException e) {
			log.error(UNKNOWN_HOST_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		}
		return ipAddresses;
	}

	/**
	 * Rewinds to the first row and groups remote management addresses by local port. For example,
	 * rows (3,a), (3,b), (5,c) give {3:[a,b], 5:[c]}. An empty set gives an empty map, and an
	 * error returns the partial map.
	 */
	private Map<Integer, List<InetAddress>> getNeighborsPerPort(ResultSet response) {
		final Map<Integer, List<InetAddress>> ipsPerPort = new HashMap<>();
		try {
			final boolean hasData = response.first();
			if (hasData) {
				do {
					final int lldpLocPortNum = response.getInt(LLDP_REM_LOCAL_PORT_NUM);
					List<InetAddress> ips = ipsPerPort.get(lldpLocPortNum);
					if (ips == null) {
						ips = new ArrayList<>();
						ipsPerPort.put(lldpLocPortNum, ips);
					}

					final byte[] remAddress = response.getBytes("lldpRemManAddr");
					final InetAddress host = InetAddress.getByAddress(remAddress);

					ips.add(host);
				} while (response.next());
			}
		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		} catch (UnknownHostException e) {
			log.error(UNKNOWN_HOST_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		}
		return ipsPerPort;
	}

	/**
	 * Returns the column from the first row whose local port matches, Base64-encoded when hex is
	 * true; both callers pass false. It returns null when no row matches or a read fails, and it
	 * leaves the cursor on the matched row.
	 */
	private String getRemStringValue(final ResultSet response, final String value, final boolean hex, final int lldpLocPortNum) {
		try {
			final boolean hasData = response.first();

			if (hasData) {
				do {
					final int portNum = response.getInt(LLDP_REM_LOCAL_PORT_NUM);
					if (portNum == lldpLocPortNum) {
						if (hex) {
							return Base64.getEncoder().encodeToString(response.getBytes(value));
						}

						return response.getString(value);
					}
				} while (response.next());
			}
		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * A matching row whose subtype is not MAC does not end the search, so a later row for the same
	 * port can still supply a MAC. Otherwise the method returns null.
	 */
	private MacAddress getRemChassisIdAsMac(ResultSet response, int lldpLocPortNum) {
		try {
			final boolean hasData = response.first();

			if (hasData) {
				do {
					final int portNum = response.getInt(LLDP_REM_LOCAL_PORT_NUM);
					if (portNum == lldpLocPortNum) {
						final int lldpRemChassisIdSubtype = response.getInt("lldpRemChassisIdSubtype");
						if (lldpRemChassisIdSubtype == MibUtils.LLDP_CHASSIS_ID_SUBTYPE_MAC_ADDRESS) {
							return new MacAddress(response.getBytes("lldpRemChassisId"));
						}
					}
				} while (response.next());
			}
		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * Decodes the chassis id of the first row for the port according to its subtype, whatever that
	 * subtype is.
	 */
	private String getRemChassisIdValue(ResultSet response, int lldpLocPortNum) {
		try {
			final boolean hasData = response.first();

			if (hasData) {
				do {
					final int portNum = response.getInt(LLDP_REM_LOCAL_PORT_NUM);
					if (portNum == lldpLocPortNum) {
						final int lldpRemChassisIdSubtype = response.getInt("lldpRemChassisIdSubtype");
						final byte[] byteArr = response.getBytes("lldpRemChassisId");
						return MibUtils.getLldpChassisIdFromBytes(byteArr, lldpRemChassisIdSubtype);
					}
				} while (response.next());
			}
		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * Reads from the current row onward. A repeated ifindex keeps the port number of the later
	 * row, and SQLException propagates to the caller.
	 */
	private Map<String, Integer> getIfIndexToPortNoMapping(ResultSet portMapping) throws SQLException {
		final Map<String, Integer> result = new HashMap<>();
		do{
			result.put(portMapping.getString(IF_INDEX_COL_NAME), portMapping.getInt(PORT_NO_COL_NAME));
		} while (portMapping.next());

		portMapping.close();
		return result;
	}

	/**
	 * The port's list is created before the subtype check, so a port whose neighbors advertise
	 * only non-IPv4 addresses still appears with an empty list. That empty list is then set as the
	 * port's neighbor IPs. A NullPointerException from an unmapped Argument1 is not caught here
	 * and propagates to the caller.
	 */
	private Map<Integer, List<InetAddress>> getNeighborsPerPort(ResultSet managedNeighborResultSet, Map<String, Integer> ifIndexToPortNoMapping) {
		final Map<Integer, List<InetAddress>> ipsPerPort = new HashMap<>();
		try {
			do {
				final String ifIndex = managedNeighborResultSet.getString(IF_INDEX_KEY_COL_NAME);
				final int portNum = ifIndexToPortNoMapping.get(ifIndex);

				List<InetAddress> ips = ipsPerPort.get(portNum);
				if (ips == null) {
					ips = new ArrayList<>();
					ipsPerPort.put(portNum, ips);
				}

				final int mgmtAddrType = managedNeighborResultSet.getInt("SystemMgmAddressSubtype");
				if(SYSTEM_MGMT_ADDRESS_SUBTYPE_IPV4 == mgmtAddrType) {
					final InetAddress host = InetAddress.getByName(managedNeighborResultSet.getString("SystemMgmtAddress"));
					ips.add(host);
				}
			} while (managedNeighborResultSet.next());
		} catch (SQLException e) {
			log.error(SQL_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		} catch (UnknownHostException e) {
			log.error(UNKNOWN_HOST_EX_ERROR_MSG_TEMPLATE, e.getMessage());
		}
		return ipsPerPort;
	}

}
