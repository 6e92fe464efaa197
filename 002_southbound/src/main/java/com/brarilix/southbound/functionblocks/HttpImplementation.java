package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;

/**
 * An implementation that sends its own HTTP requests to the device.
 */
public interface HttpImplementation {

    /**
     * A request to the configured device: host, port, TLS and fingerprint, and its timeout.
     */
    default HttpRequest buildHttpRequest(AgentConfigurationHttp agentConfiguration) {
        HttpRequest request = new HttpRequest();
        request.setHost(agentConfiguration.getHost());
        request.setPort(agentConfiguration.getPort());
        request.setSecure(Boolean.TRUE.equals(agentConfiguration.getSecure()));
        request.setFingerprint(agentConfiguration.getFingerprint());
        request.setTimeout(agentConfiguration.getTimeout());
        return request;
    }
}
