/*
 * Serves the same authentication messages as XML by forwarding each call, unchanged, to the
 * matching static method of MopsAuthenticatorUtils together with the XmlDocHelper given at
 * construction. The class adds no logic of its own, so message formats, validation and error
 * behaviour all come from those static methods. Callers can switch between this and the JSON form
 * through the shared MopsAuthenticator type.
 */
package hmi.network.mops;

import hmi.dom.base.XmlDocHelper;

import java.util.Map;

/**
 * 
 * XML based implementation of a Mops authenticator
 * 
 */
public class MopsAuthenticatorUtilsXML extends MopsAuthenticator
{
    /**
     * Set once by the package-private constructor and passed along on every delegated call; it is
     * not checked for null here.
     */
    private final XmlDocHelper xmlDocHelper;

    MopsAuthenticatorUtilsXML(XmlDocHelper xmlDocHelper)
    {
        this.xmlDocHelper = xmlDocHelper;
    }

    @Override
    public String buildLogin(String userName, String password, String appName, Map<String, String> parameterMap)
    {
        return MopsAuthenticatorUtils.buildLogin(xmlDocHelper, userName, password, appName, parameterMap);
    }

    @Override
    public String buildLoginOk(String sessionKey, String vacmGroupName, String authType)
    {
        return MopsAuthenticatorUtils.buildLoginOk(xmlDocHelper, sessionKey, vacmGroupName, authType);
    }

    /**
     * The parse methods declare Exception so that whatever the delegated parsing throws reaches
     * the caller; the build methods declare none.
     */
    @Override
    public MopsAuthenticatorUtils.LoginRequest parseLogin(String data) throws Exception
    {
        return MopsAuthenticatorUtils.parseLogin(xmlDocHelper, data);
    }

    @Override
    public String buildPasswordChangeRequest()
    {
        return MopsAuthenticatorUtils.buildPasswordChangeRequest(xmlDocHelper);
    }

    @Override
    public MopsAuthenticatorUtils.PasswordChangeRequest parsePasswordChange(String contentData) throws Exception
    {
        return MopsAuthenticatorUtils.parsePasswordChange(xmlDocHelper, contentData);
    }

    @Override
    public MopsAuthenticatorUtils.LoginResponse parseLoginOk(String loginOk) throws Exception
    {
        return MopsAuthenticatorUtils.parseLoginOk(xmlDocHelper, loginOk);
    }

    @Override
    public String buildPasswordChange(String userName, String password, String newPassword)
    {
        return MopsAuthenticatorUtils.buildPasswordChange(xmlDocHelper, userName, password, newPassword);
    }

    @Override
    public String buildPasswordChangeOk()
    {
        return MopsAuthenticatorUtils.buildPasswordChangeOk(xmlDocHelper);
    }

    @Override
    public String buildPasswordChangeFailed()
    {
        return MopsAuthenticatorUtils.buildPasswordChangeFailed(xmlDocHelper);
    }

    @Override
    public boolean parsePasswordChangeRequest(String data) throws Exception
    {
        return MopsAuthenticatorUtils.parsePasswordChangeRequest(xmlDocHelper, data);
    }

    @Override
    public boolean parsePasswordChangeResponse(String data) throws Exception
    {
        return MopsAuthenticatorUtils.parsePasswordChangeResponse(xmlDocHelper, data);
    }

}
