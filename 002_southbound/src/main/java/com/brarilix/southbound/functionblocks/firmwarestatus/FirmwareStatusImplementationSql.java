/*
 * Reads the firmware upload status of a JSON-RPC device over its cached SQL connection: it gets
 * the connection, runs one query with the configuration's timeout and maps the Status column to an
 * UploadStatus; writing is refused.
 */
package com.brarilix.southbound.functionblocks.firmwarestatus;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.SqlImplementation;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.UploadStatus;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;

import reactor.core.publisher.Mono;

/**
 * Reads the firmware upload status of a JSON-RPC device: 0 none, 1 inProgress, 2 success, any other
 * value (3 error) FAILED.
 */
public class FirmwareStatusImplementationSql implements Implementation<FirmwareStatusDto>, SqlImplementation {
	private static final String JSON_RPC_QUERY = "select Status from [firmware.status.upload.get]";
	private final ConnectionCache connectionCache;

	public FirmwareStatusImplementationSql(ConnectionCache connectionCache) {
		this.connectionCache = connectionCache;
	}

	@Override
	public String[] getProtocols() {
		// Matches what AgentConfigurationHttp.getProtocol returns for type JSON_RPC.
		return new String[]{"httpjson-rpc"};
	}

	@Override
	public Mono<FirmwareStatusDto> getData(AgentConfiguration agentConfiguration) {
		// A failure to connect ends the Mono with that error before any query runs; executeQuery
		// and getTimeout come from SqlImplementation.
		return connectionCache.getConnection(agentConfiguration)
				.flatMap(con -> executeQuery(con, getTimeout(agentConfiguration), JSON_RPC_QUERY))
				.map(rs -> {
					// Try-with-resources closes the result set after the read, also when getInt
					// throws.
					try (ResultSet resultSet = rs) {
						int status = resultSet.getInt("Status");
						return new FirmwareStatusDto(status == 0 ? UploadStatus.NONE : status == 1 ? UploadStatus.IN_PROGRESS
								: status == 2 ? UploadStatus.SUCCESS : UploadStatus.FAILED);
					} catch (SQLException e) {
						// Wrapped unchecked because map's lambda cannot throw SQLException;
						// Reactor turns the throw into an error signal with key SQL.
						throw new SouthboundException(e, ErrorKey.SQL);
					}
				});
	}

	@Override
	public Mono<Void> setData(AgentConfiguration agentConfiguration, FirmwareStatusDto data) {
		// Fails on subscription with NOT_IMPLEMENTED and never touches the connection.
		return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
	}
}
