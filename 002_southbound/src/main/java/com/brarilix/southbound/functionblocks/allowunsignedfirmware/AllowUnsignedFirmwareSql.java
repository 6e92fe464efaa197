/*
 * Reads and writes a device's allow-unsigned-firmware setting over a cached connection, only for
 * the httpmops protocol. getData runs a select on the software-version group and maps the integer
 * it gets back to a boolean flag, failing on any other value or on a read error. setData builds an
 * update from the flag and counts exactly one updated row as success. Both take the connection
 * from the cache and use the timeout from the agent configuration.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class AllowUnsignedFirmwareSql implements AllowUnsignedFirmwareImplementation, SqlImplementation {
	private final ConnectionCache connectionCache;
	/**
	 * The column selected here must match the name that getData reads from the result set.
	 */
	private static final String MOPS_QUERY = "select hm2DevMgmtSwVersAllowUnsigned from hm2DeviceMgmtSoftwareVersionGroup";

	public AllowUnsignedFirmwareSql(@Autowired ConnectionCache connectionCache) {
		this.connectionCache = connectionCache;
	}

	@Override
	public String[] getProtocols() {
		return new String[]{"httpmops"};
	}

	@Override
	public Mono<AllowUnsignedFirmwareDto> getData(AgentConfiguration agentConfiguration) {
		return connectionCache.getConnection(agentConfiguration)
				.flatMap(conn -> executeQuery(conn, getTimeout(agentConfiguration), MOPS_QUERY))
				.flatMap(rs -> {
					try {
						int hm2DevMgmtSwVersAllowUnsigned = rs.getInt("hm2DevMgmtSwVersAllowUnsigned");
						// Device encoding: 1 means allowed and 2 means not allowed, the same
						// values that createUpdateStmt writes.
						if (hm2DevMgmtSwVersAllowUnsigned == 1) {
							return Mono.just(new AllowUnsignedFirmwareDto(true));
						} else if (hm2DevMgmtSwVersAllowUnsigned == 2) {
							return Mono.just(new AllowUnsignedFirmwareDto(false));
						} else {
							// Any other value, for example 0 or 3, becomes an error rather than a
							// guessed flag.
							return Mono.error(new SouthboundException("not supported", ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
						}
					} catch (SQLException e) {
						// A failed column read is reported with the same message and error key as
						// an unknown value.
						return Mono.error(new SouthboundException("not supported", ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
					}
				});
	}

	@Override
	public Mono<Void> setData(AgentConfiguration agentConfiguration, AllowUnsignedFirmwareDto data) {
		return connectionCache.getConnection(agentConfiguration)
				.flatMap(conn ->
						executeStatement(conn, getTimeout(agentConfiguration), createUpdateStmt(data))
								// A MOPS device refuses a set with an error, not with a count.
								.onErrorMap(e -> e instanceof SouthboundException se && ErrorKey.SQL.equals(se.getKey()),
										e -> new SouthboundException("set allow unsigned firmware flag unsuccessful", e, ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED))
								.flatMap(updateCount -> {
									// Only a count of exactly 1 succeeds; a count of 0 or 2 yields
									// the failure error.
									if (updateCount.intValue() == 1) {
										return Mono.empty();
									} else {
										return Mono.error(new SouthboundException("set allow unsigned firmware flag unsuccessful", ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED));
									}
								}));
	}

	private String createUpdateStmt(AllowUnsignedFirmwareDto data) {
		// true gives "...AllowUnsigned=1" and false gives "...=2", so the statement text only ever
		// ends in one of these two digits.
		return "update hm2DeviceMgmtSoftwareVersionGroup set hm2DevMgmtSwVersAllowUnsigned=" + (data.isAllowUnsignedFirmware() ? "1" : "2");
	}
}
