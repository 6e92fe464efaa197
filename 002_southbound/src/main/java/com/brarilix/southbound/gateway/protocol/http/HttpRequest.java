package com.brarilix.southbound.gateway.protocol.http;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

/**
 * One HTTP exchange for ProtocolGatewayAdapter: where it goes (host, port, TLS with the pinned
 * certificate fingerprint), what it sends, and how long and how often it may be tried.
 */
@Data
public class HttpRequest {
    private InetAddress host;
    /**
     * Null means the scheme's default port.
     */
    private Integer port;
    private boolean secure;
    /**
     * Hex SHA-256 (or SHA-1) fingerprint of the device certificate, ':' allowed; null trusts the
     * JVM's CAs.
     */
    private String fingerprint;
    private HttpMethod method = HttpMethod.GET;
    /**
     * With or without the leading '/', optionally with a query.
     */
    private String path;
    private Map<String, List<String>> queryParams = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private String mediaType;
    /**
     * Marks a request that asks for the device certificate; the direct transport sends it like any
     * other.
     */
    private boolean certificateRequest;
    /**
     * A multipart body; when null, content (if any) is sent as is.
     */
    private MultiValueMap<String, HttpEntity<?>> body;
    private byte[] content;
    /**
     * Milliseconds for the whole exchange; null or 0 means no limit.
     */
    private Long timeout;
    /**
     * Further attempts after a transport failure.
     */
    private int retries;
}
