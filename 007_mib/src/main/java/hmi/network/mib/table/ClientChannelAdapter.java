/*
 * Carries the login, logout and timeout logic of a ClientChannel and leaves the transport to
 * subclasses through send, sendAndReceiveIntern and closeInternals. A replaceable SessionHandler
 * builds the login and logout messages and processes their responses, and every outgoing request
 * passes through its preRequest. The shared field timeoutToUse holds the timeout in effect: login
 * and logout switch it to their own values when these are set. The blocking and callback variants
 * turn transport failures into LoginException or LogoutException types, and an HTTP 401 on logout
 * counts as success. The address given to the handler is the one stored by setInetSocketAddress,
 * and it is null until that call.
 */
package hmi.network.mib.table;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.callback.AsyncCallback;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

public abstract class ClientChannelAdapter implements ClientChannel {

    /**
     * The default handler reports no session and builds no login or logout message, so login
     * returns an empty map and close only closes the internals.
     */
    protected SessionHandler sessionHandler = new SessionHandler();
    private InetSocketAddress address;
    /**
     * Milliseconds, per the ClientChannel documentation.
     */
    protected int readTimeout = 3000;
    /**
     * null means login keeps whatever timeout is in effect.
     */
    protected Integer loginTimeout = null;
    protected Integer logoutTimeout = null;
    protected static final Logger LOGGER = Logger.getLogger("network.http-tunnel.client");
    /**
     * Starts at the 3000 default and changes only through setReadTimeout or the use methods below.
     */
    private int timeoutToUse = readTimeout;

