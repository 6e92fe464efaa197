/*
 * Abstract contract for turning MOPS authentication messages into strings and back, with one
 * subclass per wire format chosen by AuthenticatorFactory. MopsAuthenticatorMessageGenerator puts
 * each built string into an HTTP body, and for password change answers it calls the
 * package-private builders. Parse methods return the value classes nested in
 * MopsAuthenticatorUtils and may throw on input they cannot read.
 */
package hmi.network.mops;

import java.util.Map;

public abstract class MopsAuthenticator
{
    public abstract String buildLogin(String userName, String password, String appName, Map<String, String> parameterMap);

    public abstract MopsAuthenticatorUtils.LoginResponse parseLoginOk(String loginOk) throws Exception;

    abstract MopsAuthenticatorUtils.LoginRequest parseLogin(final String login) throws Exception;

    public abstract String buildLoginOk(String sessionKey, String vacmGroupName, String authType);

    public abstract boolean parsePasswordChangeRequest(String pwChangeRequest) throws Exception;

    public abstract boolean parsePasswordChangeResponse(String pwChangeResponse) throws Exception;

    abstract MopsAuthenticatorUtils.PasswordChangeRequest parsePasswordChange(final String data) throws Exception;

    abstract String buildPasswordChangeRequest();

    public abstract String buildPasswordChange(String userName, String password, String newPassword);

    abstract String buildPasswordChangeOk();

    abstract String buildPasswordChangeFailed();
}
