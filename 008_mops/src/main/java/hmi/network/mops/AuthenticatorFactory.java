/*
 * Returns the MopsAuthenticator for a message format, and only the XML one receives the
 * XmlDocHelper. Both enum values are handled, so the exception is reached only by a null format.
 */
package hmi.network.mops;

import hmi.dom.base.XmlDocHelper;

public class AuthenticatorFactory
{
    public static enum Format
    {
        XML, JSON
    }

    public static MopsAuthenticator getAuthenticator(AuthenticatorFactory.Format format, XmlDocHelper xmlDocHelper)
    {
        if (format == AuthenticatorFactory.Format.XML)
        {
            return new MopsAuthenticatorUtilsXML(xmlDocHelper);
        }
        else if (format == AuthenticatorFactory.Format.JSON)
        {
            return new MopsAuthenticatorUtilsJson();
        }
        else
        {
            throw new UnsupportedOperationException("unknown format");
        }
    }
}