    @Override
    public final void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        // Also changes the effective timeout at once, even while a login or logout timeout is in
        // effect.
        timeoutToUse = readTimeout;
    }

    @Override
    public final void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    @Override
    public final void setLogoutTimeout(int logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
    }

    @Override
    public void setAutoRelogin(boolean autoRelogin, String... uri) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void useReadTimeout() {
        timeoutToUse = readTimeout;
    }

    private void useLoginTimeout() {
        // With no login timeout set, the current value stays in effect.
        if (loginTimeout != null) {
            timeoutToUse = loginTimeout;
        }
    }

    private void useLogoutTimeout() {
        if (logoutTimeout != null) {
            timeoutToUse = logoutTimeout;
        }
    }

    public int getTimeoutToUse() {
        return timeoutToUse;
    }

    @Override
    @GwtIncompatible
    public final Map<String, String> login()
            throws LoginException {
        try {
            // An existing session returns the handler's map without any network call.
            if (sessionHandler.hasSession()) {
                return sessionHandler.buildSessionMap();
            }
            MibMessage loginMessage = sessionHandler.buildLoginMsg(getAddress());
            if (loginMessage != null) {
                MibMessage resp = sendLoginMessage(loginMessage);
                return sessionHandler.postLogin(resp);
            } else {
                return new HashMap<>();
            }
        } catch (LoginException le) {
            // Any LoginException, whether from buildLoginMsg, from sending or from postLogin,
            // closes the internals, ignoring errors while closing, before it is rethrown.
            closeNoError();
            throw le;
        }
    }

    private MibMessage sendLoginMessage(MibMessage loginMessage)
            throws LoginException {
        try {
            // The read timeout is restored on both the success and the failure path, so later
            // requests do not keep the login timeout.
            useLoginTimeout();
            MibMessage response = sendAndReceive(loginMessage);
            useReadTimeout();
            return response;
        } catch (TransferException ex) {
            useReadTimeout();
            // HTTP 401 maps to AUTHORIZATION_FAILED and any other HTTP error to HTTP_ERROR. SEND
            // and NOT_CONNECTED map to SEND, keeping the cause, and every other type maps to
            // RECEIVE.
            if (TransferException.Type.HTTP_ERROR.equals(ex.type) && 401 == ex.httpStatusCode) {
                throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
            } else if (TransferException.Type.HTTP_ERROR.equals(ex.type)) {
                throw new LoginException(LoginException.Type.HTTP_ERROR);
            } else if (TransferException.Type.SEND.equals(ex.type) || TransferException.Type.NOT_CONNECTED.equals(ex.type)) {
                throw new LoginException(LoginException.Type.SEND, ex);
            } else {
                throw new LoginException(LoginException.Type.RECEIVE);
            }
        }
    }

    @Override
    public final void login(final AsyncCallback<Map<String, String>> callback) {
        // Same sequence as the blocking login, with results given to the callback; a failure in
        // buildLoginMsg is reported without closing the internals.
        if (sessionHandler.hasSession()) {
            callback.onSuccess(sessionHandler.buildSessionMap());
            return;
        }
        MibMessage loginMessage;
        try {
            loginMessage = sessionHandler.buildLoginMsg(getAddress());
        } catch (LoginException ex) {
            callback.onFailure(ex);
            return;
        }
        if (loginMessage != null) {
            // The read timeout is restored in onResponseReceived and in onError.
            useLoginTimeout();
            RequestCallback messageCallback = new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    useReadTimeout();
                    MibMessage resp = response.getMibMessage();
                    try {
                        callback.onSuccess(sessionHandler.postLogin(resp));
                    } catch (LoginException ex) {
                        closeNoError();
                        callback.onFailure(ex);
                    }
                }

                @Override
                public void onError(Request request, Exception exception) {
                    useReadTimeout();
                    closeNoError();
                    // The internals are closed first. A RequestException with 401 becomes
                    // AUTHORIZATION_FAILED, any other RequestException becomes HTTP_ERROR, a
                    // SocketTimeoutException becomes RECEIVE, and anything else becomes SEND.
                    if (exception instanceof RequestException) {
                        RequestException requestException = (RequestException) exception;
                        if (401 == requestException.getHttpStatusCode()) {
                            callback.onFailure(new LoginException(LoginException.Type.AUTHORIZATION_FAILED));
                        } else {
                            callback.onFailure(new LoginException(LoginException.Type.HTTP_ERROR, requestException));
                        }
                    } else if (exception instanceof SocketTimeoutException) {
                        callback.onFailure(new LoginException(LoginException.Type.RECEIVE, exception));
                    } else {
                        callback.onFailure(new LoginException(LoginException.Type.SEND, exception));
                    }
                }
            };
            sendRequest(loginMessage, messageCallback);
        } else {
            callback.onSuccess(new HashMap<>());
        }
    }

    @Override
    public final void sendRequest(MibMessage message, RequestCallback callback) {
        // Lets the handler adjust every message, login and logout included, before the transport
        // sees it.
        sessionHandler.preRequest(message);
        send(message, callback);
    }

    @Override
    @GwtIncompatible
    public final MibMessage sendAndReceive(MibMessage message)
            throws TransferException {
        sessionHandler.preRequest(message);
        // The default sendAndReceiveIntern throws UnsupportedOperationException, so blocking login
        // and close need a subclass that overrides it.
        return sendAndReceiveIntern(message);
    }

    @Override
    public void close()
            throws LogoutException {
        try {
            MibMessage logoutMsg = sessionHandler.buildLogoutMsg(getAddress());
            if (logoutMsg != null) {
                useLogoutTimeout();
                MibMessage resp = sendAndReceive(logoutMsg);
                sessionHandler.postLogout(resp);
            }
            closeInternals();
        } catch (TransferException ex) {
            // A 401 on logout is accepted silently; every other transfer failure becomes RECEIVE.
            if (TransferException.Type.HTTP_ERROR.equals(ex.type)
                    && ex.httpStatusCode == 401) {
                //Ok
            } else {
                throw new LogoutException(LogoutException.Type.RECEIVE);
            }
        } catch (LogoutException le) {
            // Rethrown as is, so the catch-all below does not wrap it as CLOSE.
            throw le;
        } catch (Exception ex) {
            throw new LogoutException(LogoutException.Type.CLOSE, ex);
        } finally {
            // Runs on every path, so the internals are closed even when logout fails.
            closeNoError();
        }
    }

    @Override
    public void close(final AsyncCallback<Void> callback) {
        try {
            // null means the helper has already closed the internals and notified the callback.
            MibMessage logoutMsg = createLogoutMsgOrClose(callback);
            if (logoutMsg == null) {
                return;
            }

            useLogoutTimeout();
            RequestCallback messageCallback = new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    // A LogoutException from postLogout is passed on, and any other failure is
                    // wrapped as CLOSE; the internals are closed in both cases.
                    try {
                        MibMessage resp = response.getMibMessage();
                        sessionHandler.postLogout(resp);
                        closeInternals();
                        callback.onSuccess(null);
                    } catch (LogoutException ex) {
                        closeNoError();
                        callback.onFailure(ex);
                    } catch (Exception ex) {
                        closeNoError();
                        callback.onFailure(new LogoutException(LogoutException.Type.CLOSE, ex));
                    }
                }

                @Override
                public void onError(Request request, Exception exception) {
                    // The internals are closed before the callback is told; a 401 still counts as
                    // a successful logout.
                    closeNoError();
                    if (exception instanceof RequestException) {
                        RequestException re = (RequestException) exception;
                        if (re.getHttpStatusCode() == 401) {
                            //Ok
                            callback.onSuccess(null);
                            return;
                        }
                    }
                    callback.onFailure(new LogoutException(LogoutException.Type.RECEIVE, exception));
                }
            };
            sendRequest(logoutMsg, messageCallback);

        } catch (Exception ex) {
            callback.onFailure(new LogoutException(LogoutException.Type.CLOSE, ex));
        }
    }

    /**
     * Returns null in two cases: when the handler fails (onFailure) and when no logout is needed
     * (onSuccess). In both cases closeInternals has already run, and exceptions from it propagate
     * to close.
     */
    private MibMessage createLogoutMsgOrClose(AsyncCallback<Void> callback) throws Exception {
        MibMessage logoutMsg;
        try {
            logoutMsg = sessionHandler.buildLogoutMsg(getAddress());
        } catch (LogoutException le) {
            closeInternals();
            callback.onFailure(le);
            return null;
        }
        if (logoutMsg == null) {
            closeInternals();
            callback.onSuccess(null);
            return null;
        }
        return logoutMsg;
    }

    private void closeNoError() {
        try {
            closeInternals();
        } catch (Exception ex) {
            //does nothing
        }
    }

    /**
     * Does nothing here; subclasses release their transport resources in it.
     */
    public void closeInternals() throws Exception {
        // for childs
    }

    /**
     * Sets a authentication handler to support authentication.
     *
     * @param sessionHandler the authentication to set
     */
    @Override
    public final void setSessionHandler(SessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    /**
     * Asynchronous transport hook, reached through sendRequest by the callback login, the callback
     * close and executeAsync.
     */
    protected abstract void send(MibMessage message, RequestCallback callback);

    protected MibMessage sendAndReceiveIntern(MibMessage message)
            throws TransferException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Response> executeAsync(MibMessage requestMsg) {
        // Completes with the response, or exceptionally with the exception given to onError; it
        // has no timeout of its own beyond the transport's.
        CompletableFuture<Response> completableFuture = new CompletableFuture<Response>();
        sendRequest(requestMsg, new RequestCallback() {

            @Override
            public void onResponseReceived(Request request, Response response) {
                completableFuture.complete(response);
            }

            @Override
            public void onError(Request request, Exception exception) {
                completableFuture.completeExceptionally(exception);
            }
        });
        return completableFuture;
    }

    public void setInetSocketAddress(InetSocketAddress socketAddress) {
        this.address = socketAddress;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

}
