package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.ProtocolGatewayAdapter;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import reactor.core.publisher.Mono;

/**
 * Uploads files to a device over HTTP in the session of the device's cached SQL connection.
 */
public abstract class UploadImplementation {

    protected final ConnectionCache connectionCache;
    protected final ProtocolGatewayAdapter pga;

    protected UploadImplementation(ConnectionCache connectionCache, ProtocolGatewayAdapter pga) {
        this.connectionCache = connectionCache;
        this.pga = pga;
    }

    /**
     * Sends the request with the header "authorization: Mops &lt;session key&gt;" of the device's
     * connection (opened if needed) on subscription.
     */
    public Mono<HttpResponse> executeHttpRequestWithSessionKey(AgentConfiguration agentConfiguration, HttpRequest httpRequest) {
        return Mono.defer(() -> connectionCache.getConnection(agentConfiguration))
                .flatMap(connection -> Mono.fromCallable(() -> connection.getClientInfo("session-key")))
                .flatMap(sessionKey -> {
                    httpRequest.getHeaders().put("authorization", "Mops " + sessionKey);
                    return pga.send(httpRequest);
                });
    }

    /**
     * A 2xx status completes; 404, 405 and 501 are NOT_SUPPORTED with the given message, 401
     * UNAUTHORIZED, any other status FAILED.
     */
    public Mono<Void> handleUploadResponse(HttpResponse response, String notSupportedMessage) {
        int status = response.getStatusCode();
        if (status >= 200 && status < 300) {
            return Mono.empty();
        } else if (status == 404 || status == 405 || status == 501) {
            return Mono.error(new SouthboundException(notSupportedMessage, ErrorKey.NOT_SUPPORTED));
        } else if (status == 401) {
            return Mono.error(new SouthboundException("HTTP status 401", ErrorKey.UNAUTHORIZED));
        }
        return Mono.error(new SouthboundException("HTTP status " + status, ErrorKey.FAILED));
    }
}
