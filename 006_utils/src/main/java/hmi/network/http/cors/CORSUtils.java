package hmi.network.http.cors;

import hmi.network.http.HttpMessage;

/** CORS helpers. */
public final class CORSUtils
{
    private CORSUtils()
    {
    }

    /** True for an OPTIONS request with Origin and Access-Control-Request-Method headers. */
    public static boolean isCORSPreflightRequest(HttpMessage msg)
    {
        return msg.getMethod() == HttpMessage.Method.OPTIONS
                && msg.getRequestProperty("Origin") != null
                && msg.getRequestProperty("Access-Control-Request-Method") != null;
    }
}
