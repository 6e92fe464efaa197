/*
 * Keeps one open JDBC connection per protocol and device id, and hands the cached one out only
 * while its stored agent configuration equals the requested one. When the configuration differs,
 * the old connection is closed and replaced. getConnection falls back to createConnection, which
 * builds the driver properties from the HTTP configuration and connects on the injected scheduler.
 * The new connection is then put into the shared concurrent map with conditional put and replace
 * calls, so concurrent callers end up sharing one entry. removeConnection drops a matching entry,
 * and close shuts down every cached connection when the bean is destroyed.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.sql.impl.MIBHTTPDriver;
import hmi.network.sql_lite.MibConnection;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Component
public class ConnectionCache implements SqlImplementation {

    private final ProtocolGatewayAdapter pga;
    /**
     * The key pairs protocol with device id and compares both values. Conditional remove,
     * putIfAbsent and replace on this concurrent map decide which of several racing callers'
     * entries survives.
     */
    private final Map<AbstractMap.SimpleEntry<String, UUID>, ConnectionCache.CachedConnection> cache = new ConcurrentHashMap<>();
    private final Scheduler scheduler;

    /**
     * These are probe queries for isConnectionValid: the first is used for the JSON_RPC type and
     * the second for every other type.
     */
    private static final String IS_VALID_QUERY_JSON = "select * from [systemUtility.config.systemInfo.get]";
    private static final String IS_VALID_QUERY_MOPS = "select * from system";

    public ConnectionCache(@Autowired ProtocolGatewayAdapter pga, @Autowired Scheduler scheduler) {
        this.pga = pga;
        this.scheduler = scheduler;

        new MIBHTTPDriver(); // load driver class
    }


    /**
     * On a hit with an equal configuration, the same Connection object is returned to every
     * caller. Any difference judged by the configuration's equals, such as a changed timeout,
     * closes the old connection and opens a new one.
     */
    public Mono<Connection> getConnection(AgentConfiguration agentConfig) {
        AbstractMap.SimpleEntry<String, UUID> key = new AbstractMap.SimpleEntry<>(agentConfig.getProtocol(), agentConfig.getDeviceId());

        ConnectionCache.CachedConnection cachedConnection = cache.get(key);
        if (cachedConnection != null) {

            if (cachedConnection.getAgentConfiguration().equals(agentConfig)) {
                return Mono.just(cachedConnection.getConnection()).subscribeOn(scheduler);
            } else {
                try {
                    cachedConnection.getConnection().close();
                } catch (SQLException e) {
                    log.warn("close failed", e);
                }
                // The two-argument remove only deletes the entry if it is still this one, so an
                // entry that another caller stored meanwhile is kept.
                cache.remove(key, cachedConnection);
            }
        }
        return createConnection(agentConfig)
                .subscribeOn(scheduler)
                .map(conn -> {
                    try {
                        ConnectionCache.CachedConnection fresh = new ConnectionCache.CachedConnection(agentConfig, conn);
                        // There are three cases: nothing was cached, so fresh is stored; an equal
                        // entry won the race, so it is reused; or a different configuration is
                        // stored, so it is swapped out below.
                        ConnectionCache.CachedConnection previous = ConnectionCache.this.cache.putIfAbsent(key, fresh);
                        if (previous != null && previous.getAgentConfiguration().equals(agentConfig)) {
                            // An equal connection was cached first; that one is handed out instead.
                            try {
                                conn.close();
                            } catch (SQLException e) {
                                log.warn("close failed", e);
                            }
                            return previous.getConnection();
                        }
                        // The old connection is closed only if replace succeeded. If another
                        // caller changed the entry first, nothing is closed and this connection is
                        // returned without being the cached one.
                        if (previous != null && ConnectionCache.this.cache.replace(key, previous, fresh)) {
                            previous.getConnection().close();
                        }
                    } catch (SouthboundException e) {
                        log.debug("could not cache the connection. AgentConfig type is not known");
                    } catch (SQLException e) {
                        log.warn("close failed", e);
                    }
                    return conn;
                });
    }


    /**
     * Closing and removal run at call time, not on subscription, and the returned Mono is always
     * empty. An entry whose configuration differs from the given one stays open and cached.
     */
    public Mono<Void> removeConnection(AgentConfiguration agentConfig) {
        AbstractMap.SimpleEntry<String, UUID> key = new AbstractMap.SimpleEntry<>(agentConfig.getProtocol(), agentConfig.getDeviceId());

        ConnectionCache.CachedConnection cachedConnection = cache.get(key);
        if (cachedConnection != null) {

            if (cachedConnection.getAgentConfiguration().equals(agentConfig)) {
                try {
                    cachedConnection.getConnection().close();
                } catch (SQLException e) {
                    log.warn("close failed", e);
                }
                cache.remove(key, cachedConnection);
            }
        }
        return Mono.empty();
    }


    private Mono<Connection> createConnection(AgentConfiguration agentConfig) {
        HashMap<String, Object> props = new HashMap<>();
        props.put("factory", new MibConnection.JavaNativeFactory());
        props.put("docHelper", new XmlJavaDocHelper());
        if (agentConfig instanceof AgentConfigurationHttp) {
            AgentConfigurationHttp agentConfigurationHttp = (AgentConfigurationHttp) agentConfig;
            // The raw timeout value is passed to all three driver timeouts, whereas getTimeout
            // divides it by 1000 for query timeouts.
            props.put("connectTimeout", agentConfigurationHttp.getTimeout());
            props.put("loginTimeout", agentConfigurationHttp.getTimeout());
            props.put("logoutTimeout", agentConfigurationHttp.getTimeout());
            props.put("pg-channel", new ProtocolGatewayChannelAdapter(
                    pga,
                    scheduler,
                    agentConfigurationHttp.getSecure(),
                    agentConfigurationHttp.getHost(),
                    agentConfigurationHttp.getPort(),
                    agentConfigurationHttp.getFingerprint()
            ));
            String url = agentConfigurationHttp.getSqlUrl();
            AuthenticationScheme auth = new AuthenticationScheme(agentConfigurationHttp.getUsername(), agentConfigurationHttp.getPassword().getBytes());
            props.put("authentication", auth);
            // fromCallable defers the blocking connect until subscription, and driver
            // SQLExceptions become SouthboundExceptions with UNAUTHORIZED, TIMEOUT or SQL keys.
            return Mono.fromCallable(
                    () -> {
                        return MIBHTTPDriver.connect(url, props);
                    }).subscribeOn(scheduler).onErrorMap(SQLException.class, SqlImplementation::handleSqlException);
        } else {
            return Mono.error(new SouthboundException(ErrorKey.NOT_SUPPORTED));
        }
    }

    /**
     * The result set of the probe query is discarded by then(), so the Mono completes empty on
     * success and errors if the query fails after its single permitted retry.
     */
    public Mono<Void> isConnectionValid(Connection con, AgentConfiguration agentConfiguration) {
        return executeQuery(con, getTimeout(agentConfiguration),AgentConfigurationHttp.Type.JSON_RPC.equals(((AgentConfigurationHttp) agentConfiguration).getType()) ? IS_VALID_QUERY_JSON : IS_VALID_QUERY_MOPS).then();
    }

    /**
     * Runs at bean destruction and blocks until every cached connection has been visited. A
     * failing close is logged and the loop continues, and the map itself is left as it is.
     */
    @PreDestroy
    public void close() {
        Flux.fromStream(cache.values().stream())
                .subscribeOn(Schedulers.parallel())
                .map(ConnectionCache.CachedConnection::getConnection)
                .doOnNext(c -> {
                    try {
                        c.close();
                    } catch (SQLException e) {
                        log.warn("close failed", e);
                    }
                })
                .onErrorComplete()
                .blockLast();
    }

    @Data
    private static class CachedConnection {
        /**
         * The configuration is held as a new AgentConfigurationHttp built from the caller's
         * object, and getConnection compares against it with equals.
         */
        private AgentConfiguration agentConfiguration;
        private Connection connection;

        private CachedConnection(AgentConfiguration agentConfiguration, Connection connection) throws SouthboundException {
            this.connection = connection;
            if (agentConfiguration instanceof AgentConfigurationHttp) {
                AgentConfigurationHttp agentConfigurationHttp = (AgentConfigurationHttp) agentConfiguration;
                this.agentConfiguration = new AgentConfigurationHttp(agentConfigurationHttp);
            } else {
                throw new SouthboundException(ErrorKey.NOT_SUPPORTED);
            }
        }
    }
}
