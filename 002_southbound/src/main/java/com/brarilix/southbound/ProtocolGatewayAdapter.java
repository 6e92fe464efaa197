/*
 * Turns an HttpRequest into a WebClient exchange with the device and an HttpResponse. send wraps
 * exchange in a deferred Mono, so each retry builds the URI, headers and body again. Only errors
 * that are not yet a SouthboundException are retried, and whatever error remains is converted by
 * toSouthboundException. WebClients are built once per key by client and shared across calls;
 * sslContext supplies the pinned trust for secure ones.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.FingerprintTrustManagerFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.netty.channel.AbortedException;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.PrematureCloseException;
import reactor.util.retry.Retry;

/**
 * Carries HTTP exchanges to the devices. The protocol gateway's own wire protocol is not part of
 * this code, so the exchange goes directly to the device's host and port, over TLS when the request
 * is secure, trusting exactly the certificate with the configured fingerprint. Transport failures
 * end in a SouthboundException: REFUSED, NO_ROUTE, TIMEOUT, RESET, ABORTED, SECURITY or SOCKET.
 */
@Slf4j
public class ProtocolGatewayAdapter {

    /**
     * Headers the HTTP client sets itself.
     */
    private static final Set<String> OWN_HEADERS = Set.of("host", "content-length", "transfer-encoding", "connection");

    /**
     * Filled only through computeIfAbsent in client and never emptied, so each distinct
     * fingerprint keeps its own client for the life of the adapter; the concurrent map lets
     * parallel sends share it.
     */
    private final Map<String, WebClient> clients = new ConcurrentHashMap<>();

    public Mono<HttpResponse> send(HttpRequest request) {
        // Retry.max(n) resubscribes at most n times after the first attempt, so a retry count of 2
        // allows up to 3 attempts. Once retries run out, Reactor wraps the last failure, and the
        // cause walk in toSouthboundException reaches it.
        return Mono.defer(() -> exchange(request))
                .retryWhen(Retry.max(request.getRetries()).filter(e -> !(e instanceof SouthboundException)))
                .onErrorMap(e -> !(e instanceof SouthboundException), e -> toSouthboundException(Exceptions.unwrap(e)));
    }

    private Mono<HttpResponse> exchange(HttpRequest request) {
        WebClient.RequestBodySpec spec = client(request).method(request.getMethod()).uri(uri(request))
                .headers(h -> request.getHeaders().forEach((name, value) -> {
                    // Header names are case-insensitive, so they are compared in lower case; the
                    // client derives these headers itself from the URI and body.
                    if (!OWN_HEADERS.contains(name.toLowerCase())) {
                        h.set(name, value);
                    }
                }));
        // A multipart body takes precedence over raw content; with neither set, no body is sent.
        if (request.getBody() != null) {
            spec.body(BodyInserters.fromMultipartData(request.getBody()));
        } else if (request.getContent() != null) {
            if (request.getMediaType() != null) {
                // This replaces any Content-Type copied in from the request headers above.
                spec.contentType(MediaType.parseMediaType(request.getMediaType()));
            }
            spec.bodyValue(request.getContent());
        }
        // An empty reply becomes a zero-length array, so the HttpResponse always holds non-null
        // content; the headers are copied into an ordered map.
        Mono<HttpResponse> response = spec.exchangeToMono(r -> r.bodyToMono(byte[].class)
                .defaultIfEmpty(new byte[0])
                .map(body -> new HttpResponse(r.statusCode().value(), new LinkedHashMap<>(r.headers().asHttpHeaders()), body)));
        Long timeout = request.getTimeout();
        // A null or non-positive timeout means no limit. Because this runs inside defer, each
        // attempt gets its own limit: 5000 allows five seconds per attempt, body included.
        return timeout == null || timeout <= 0 ? response : response.timeout(Duration.ofMillis(timeout));
    }

