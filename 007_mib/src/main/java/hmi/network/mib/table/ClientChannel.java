package hmi.network.mib.table;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.callback.AsyncCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Provides easy access to send/receive requests and responses
 * based on MibMessage.
 */
public interface ClientChannel {

   /**
    * Send a request MibMessage and returns its response MibMessage.
    * This is a blocking I/O operation.
    *
    * @param requestMsg The <code>ClientChannel</code> is target to send this message
    * @return The response MibMessage as the result of a request.
    * @throws TransferException
    */

    @GwtIncompatible
    MibMessage sendAndReceive(MibMessage requestMsg)
         throws TransferException;
    /**
     *
     * @return the session map
     * @throws LoginException if an error occurs during send/receive
     */

    @GwtIncompatible
    Map<String, String> login()
            throws LoginException;
    /**
     *
     * @throws LogoutException if an error occurs during logout
     */
    void close()
            throws LogoutException;


    /**
     * Asynchronous counterpart of login(). The session map or a LoginException arrives through the
     * callback.
     */
    void login(AsyncCallback<Map<String, String>> callback);

    /**
     * Asynchronous counterpart of close(). On success the callback receives null.
     */
    void close(AsyncCallback<Void> callback);

    /**
     * Set the timeout time in integer. Default time is 3000 ms.
     * @param timeout
     */
    void setReadTimeout(int timeout);

    /**
     * Set a dedicated timeout time for the login.
     * Without explicit calling, the timeout time is the same as normal
     * (Channel communication). see setReadTimeout(int)
     *
     * @param timeout
     */
    void setLoginTimeout(int timeout);

    /**
     * Set a dedicated timeout time for the logout.
     * Default is the same as normal (Channel communication).
     * see setReadTimeout(int)
     * @param timeout
     */
    void setLogoutTimeout(int timeout);

    void setAutoRelogin(boolean autoRelogin, String... uri);

    /** Sends a request and invokes the {@link RequestCallback} when the response has arrived. */
    void sendRequest(MibMessage requestMsg, RequestCallback callback);

    /** Sends a request to the server and returns a {@link
     * java.util.concurrent.CompletableFuture <Response>} for further processing. */
    CompletableFuture<Response> executeAsync(MibMessage requestMsg);

    /**
     * Sets a handler to support authentication.
     *
     * @param sessionHandler the sessionHandler to set
     */
    void setSessionHandler(SessionHandler sessionHandler);


    /**
     * Handler to support authentication.
     */
    class SessionHandler {
        /**
         * One logger is shared by all handlers.
         */
        protected static final Logger LOGGER = Logger.getLogger("MibTable.MOPS.authenticator.client");

        public interface AuthenticationListener {

            /**
             * Called after login() is performed.
             */
            void afterLogin(Map<String, String> sessionMap);
        }

        protected AuthenticationListener authenticationListener;

        /**
         * The base handler performs no authentication: it has no session, builds no login or
         * logout message and returns empty maps. Subclasses override only the hooks they need.
         */
        public SessionHandler() {
        }

        public void setAuthenticationListener(AuthenticationListener listener) {
            this.authenticationListener = listener;
        }

        /**
         * ClientChannelAdapter calls this before every message it sends, including login and
         * logout messages.
         */
        public void preRequest(MibMessage request) {
        }


        /**
         * Called to check if a session must be newly established
         * or no login is required (Client is already logged in).
         *
         * @return true if a session already exists and no login is required
         */
        public boolean hasSession() {
            // False makes login() go on to build a login message.
            return false;
        }


        /**
         * Hook for authentication failures; does nothing by default.
         */
        public void authFailure() {
        }


        /**
         * login() returns this in place of contacting the server when hasSession() is true.
         */
        public Map<String, String> buildSessionMap() {
            return new HashMap<>();
        }

        /**
         * @return Message to be send to the server for login or null in case of no login is required.
         */
        public MibMessage buildLoginMsg(InetSocketAddress address) throws LoginException {
            // Returning null makes login succeed with an empty map, and the server is never
            // contacted.
            return null;
        }

        /**
         * @return Map which can be provided for later access
         */
        public Map<String, String> postLogin(MibMessage resp)
                throws LoginException {
            return new HashMap<>();
        }

        /**
         * @return Message to be send to the server for logout or null in case of no logout is required.
         */
        public MibMessage buildLogoutMsg(InetSocketAddress address)
                throws LogoutException {
            // Returning null makes close release only local resources.
            return null;
        }


        public void postLogout(MibMessage resp) throws LogoutException {
        }

        /**
         * @return Message to be send to the server for a password change or null if none is required.
         */
        public MibMessage buildPwChangeMsg(InetSocketAddress address, String newPw)
                throws IOException {
            return null;
        }

        public void postPwChange(MibMessage resp) throws LoginException {
        }


    }


}
