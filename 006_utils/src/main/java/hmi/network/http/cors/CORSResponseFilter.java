package hmi.network.http.cors;

import hmi.network.http.HttpMessage;

/**
 * Adds the Access-Control-Allow-* headers of a policy to the response of a cross-origin request.
 * A null policy allows nothing and leaves every response unchanged.
 */
public class CORSResponseFilter
{
    private final CORSResourceSharingPolicy policy;

    public CORSResponseFilter(CORSResourceSharingPolicy policy)
    {
        this.policy = policy;
    }

    /**
     * When the request carries an Origin the policy allows, sets Access-Control-Allow-Origin ("*"
     * when the policy allows any origin, else the request's origin, with Vary: Origin) and the
     * allowed methods and headers, if any. Otherwise the response is left as it is.
     */
    public void filter(HttpMessage request, HttpMessage response)
    {
        String origin = request.getRequestProperty("Origin");
        if (policy == null || origin == null)
        {
            return;
        }
        String allowed = null;
        for (String o : policy.getOrigins())
        {
            if (o.equals("*"))
            {
                allowed = "*";
                break;
            }
            if (o.equalsIgnoreCase(origin))
            {
                allowed = origin;
            }
        }
        if (allowed == null)
        {
            return;
        }
        response.setRequestProperty("Access-Control-Allow-Origin", allowed);
        if (!allowed.equals("*"))
        {
            response.setRequestProperty("Vary", "Origin");
        }
        if (policy.getMethods().length > 0)
        {
            response.setRequestProperty("Access-Control-Allow-Methods", String.join(",", policy.getMethods()));
        }
        if (policy.getHeaders().length > 0)
        {
            response.setRequestProperty("Access-Control-Allow-Headers", String.join(",", policy.getHeaders()));
        }
    }
}
