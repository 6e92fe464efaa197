package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;

/**
 * An HTTP message carried as a MibMessage through the client and server channels; its data is
 * the decoded body.
 */
public class HttpTunnelMessage extends HttpMessage implements MibMessage
{
    /**
     * Copies message with its body decoded, so {@link #getContent()} gives the plain bytes.
     *
     * @throws IOException when the body cannot be decoded
     */
    public HttpTunnelMessage(HttpMessage message) throws IOException
    {
        super(message);
        setContent(message.getContentData());
    }

    /**
     * A 200 OK response with content as body.
     */
    public HttpTunnelMessage(byte[] content)
    {
        super(StatusCode.ST_SUCCESS_OK, content);
    }

    /**
     * A POST request for uri with content as body.
     */
    public HttpTunnelMessage(String uri, byte[] content)
    {
        super(Method.POST, uri);
        setContent(content);
    }

    public HttpTunnelMessage(Method method, String uri)
    {
        super(method, uri);
    }

    @Override
    public byte[] getData() throws IOException
    {
        return getContentData();
    }
}
