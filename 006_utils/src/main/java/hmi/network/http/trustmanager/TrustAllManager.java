package hmi.network.http.trustmanager;

import com.google.gwt.core.shared.GwtIncompatible;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate chain without any check. For connections where security is
 * deliberately disabled; it offers no protection against a man in the middle.
 */
@GwtIncompatible
public class TrustAllManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
