package hmi.network.base.utils;

/**
 * Credentials of a connection: user name, password and, once logged in, the session key.
 */
public class AuthenticationScheme {

    private String userName;

    private byte[] password;

    private String sessionKey;

    public AuthenticationScheme() {
    }

    public AuthenticationScheme(String userName, byte[] password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Takes the key as it comes from the URL properties and keeps its text; null clears it.
     */
    public void setSessionKey(Object sessionKey) {
        this.sessionKey = sessionKey == null ? null : String.valueOf(sessionKey);
    }
}
