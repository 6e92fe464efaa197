package com.brarilix.southbound.gateway.protocol.http;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's answer as received: status, headers (names as sent) and the body bytes, still in
 * their content-encoding.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpResponse {
    private int statusCode;
    private Map<String, List<String>> headers;
    private byte[] content;

    /**
     * The body as UTF-8 text, "" when there is none.
     */
    public String getBody() {
        return content == null ? "" : new String(content, StandardCharsets.UTF_8);
    }
}
