package hmi.network.mib.table;

import hmi.network.http.HttpMessage;

/**
 * Thrown when a login, or the password change that belongs to it, fails. The message starts with
 * the type name.
 */
public class LoginException extends Exception {

    public enum Type {
        AUTHORIZATION_FAILED, HTTP_ERROR, SEND, RECEIVE, UNSUPPORTED_ENCODING, RESPONSE_PARSE_ERROR,
        PW_CHANGE_REQUESTED, LOGIN_RESPONSE_VALIDATE_ERROR
    }

    private final Type type;

    public LoginException(Type type) {
        super(type.name());
        this.type = type;
    }

    public LoginException(Type type, Throwable cause) {
        super(type.name(), cause);
        this.type = type;
    }

    private LoginException(Type type, String message) {
        super(message);
        this.type = type;
    }

    /**
     * Maps 401 to AUTHORIZATION_FAILED and every other status to HTTP_ERROR. The status code is
     * kept in the message, e.g. "HTTP_ERROR HTTP-Statuscode: 503".
     */
    public static LoginException buildHttpException(HttpMessage.StatusCode status) {
        int code = status.intValue();
        Type type = code == 401 ? Type.AUTHORIZATION_FAILED : Type.HTTP_ERROR;
        return new LoginException(type, type + " HTTP-Statuscode: " + code);
    }

    public Type getType() {
        return type;
    }
}
