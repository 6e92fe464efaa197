/*
 * Triggers a device reboot through a cached connection and picks the command by the agent's
 * protocol type. For MOPS it runs an update on the action group and needs exactly one updated row.
 * Any other type gets a JSON-RPC call statement. After a successful command it removes this
 * agent's connection from the cache. Reading data is not supported.
 */
package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class RebootImplementationSql implements RebootImplementation, SqlImplementation {
	private static final String MOPS_QUERY = "update hm2DeviceMgmtActionGroup set hm2DevMgmtActionReset=2";
	private static final String JSON_RPC_QUERY = "call '{ \"method\": \"systemUtility.control.reboot.set\"," +
			"\"params\": [1, {\"Type\": \"coldReboot\"}]," +
			"\"id\": 1, " +
			"\"jsonrpc\": \"2.0\"}'";
	private final ConnectionCache connectionCache;

	public RebootImplementationSql(@Autowired ConnectionCache connectionCache) {
		this.connectionCache = connectionCache;
	}

	@Override
	public String[] getProtocols() {
		return new String[]{"httpmops", "httpjson-rpc"};
	}

	@Override
	public Mono<RebootDto> getData(AgentConfiguration agentConfiguration) {
		// Reboot has no readable state, so getData always fails with NOT_IMPLEMENTED.
		return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
	}

	@Override
	public Mono<Void> setData(AgentConfiguration agentConfiguration, RebootDto data) {
		return connectionCache.getConnection(agentConfiguration)
				.flatMap(conn -> {
					// Every type other than MOPS, including JSON-RPC, takes the else branch.
					if (AgentConfigurationHttp.Type.MOPS.equals(getType(agentConfiguration))) {
						return executeStatement(conn, getTimeout(agentConfiguration), MOPS_QUERY)
								.flatMap(updateCount -> {
									if (updateCount.intValue() == 1) {
										// Errors from removing the connection are dropped, so a
										// reboot that was accepted still completes as success.
										return connectionCache.removeConnection(agentConfiguration)
												.onErrorComplete();
									} else {
										return Mono.error(new SouthboundException("reboot unsuccessful", ErrorKey.REBOOT_FAILED));
									}
								});
					} else {
						// Try-with-resources closes the statement once the call returns, before
						// the returned Mono is subscribed.
						try (Statement statement = conn.createStatement()) {
							// Statement.execute returns true when the first result is a result
							// set; here that counts as a failed reboot, and an update count or no
							// result counts as success.
							boolean itFails = statement.execute(JSON_RPC_QUERY);
							if (itFails) {
								return Mono.error(new SouthboundException("reboot unsuccessful", ErrorKey.REBOOT_FAILED));
							} else {
								return connectionCache.removeConnection(agentConfiguration)
										.onErrorComplete();
							}
						} catch (SQLException e) {
							// The SQLException is emitted as it is, without a SouthboundException
							// wrapper.
							return Mono.error(e);
						}
					}
				});
	}
}
