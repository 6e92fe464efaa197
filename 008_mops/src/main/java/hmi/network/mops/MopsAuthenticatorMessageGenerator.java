/*
 * Wraps strings from a MopsAuthenticator into HttpMessage objects for the MOPS HTTP endpoints.
 * Client requests are POSTs to fixed paths, and server answers are 200 responses carrying a Server
 * header. Every body is encoded as UTF-8 bytes, and the content type follows the authenticator's
 * class: JSON for MopsAuthenticatorUtilsJson, XML otherwise. The authenticator is set once in the
 * constructor and only read afterwards, and buildAuthRequiredMsg needs no instance.
 */
package hmi.network.mops;

import hmi.network.http.HttpMessage;

import java.nio.charset.StandardCharsets;

/**
 * Provides methods for generating MOPS authentication messages.
 */
public class MopsAuthenticatorMessageGenerator
{
    /**
     * Request paths for login, password change and logout; the data path is written inline in
     * buildDataMessage.
     */
    private static final String
            MOPS_LOGIN = "/mops_login",
            MOPS_PWCHANGE = "/mops_changePassword",
            MOPS_LOGOUT = "/mops_logout";
    private static final String
            PROP_SERVER = "Server",
            VALUE_DEMO_SERVER = "Demo WebServer for WebIf-Test";

    /**
     * Supplies the body text and, through its class, the content and accept types.
     */
    private final MopsAuthenticator authenticator;

    public MopsAuthenticatorMessageGenerator(MopsAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    public HttpMessage buildLoginMsg(String userName, String password, String appName)
    {
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, MOPS_LOGIN);
        // Null means no parameter element is written.
        msg.setContent(authenticator.buildLogin(userName, password, appName, null).getBytes(StandardCharsets.UTF_8));
        // Login sets accept as well as content-type, unlike the password change request, which
        // sets only content-type.
        setContentType(msg);
        setAcceptType(msg);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        return msg;
    }

    /**
     * Any authenticator other than the JSON class, including the XML one, is labelled
     * application/xml.
     */
    private void setContentType(HttpMessage msg)
    {
        if (authenticator instanceof MopsAuthenticatorUtilsJson)
        {
            msg.setRequestProperty("content-type", "application/json");
        }
        else
        {
            msg.setRequestProperty("content-type", "application/xml");
        }
    }

    private void setAcceptType(HttpMessage msg)
    {
        if (authenticator instanceof MopsAuthenticatorUtilsJson)
        {
            msg.setRequestProperty("accept", "application/json");
        }
        else
        {
            msg.setRequestProperty("accept", "application/xml");
        }
    }

    public HttpMessage buildPasswordChangeMsg(String userName, String password, String newPassword)
    {
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, MOPS_PWCHANGE);
        msg.setContent(authenticator.buildPasswordChange(userName, password, newPassword).getBytes(StandardCharsets.UTF_8));
        setContentType(msg);
        return msg;
    }

    HttpMessage buildPasswordChangeOkMsg()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
        msg.setRequestProperty(PROP_SERVER, VALUE_DEMO_SERVER);
        msg.setContent(authenticator.buildPasswordChangeOk().getBytes(StandardCharsets.UTF_8));
        setContentType(msg);
        return msg;
    }

    HttpMessage buildPasswordChangeFailedMsg()
    {
        // A failed password change is also sent as 200, so the outcome is told apart only by the
        // pwchange-ok or pwchange-failed element in the body.
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
        msg.setRequestProperty(PROP_SERVER, VALUE_DEMO_SERVER);
        msg.setContent(authenticator.buildPasswordChangeFailed().getBytes(StandardCharsets.UTF_8));
        setContentType(msg);
        return msg;
    }

    HttpMessage buildLoginOkMsg(String sessionKey, String vacmGroupName, String authType)
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);
        msg.setRequestProperty(PROP_SERVER, VALUE_DEMO_SERVER);
        msg.setContent(authenticator.buildLoginOk(sessionKey, vacmGroupName, authType).getBytes(StandardCharsets.UTF_8));
        setContentType(msg);
        return msg;
    }

    /**
     * Logout carries no body and so sets no content type, but it keeps the same keep-alive and
     * no-cache headers as login.
     */
    public HttpMessage buildLogoutMsg()
    {
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, MOPS_LOGOUT);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        return msg;
    }

    /**
     * Only "Basic" and "Mops" are accepted; any other value throws IllegalArgumentException, and
     * null throws NullPointerException from equals. For "Mops", the 401 answer carries the header
     * WWW-Authenticate: Mops realm=mops.
     */
    static HttpMessage buildAuthRequiredMsg(String authScheme)
    {
        if (!(authScheme.equals("Basic") || authScheme.equals("Mops")))
        {
            throw new IllegalArgumentException();
        }
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_UNAUTHORIZED);
        msg.setRequestProperty("WWW-Authenticate", authScheme + " realm=mops");
        return msg;
    }

    /**
     * Bare POST to /mops_data with no headers or body; the caller fills in both.
     */
    HttpMessage buildDataMessage()
    {
        return HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_data");
    }
}
