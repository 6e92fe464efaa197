/*
 * Bridges the engine's blocking and callback sendAndReceive onto the adapter's reactive send.
 * toRequest parses the tunnel message's raw bytes into an HttpRequest for this channel's fixed
 * host, port, TLS flag and fingerprint. The adapter carries the request, and toTunnelMessage
 * builds a raw HTTP/1.1 reply that HttpMessage parses back. Both entry points share exchange and
 * convert errors through toTransferException.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.constants.PortConstants;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.TransferException;
import hmi.network.sql_lite.ProtocolGatewayChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletionException;

import org.springframework.http.HttpMethod;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * The SQL engine's channel to one device: it carries the engine's HttpTunnelMessages (MIB
 * metadata, login, MOPS data, JSON-RPC) through the ProtocolGatewayAdapter. A transport failure
 * reaches the engine as a TransferException (NOT_CONNECTED when the device could not be reached,
 * RECEIVE otherwise) whose cause is the adapter's SouthboundException.
 */
public class ProtocolGatewayChannelAdapter extends ProtocolGatewayChannel {

    /**
     * The blank line that ends the headers; indexOf finds where the head ends and the body starts.
     */
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private final ProtocolGatewayAdapter pga;
    private final Scheduler scheduler;
    private final boolean secure;
    private final InetAddress host;
    private final Integer port;
    private final String fingerprint;

    public ProtocolGatewayChannelAdapter(ProtocolGatewayAdapter pga, Scheduler scheduler, Boolean secure, InetAddress host,
                                         Integer port, String fingerprint) {
        // The superclass address needs a port, so a null one falls back to the HTTPS or HTTP
        // constant according to the secure flag. The port field stays null, so the adapter's URI
        // has no port and the scheme's default applies.
        super(new InetSocketAddress(host, port != null ? port : Boolean.TRUE.equals(secure) ? PortConstants.HTTPS_PORT : PortConstants.HTTP_PORT));
        this.pga = pga;
        this.scheduler = scheduler;
        // A null secure flag counts as false.
        this.secure = Boolean.TRUE.equals(secure);
        this.host = host;
        this.port = port;
        this.fingerprint = fingerprint;
    }

    @Override
    public HttpTunnelMessage sendAndReceive(HttpTunnelMessage msg) throws TransferException {
        try {
            // Not block(): the engine may call this on any thread, also a non-blocking one of
            // reactor (ConnectionCache closes on Schedulers.parallel()).
            return exchange(msg).toFuture().join();
        } catch (CompletionException e) {
            // The cause is the error the Mono ended with, normally the adapter's
            // SouthboundException.
            throw toTransferException(e.getCause());
        }
    }

    @Override
    public void sendAndReceive(HttpTunnelMessage msg, AsyncCallback<HttpTunnelMessage> cb) {
        // subscribeOn runs the work, parsing included, on the injected scheduler, so the caller
        // returns at once; the result or a TransferException is delivered to the callback.
        exchange(msg).subscribeOn(scheduler).subscribe(cb::onSuccess, e -> cb.onFailure(toTransferException(e)));
    }

    private Mono<HttpTunnelMessage> exchange(HttpTunnelMessage msg) {
        // fromCallable delays parsing until subscription, so a malformed message fails the Mono
        // instead of throwing at the caller; such an error becomes RECEIVE.
        return Mono.fromCallable(() -> toRequest(msg)).flatMap(pga::send).map(ProtocolGatewayChannelAdapter::toTunnelMessage);
    }

    /**
     * The request line and headers are taken from the message as it would go on the wire, the
     * body in its content-encoding.
     */
    private HttpRequest toRequest(HttpTunnelMessage msg) {
        byte[] wire = msg.getCompleteMsg();
        // If there is no blank line, end is the array length: the whole message is treated as head
        // and the content is empty.
        int end = indexOf(wire, HEADER_END);
        String[] head = new String(wire, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        HttpRequest request = new HttpRequest();
        // Index 0 is the request line and is skipped; the method and path come from the message's
        // own accessors.
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            request.getHeaders().put(head[i].substring(0, colon).trim(), head[i].substring(colon + 1).trim());
        }
        request.setHost(host);
        request.setPort(port);
        request.setSecure(secure);
        request.setFingerprint(fingerprint);
        request.setMethod(HttpMethod.valueOf(msg.getMethod().name()));
        request.setPath(msg.getRequestURI());
        // The content is whatever follows the blank line. In a 120-byte message whose blank line
        // starts at index 100, bytes 104 to 119 give 16 bytes of content.
        request.setContent(Arrays.copyOfRange(wire, end + HEADER_END.length, wire.length));
        // getTimeoutToUse is inherited from the channel; the adapter applies it to each attempt,
        // and a value that is not positive means no limit.
        request.setTimeout((long) getTimeoutToUse());
        return request;
    }

    private static HttpTunnelMessage toTunnelMessage(HttpResponse response) {
        try {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            // The status line carries only the numeric code, with a fixed reason text; headers
            // with several values are joined by commas into one line.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.getStatusCode()).append(" -\r\n");
            response.getHeaders().forEach((name, values) -> {
                // The device's framing headers are dropped because the body is already complete in
                // one array; Content-Length is then set from its real length, so 512 bytes gives
                // Content-Length: 512.
                if (!name.equalsIgnoreCase("content-length") && !name.equalsIgnoreCase("transfer-encoding")) {
                    head.append(name).append(": ").append(String.join(", ", values)).append("\r\n");
                }
            });
            head.append("Content-Length: ").append(response.getContent().length).append("\r\n\r\n");
            wire.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            wire.writeBytes(response.getContent());
            return new HttpTunnelMessage(new HttpMessage(new ByteArrayInputStream(wire.toByteArray())));
        } catch (IOException e) {
            // Raised inside map, so it becomes the Mono's error and then a RECEIVE
            // TransferException.
            throw new SouthboundException(e, ErrorKey.DEVICE_ERROR);
        }
    }

    private static TransferException toTransferException(Throwable e) {
        ErrorKey key = e instanceof SouthboundException se ? se.getKey() : ErrorKey.EXCEPTION;
        // Failures before a connection exists (refused, no route, TLS) become NOT_CONNECTED;
        // TIMEOUT, RESET, every other key and any non-Southbound error become RECEIVE.
        boolean notConnected = key == ErrorKey.REFUSED || key == ErrorKey.NO_ROUTE || key == ErrorKey.SECURITY;
        return new TransferException(notConnected ? TransferException.Type.NOT_CONNECTED : TransferException.Type.RECEIVE, e);
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        // No match returns the length rather than -1, which lets toRequest treat the whole message
        // as head.
        return data.length;
    }
}
