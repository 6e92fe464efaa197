package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A device reached over HTTP(S): MOPS, JSON-RPC or plain HTTP.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class AgentConfigurationHttp extends AgentConfiguration {

    public enum Type {
        PLAIN, MOPS, JSON_RPC
    }

    private Type type = Type.MOPS;
    private InetAddress host;
    /**
     * Null means 80, or 443 when secure.
     */
    private Integer port;
    private Boolean secure = Boolean.FALSE;
    /**
     * Fingerprint of the device certificate pinned when secure (hex, ':' allowed).
     */
    private String fingerprint;
    private String username;
    private String password;
    /**
     * Milliseconds.
     */
    private long timeout = 10000;

    public AgentConfigurationHttp(AgentConfigurationHttp other) {
        setDeviceId(other.getDeviceId());
        type = other.type;
        host = other.host;
        port = other.port;
        secure = other.secure;
        fingerprint = other.fingerprint;
        username = other.username;
        password = other.password;
        timeout = other.timeout;
    }

    /**
     * "http", "httpmops" or "httpjson-rpc".
     */
    @Override
    public String getProtocol() {
        return "http" + (type == Type.MOPS ? "mops" : type == Type.JSON_RPC ? "json-rpc" : "");
    }

    /**
     * The JDBC URL of MIBHTTPDriver, e.g. "jdbc:mops:http://192.0.2.1:80?loginTimeout=10"; the
     * login timeout (whole seconds of timeout, at least 1) reaches the SQL engine only this way.
     */
    public String getSqlUrl() {
        String address = host.getHostAddress();
        return "jdbc:" + (type == Type.JSON_RPC ? "json-rpc" : "mops") + ":" + (Boolean.TRUE.equals(secure) ? "https" : "http") + "://"
                + (address.contains(":") ? "[" + address + "]" : address) + (port == null ? "" : ":" + port)
                + "?loginTimeout=" + Math.max(1, timeout / 1000);
    }
}
