package hmi.network.http.cors;

/**
 * What a resource allows cross-origin callers: origins ("*" for any), methods and request
 * headers. Every list is empty until set.
 */
public class CORSResourceSharingPolicy
{
    private String[] origins = new String[0];
    private String[] methods = new String[0];
    private String[] headers = new String[0];

    public String[] getOrigins()
    {
        return origins;
    }

    public void setOrigins(String[] origins)
    {
        this.origins = origins == null ? new String[0] : origins;
    }

    public String[] getMethods()
    {
        return methods;
    }

    public void setMethods(String[] methods)
    {
        this.methods = methods == null ? new String[0] : methods;
    }

    public String[] getHeaders()
    {
        return headers;
    }

    public void setHeaders(String[] headers)
    {
        this.headers = headers == null ? new String[0] : headers;
    }
}
