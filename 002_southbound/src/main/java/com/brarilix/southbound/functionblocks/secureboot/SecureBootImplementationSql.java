/*
 * Reads a device's secure boot admin status over a cached connection, only for the httpmops
 * protocol, and maps it to a status value. Unexpected values, failed reads and SQL-keyed errors
 * all become NOT_SUPPORTED rather than failing the call. Writing is not supported.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
@Slf4j
public class SecureBootImplementationSql implements SecureBootImplementation, SqlImplementation {
	private static final String MOPS_QUERY = "select hm2DevMgmtSwSecureBootAdminStatus from hm2DeviceMgmtSoftwareSecureBootGroup";
	private final ConnectionCache connectionCache;

	public SecureBootImplementationSql(@Autowired ConnectionCache connectionCache) {
		this.connectionCache = connectionCache;
	}

	@Override
	public String[] getProtocols() {
		return new String[]{"httpmops"};
	}

	@Override
	public Mono<SecureBootDto> getData(AgentConfiguration agentConfiguration) {
		return connectionCache.getConnection(agentConfiguration)
				.flatMap(con -> executeQuery(con, getTimeout(agentConfiguration), MOPS_QUERY))
				.map(rs -> {
					try {
						int hm2DevMgmtSwSecureBootAdminStatus = rs.getInt("hm2DevMgmtSwSecureBootAdminStatus");
						// 1 maps to ENABLED and 2 maps to DISABLED; any other value is logged and
						// reported as NOT_SUPPORTED.
						if (hm2DevMgmtSwSecureBootAdminStatus == 1) {
							return new SecureBootDto(SecureBootStatus.ENABLED);
						} else if (hm2DevMgmtSwSecureBootAdminStatus == 2) {
							return new SecureBootDto(SecureBootStatus.DISABLED);
						} else {
							//table exists but value is invalid
							log.error("hm2DevMgmtSwSecureBootAdminStatus is neither 1 nor 2. Actual value: " + hm2DevMgmtSwSecureBootAdminStatus);
							return new SecureBootDto(SecureBootStatus.NOT_SUPPORTED);
						}
					} catch (SQLException e) {
						// Unlike an unknown value, a failed column read is not logged.
						return new SecureBootDto(SecureBootStatus.NOT_SUPPORTED);
					}
				})
				.onErrorReturn(e -> e instanceof SouthboundException se && ErrorKey.SQL.equals(se.getKey()), new SecureBootDto(SecureBootStatus.NOT_SUPPORTED));
	}

	@Override
	public Mono<Void> setData(AgentConfiguration agentConfiguration, SecureBootDto data) {
		// Secure boot cannot be set, so setData always fails with NOT_IMPLEMENTED.
		return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
	}
}
