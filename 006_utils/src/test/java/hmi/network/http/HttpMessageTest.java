/*
 * Unit tests for HttpMessage parsing and serialisation and for the CORS helpers. Each test builds
 * messages from literal ISO-8859-1 text or from the builders, then checks chunked bodies, gzip
 * round trips, case-insensitive headers, rejection of malformed input and the headers a CORS
 * filter adds.
 */
package hmi.network.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.HttpMessage.StatusCode;
import hmi.network.http.cors.CORSResourceSharingPolicy;
import hmi.network.http.cors.CORSResponseFilter;
import hmi.network.http.cors.CORSUtils;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class HttpMessageTest
{
    /**
     * Parses exactly one message from the text; ISO-8859-1 maps each char to one byte.
     */
    private static HttpMessage parse(String text) throws IOException
    {
        return new HttpMessage(new ByteArrayInputStream(text.getBytes(ISO_8859_1)));
    }

    @Test
    void readsChunkedResponseAndLeavesNextMessageInStream() throws IOException
    {
        // Chunk sizes are hex: 5 reads "hello" and 7 reads ", world". The ";ext=1" chunk extension
        // is ignored, 0 ends the body, and the empty line after it ends the trailers.
        ByteArrayInputStream in = new ByteArrayInputStream(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5;ext=1\r\nhello\r\n7\r\n, world\r\n0\r\n\r\nHTTP/1.1 503 Service Unavailable\r\n\r\n").getBytes(ISO_8859_1));
        HttpMessage msg = new HttpMessage(in);
        assertEquals(StatusCode.ST_SUCCESS_OK, msg.getStatusCode());
        assertEquals("hello, world", new String(msg.getContentData(), ISO_8859_1));
        // The reader stopped exactly after the first message, so the second response parses from
        // the same stream.
        assertEquals(StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE, new HttpMessage(in).getStatusCode());
    }

    @Test
    void gzipsPlainContentOnOutputAndGunzipsReceivedContent() throws IOException
    {
        byte[] xml = "<mib>data</mib>".repeat(50).getBytes(ISO_8859_1);
        HttpMessage sent = new HttpMessage(StatusCode.ST_SUCCESS_OK, xml);
        // Set after the content, so the body is still plain; getCompleteMsg gzips it and sets
        // Content-Length to the compressed size.
        sent.setRequestProperty("content-encoding", "gzip");

        HttpMessage received = new HttpMessage(new ByteArrayInputStream(sent.getCompleteMsg()));
        // Received content stays as it came off the wire, and 0x1f is the first byte of a gzip
        // header.
        assertEquals((byte) 0x1f, received.getContent()[0]);
        assertArrayEquals(xml, received.getContentData());
        // Received content is marked encoded, so writing it out again sends the same gzip bytes
        // instead of compressing them a second time.
        assertArrayEquals(sent.getCompleteMsg(), received.getCompleteMsg(), "received gzip is not compressed twice");

        // Parsing succeeds because decoding waits for getContentData, which then fails since "abc"
        // is not gzip data.
        assertThrows(IOException.class,
                parse("HTTP/1.1 200 OK\r\ncontent-encoding: gzip\r\ncontent-length: 3\r\n\r\nabc")::getContentData);
    }

    @Test
    void headerNamesAreCaseInsensitive() throws IOException
    {
        HttpMessage msg = parse("POST /mops_data HTTP/1.1\r\nContent-Type: text/xml\r\ncontent-length: 2\r\n\r\nok");
        assertEquals("text/xml", msg.getRequestProperty("CONTENT-TYPE"));
        // Headers are keyed by lower-case name, so this replaces the parsed Content-Type instead
        // of adding a second header.
        msg.setRequestProperty("content-TYPE", "application/xml");
        assertEquals("application/xml", msg.getRequestProperty("Content-Type"));
    }

    @Test
    void rejectsMalformedInputButParsesUnknownStatus() throws IOException
    {
        // Each input fails for its own reason: one word is not a request line with method, target
        // and version; "abc" is not a three-digit status; an empty stream ends before any line;
        // and ten announced body bytes with only five present end early.
        assertThrows(IOException.class, () -> parse("GARBAGE\r\n\r\n"));
        assertThrows(IOException.class, () -> parse("HTTP/1.1 abc OK\r\n\r\n"));
        assertThrows(EOFException.class, () -> parse(""));
        assertThrows(EOFException.class, () -> parse("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nshort"));

        // 418 is not listed, so it maps to OTHER, but the parsed message keeps the number and
        // reason for its start line.
        assertEquals(StatusCode.OTHER, StatusCode.fromIntValue(418));
        HttpMessage msg = parse("HTTP/1.1 418 I'm a teapot\r\n\r\n");
        assertEquals(StatusCode.OTHER, msg.getStatusCode());
        assertTrue(msg.toString().startsWith("HTTP/1.1 418 I'm a teapot"));
    }

    @Test
    void answersCorsPreflightOnlyWithPolicy() throws IOException
    {
        HttpMessage preflight = parse("OPTIONS /mibs.xml HTTP/1.1\r\nOrigin: http://ui.example\r\n"
                + "Access-Control-Request-Method: GET\r\n\r\n");
        assertTrue(CORSUtils.isCORSPreflightRequest(preflight));
        CORSResourceSharingPolicy policy = new CORSResourceSharingPolicy();
        // A listed origin rather than "*" makes the filter echo the request's Origin back.
        policy.setOrigins(new String[] { "http://ui.example" });
        policy.setMethods(new String[] { "POST", "GET" });
        policy.setHeaders(new String[] { "authorization" });

        HttpMessage response = HttpMessage.buildResponseMessage(StatusCode.ST_SUCCESS_OK);
        new CORSResponseFilter(policy).filter(preflight, response);
        assertEquals("http://ui.example", response.getRequestProperty("access-control-allow-origin"));
        assertEquals("POST,GET", response.getRequestProperty("Access-Control-Allow-Methods"));
        assertEquals("authorization", response.getRequestProperty("Access-Control-Allow-Headers"));

        HttpMessage untouched = HttpMessage.buildResponseMessage(StatusCode.ST_SUCCESS_OK);
        // A null policy leaves the response without any CORS header.
        new CORSResponseFilter(null).filter(preflight, untouched);
        assertNull(untouched.getRequestProperty("Access-Control-Allow-Origin"));
    }
}
