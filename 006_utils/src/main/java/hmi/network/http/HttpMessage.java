package hmi.network.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * One HTTP/1.1 request or response: start line, headers with case-insensitive names, and body.
 * <p>
 * The body is held either as received from a stream (still in its content-encoding) or as plain
 * bytes given by the program. {@link #getCompleteMsg()} encodes plain bytes when a
 * content-encoding header asks for it; {@link #getContentData()} decodes received bytes.
 */
public class HttpMessage
{
    /** Request methods; a request with any other method does not parse. */
    public enum Method
    {
        GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH
    }

    /** Response status codes with their reason phrases. */
    public enum StatusCode
    {
        ST_SUCCESS_OK(200, "OK"),
        ST_TEMPORARY_REDIRECT(307, "Temporary Redirect"),
        CT_BAD_REQUEST(400, "Bad Request"),
        CT_UNAUTHORIZED(401, "Unauthorized"),
        CT_NOT_FOUND(404, "Not Found"),
        CT_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
        CT_REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
        CT_TOO_MANY_REQUESTS(429, "Too Many Requests"),
        ST_SERV_ERR_INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
        ST_SERV_ERR_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
        /** Any code not listed above; the message keeps the actual number and reason. */
        OTHER(-1, "Unknown");

        private final int value;
        private final String reason;

        StatusCode(int value, String reason)
        {
            this.value = value;
            this.reason = reason;
        }

        public int intValue()
        {
            return value;
        }

        /** Never null: unknown codes give {@link #OTHER}. */
        public static StatusCode fromIntValue(int value)
        {
            for (StatusCode code : values())
            {
                if (code.value == value && code != OTHER)
                {
                    return code;
                }
            }
            return OTHER;
        }
    }

    private static final int MAX_LINE = 16 * 1024;
    private static final byte[] CRLF = { '\r', '\n' };

    private Method method;
    private String uri;
    private StatusCode statusCode;
    private int statusValue;
    private String reason;
    /** Keyed by the lower-case name; the value holds the name as given and the header value. */
    private final Map<String, String[]> headers = new LinkedHashMap<>();
    private byte[] content = new byte[0];
    /** True while the content is held in the form of its content-encoding header (as received). */
    private boolean encoded;

    /**
     * Reads exactly one message, blocking. The body is read by Content-Length or chunked transfer
     * coding; without either a message has no body.
     *
     * @throws EOFException when the stream ends before or within the message
     * @throws IOException on a malformed start line, header or chunk
     */
    public HttpMessage(InputStream in) throws IOException
    {
        String line = readLine(in);
        while (line.isEmpty())
        {
            line = readLine(in);
        }
        parseStartLine(line);
        while (!(line = readLine(in)).isEmpty())
        {
            int colon = line.indexOf(':');
            if (colon <= 0)
            {
                throw new IOException("Malformed header line: " + line);
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            String old = getRequestProperty(name);
            setRequestProperty(name, old == null ? value : old + ", " + value);
        }
        String transferEncoding = getRequestProperty("transfer-encoding");
        String length = getRequestProperty("content-length");
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked"))
        {
            content = readChunked(in);
        }
        else if (length != null)
        {
            content = readFully(in, parseLength(length, 10));
        }
        encoded = true;
    }

    /** A response with the given status and plain content. */
    public HttpMessage(StatusCode statusCode, byte[] content)
    {
        setStatus(statusCode);
        setContent(content);
    }

    /** A request without headers or body. */
    protected HttpMessage(Method method, String uri)
    {
        this.method = method;
        this.uri = uri;
    }

    /** A copy: start line, headers and content (with its encoding state). */
    protected HttpMessage(HttpMessage other)
    {
        method = other.method;
        uri = other.uri;
        statusCode = other.statusCode;
        statusValue = other.statusValue;
        reason = other.reason;
        other.headers.forEach((key, header) -> headers.put(key, header.clone()));
        content = other.content.clone();
        encoded = other.encoded;
    }

    public static HttpMessage buildResponseMessage(StatusCode statusCode)
    {
        return new HttpMessage(statusCode, null);
    }

    public static HttpMessage buildRequestMessage(Method method, String uri)
    {
        return new HttpMessage(method, uri);
    }

    /** Sets a header; the name is case-insensitive and a second call replaces the value. */
    public void setRequestProperty(String name, String value)
    {
        headers.put(name.toLowerCase(Locale.ROOT), new String[] { name, value });
    }

    /** The header value, or null when absent; the name is case-insensitive. */
    public String getRequestProperty(String name)
    {
        String[] header = headers.get(name.toLowerCase(Locale.ROOT));
        return header == null ? null : header[1];
    }

    /**
     * Sets the Host header from the address without a name lookup.
     *
     * @return the header value "host:port", an IPv6 literal in brackets
     */
    public String setRequestPropertyHost(InetSocketAddress address)
    {
        String host = address.getHostString();
        if (host.indexOf(':') >= 0 && !host.startsWith("["))
        {
            host = "[" + host + "]";
        }
        String value = host + ":" + address.getPort();
        setRequestProperty("Host", value);
        return value;
    }

    /**
     * The message as sent: start line, headers, empty line, body. Content-Length is the length of
     * the body as sent, which is encoded here when a content-encoding header asks for it and the
     * content is plain.
     */
    public byte[] getCompleteMsg()
    {
        byte[] body = encoded ? content : encode(content, getRequestProperty("content-encoding"));
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 256);
        StringBuilder head = new StringBuilder(startLine()).append("\r\n");
        headers.forEach((key, header) -> {
            if (!key.equals("content-length") && !key.equals("transfer-encoding"))
            {
                head.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
        });
        if (method == null || body.length > 0 || method == Method.POST || method == Method.PUT)
        {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** The request target, null for a response. */
    public String getRequestURI()
    {
        return uri;
    }

    /** The request method, null for a response. */
    public Method getMethod()
    {
        return method;
    }

    /** The response status, null for a request. */
    public StatusCode getStatusCode()
    {
        return statusCode;
    }

    /** The body as held: as received from a stream, or as set. Never null. */
    public byte[] getContent()
    {
        return content;
    }

    /**
     * The decoded body: received content is gunzipped (or inflated) as its content-encoding header
     * says; plain content is returned as is.
     *
     * @throws IOException when the content is not valid in its encoding
     */
    public byte[] getContentData() throws IOException
    {
        return encoded ? decode(content, getRequestProperty("content-encoding")) : content;
    }

    /** Sets plain (not encoded) content; null means no body. */
    public void setContent(byte[] content)
    {
        this.content = content == null ? new byte[0] : content;
        this.encoded = false;
    }

    /** Start line and headers, for logs; the authorization value is masked. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(startLine());
        headers.forEach((key, header) -> sb.append("\n").append(header[0]).append(": ")
                .append(key.equals("authorization") ? "***" : header[1]));
        return sb.toString();
    }

    private void setStatus(StatusCode code)
    {
        statusCode = code;
        statusValue = code.intValue();
        reason = code.reason;
    }

    private String startLine()
    {
        return method != null ? method + " " + uri + " HTTP/1.1" : "HTTP/1.1 " + statusValue + " " + reason;
    }

    private void parseStartLine(String line) throws IOException
    {
        String[] parts = line.split(" ", 3);
        try
        {
            if (line.startsWith("HTTP/"))
            {
                if (parts.length < 2 || !parts[1].matches("\\d{3}"))
                {
                    throw new IOException("Malformed status line: " + line);
                }
                statusValue = Integer.parseInt(parts[1]);
                statusCode = StatusCode.fromIntValue(statusValue);
                reason = parts.length == 3 ? parts[2] : statusCode.reason;
            }
            else
            {
                if (parts.length != 3 || !parts[2].startsWith("HTTP/") || parts[1].isEmpty())
                {
                    throw new IOException("Malformed request line: " + line);
                }
                method = Method.valueOf(parts[0]);
                uri = parts[1];
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException("Malformed start line: " + line, ex);
        }
    }

    /** Reads a line ending in LF (CR before it is dropped) as ISO-8859-1. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < 0)
            {
                throw new EOFException("Stream ended within an HTTP message");
            }
            if (sb.length() >= MAX_LINE)
            {
                throw new IOException("HTTP line too long");
            }
            sb.append((char) b);
        }
        int end = sb.length();
        return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
    }

    private static byte[] readChunked(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = parseLength(readLine(in).split(";", 2)[0].trim(), 16)) > 0)
        {
            out.write(readFully(in, size));
            if (!readLine(in).isEmpty())
            {
                throw new IOException("Chunk not followed by CRLF");
            }
        }
        while (!readLine(in).isEmpty())
        {
            // trailer fields are ignored
        }
        return out.toByteArray();
    }

    private static int parseLength(String text, int radix) throws IOException
    {
        try
        {
            int length = Integer.parseInt(text, radix);
            if (length < 0)
            {
                throw new NumberFormatException(text);
            }
            return length;
        }
        catch (NumberFormatException ex)
        {
            throw new IOException("Invalid length: " + text, ex);
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException
    {
        byte[] data = in.readNBytes(length);
        if (data.length < length)
        {
            throw new EOFException("Stream ended within an HTTP body");
        }
        return data;
    }

    private static byte[] encode(byte[] data, String encoding)
    {
        String coding = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
        if (!coding.equals("gzip") && !coding.equals("deflate"))
        {
            return data;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = coding.equals("gzip") ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes))
        {
            out.write(data);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex); // not thrown by an in-memory stream
        }
        return bytes.toByteArray();
    }

    private static byte[] decode(byte[] data, String encoding) throws IOException
    {
        String coding = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
        if (!coding.equals("gzip") && !coding.equals("deflate"))
        {
            return data;
        }
        InputStream bytes = new ByteArrayInputStream(data);
        try (InputStream in = coding.equals("gzip") ? new GZIPInputStream(bytes) : new InflaterInputStream(bytes))
        {
            return in.readAllBytes();
        }
    }
}
