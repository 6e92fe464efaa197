/*
 * Provides default JDBC helpers for southbound components. executeQuery and executeStatement run
 * prepared statements with string parameters inside deferred Monos, and handleSqlException turns
 * any SQLException into a SouthboundException with a matching ErrorKey. getTimeout and getType
 * derive query settings from an agent configuration and fall back to fixed values for
 * configurations other than HTTP.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;

import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

public interface SqlImplementation {

    /**
     * Values bind in order to the 1-based placeholders, and the query timeout is in seconds. The
     * cursor is advanced once before emitting, and the result of next is ignored, so an empty
     * result is still emitted. On success the statement and result set stay open for the caller to
     * close, for example with closeQuietly; the statement is closed only on failure.
     */
    default Mono<ResultSet> executeQuery(Connection connection, int queryTimeout, String stmt, String... values) {
        return Mono.fromCallable(() -> {
            PreparedStatement preparedStatement = connection.prepareStatement(stmt);
            try {
                for (int i = 0; i < values.length; i++) {
                    preparedStatement.setString(i + 1, values[i]);
                }
                preparedStatement.setQueryTimeout(queryTimeout);
                ResultSet rs = preparedStatement.executeQuery();
                rs.next();
                return rs;
            } catch (SQLException | RuntimeException e) {
                preparedStatement.close();
                throw e;
            }
        })
                .onErrorMap(SQLException.class, SqlImplementation::handleSqlException)
                .retryWhen(
                        Retry.max(1).filter(e ->
                                        e instanceof SouthboundException
                                                && "key: SQL, message: java.sql.SQLException: hmi.network.mib.table.TransferException: RECEIVE HTTP-Statuscode: null".equalsIgnoreCase(e.getMessage()))
                                .onRetryExhaustedThrow((retrySpec, retrySignal) -> retrySignal.failure()));
    }

    /**
     * Subclass checks come first, so authorization and timeout errors keep their own keys; any
     * other SQLException gets SQL.
     */
    static SouthboundException handleSqlException(SQLException e) {
        if (e instanceof SQLInvalidAuthorizationSpecException) {
            return new SouthboundException(e, ErrorKey.UNAUTHORIZED);
        } else if (e instanceof SQLTimeoutException) {
            return new SouthboundException(e, ErrorKey.TIMEOUT);
        }

        return new SouthboundException(e, ErrorKey.SQL);
    }

    /**
     * try-with-resources closes the statement on every path. execute returning true means a result
     * set was produced, which is treated as failure through a plain SQLException mapped to SQL;
     * otherwise the update count is emitted.
     */
    default Mono<Integer> executeStatement(Connection connection, int queryTimeout, String stmt, String... values) {
        return Mono.fromCallable(() -> {
            try (PreparedStatement preparedStatement = connection.prepareStatement(stmt)) {
                for (int i = 1; i <= values.length; i++) {
                    preparedStatement.setString(i, values[i - 1]);
                }
                preparedStatement.setQueryTimeout(queryTimeout);
                boolean execute = preparedStatement.execute();
                if (!execute) {
                    return preparedStatement.getUpdateCount();
                }
                throw new SQLException();
            }
        })
                .onErrorMap(SQLException.class, SqlImplementation::handleSqlException);
    }

    /**
     * Closes every result set, also after one whose close fails; a failure is logged under the
     * implementing class's logger.
     */
    default void closeQuietly(ResultSet... resultSets) {
        for (ResultSet resultSet : resultSets) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                LoggerFactory.getLogger(getClass()).error("Sql exception occurred {}", e.getMessage());
            }
        }
    }

    default int getTimeout(AgentConfiguration agentConfiguration) {
        if (agentConfiguration instanceof AgentConfigurationHttp) {
            AgentConfigurationHttp agentConfigurationHttp = (AgentConfigurationHttp) agentConfiguration;
            // for execute Statement/Execute Query
            return (int) (agentConfigurationHttp.getTimeout() / 1000);
        } else {
            // Configurations that are not HTTP get a fixed 10-second query timeout.
            return 10;
        }
    }

    default AgentConfigurationHttp.Type getType(AgentConfiguration agentConfiguration) {
        if (agentConfiguration instanceof AgentConfigurationHttp) {
            AgentConfigurationHttp agentConfigurationHttp = (AgentConfigurationHttp) agentConfiguration;
            return agentConfigurationHttp.getType();
        } else {
            // Types other than HTTP are reported as PLAIN.
            return AgentConfigurationHttp.Type.PLAIN;
        }
    }

}