    private static URI uri(HttpRequest request) {
        String host = request.getHost().getHostAddress();
        String path = request.getPath() == null ? "/" : request.getPath();
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString((request.isSecure() ? "https://" : "http://")
                + (host.contains(":") ? "[" + host + "]" : host)
                + (request.getPort() == null ? "" : ":" + request.getPort())
                + (path.startsWith("/") ? "" : "/") + path);
        // Sorted, so a device sees the parameters in one order. They are encoded here; the path,
        // such as a tunnel message's request URI, is taken as already encoded.
        new TreeMap<>(request.getQueryParams()).forEach((name, values) -> builder.queryParam(UriUtils.encodeQueryParam(name, StandardCharsets.UTF_8),
                values.stream().map(value -> UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8)).toArray()));
        // build(true) marks every component as already encoded, so neither the path nor the query
        // encoded above is encoded a second time.
        return builder.build(true).toUri();
    }

    private WebClient client(HttpRequest request) {
        // Secure clients differ by trust manager, so the fingerprint is part of the key; a null
        // fingerprint gives its own key, "https null".
        String key = request.isSecure() ? "https " + request.getFingerprint() : "http";
        // The lambda reads the first request that arrives with this key; later requests with the
        // same key reuse that client.
        return clients.computeIfAbsent(key, k -> {
            HttpClient httpClient = HttpClient.create();
            if (request.isSecure()) {
                httpClient = httpClient.secure(ssl -> ssl.sslContext(sslContext(request.getFingerprint()))
                        // A pinned fingerprint identifies the device; its certificate need not
                        // name the address it is reached at.
                        .handlerConfigurator(handler -> {
                            // Without a fingerprint the default trust applies, and hostname
                            // verification stays on.
                            if (request.getFingerprint() == null || request.getFingerprint().isBlank()) {
                                return;
                            }
                            SSLParameters parameters = handler.engine().getSSLParameters();
                            parameters.setEndpointIdentificationAlgorithm(null);
                            handler.engine().setSSLParameters(parameters);
                        }));
            }
            return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient))
                    .codecs(c -> c.defaultCodecs().maxInMemorySize(-1)).build();
        });
    }

    private static io.netty.handler.ssl.SslContext sslContext(String fingerprint) {
        try {
            SslContextBuilder builder = SslContextBuilder.forClient();
            if (fingerprint != null && !fingerprint.isBlank()) {
                // Colons and surrounding spaces are removed. 40 hex digits is taken as SHA-1; any
                // other length, such as 64, is taken as SHA-256.
                String hex = fingerprint.replace(":", "").trim();
                builder.trustManager(FingerprintTrustManagerFactory.builder(hex.length() == 40 ? "SHA-1" : "SHA-256")
                        .fingerprints(hex).build());
            }
            return builder.build();
        } catch (SSLException e) {
            // Raised while exchange builds the Mono inside defer, so it arrives as an error signal
            // that retryWhen passes through unretried.
            throw new SouthboundException(e, ErrorKey.SECURITY);
        }
    }

    static SouthboundException toSouthboundException(Throwable e) {
        Throwable cause = e;
        // Follows causes down to the first IOException or TimeoutException, or else to the
        // innermost cause; a wrapper around a ConnectException stops at the ConnectException.
        while (cause.getCause() != null && !(cause instanceof IOException) && !(cause instanceof TimeoutException)) {
            cause = cause.getCause();
        }
        ErrorKey key;
        // Order matters: NoRouteToHostException and ConnectException are SocketExceptions, and
        // SSLException is an IOException, so they are tested before the broader branches below.
        if (cause instanceof TimeoutException || cause instanceof io.netty.handler.timeout.TimeoutException) {
            key = ErrorKey.TIMEOUT;
        } else if (cause instanceof NoRouteToHostException) {
            key = ErrorKey.NO_ROUTE;
        } else if (cause instanceof ConnectException) {
            key = ErrorKey.REFUSED;
        } else if (cause instanceof SSLException) {
            key = ErrorKey.SECURITY;
        } else if (cause instanceof PrematureCloseException
                || cause instanceof SocketException && String.valueOf(cause.getMessage()).toLowerCase().contains("reset")) {
            key = ErrorKey.RESET;
        } else if (cause instanceof AbortedException) {
            key = ErrorKey.ABORTED;
        } else if (cause instanceof IOException) {
            key = ErrorKey.SOCKET;
        } else {
            // Anything outside the I/O and timeout types, such as an unexpected runtime error,
            // falls through to here.
            key = ErrorKey.EXCEPTION;
        }
        log.debug("HTTP exchange failed: {}", key, e);
        return new SouthboundException(e, key);
    }

}
