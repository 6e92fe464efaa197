/*
 * Routes MIB messages over a transport supplied by subclasses. HTTP tunnel messages and SNMP
 * messages are dispatched by runtime type to the matching sendAndReceive overload, either with a
 * callback (send) or blocking (sendAndReceiveIntern). The four sendAndReceive overloads here throw
 * SQLFeatureNotSupportedException, so a subclass overrides the ones it supports; that exception is
 * passed to the callback or rethrown as UnsupportedOperationException. HTTP replies are judged by
 * status code: OK is returned, and unauthorized reports an auth failure to the inherited
 * sessionHandler. When setAutoRelogin enabled it for the request URI, an unauthorized reply also
 * triggers a new login and one resend.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;
import hmi.network.table.snmp.SnmpMessage;

import java.net.InetSocketAddress;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a class that can represent a network communication channel.
 * It forwards HTTP tunnel messages and SNMP messages; the actual transport
 * has to be provided by subclasses.
 */
public abstract class ProtocolGatewayChannel extends ClientChannelAdapter {

    /**
     * Set only by setAutoRelogin. While it is false the && short-circuits, so the URI list is
     * never searched and may still be null.
     */
    private boolean autoRelogin;
    /**
     * Kept in sorted order by setAutoRelogin, as Arrays.binarySearch in both HTTP paths requires;
     * a negative search result means the URI gets no relogin.
     */
    private String[] autoReloginUris;
    protected final static Logger LOGGER = Logger.getLogger("network.http-tunnel.client");

    /**
     * Creates a channel that will be used as tunnel channel to get data over
     * any HTTP tunnel channel
     *
     * @param serverAddress   The web service's address.
     */
    public ProtocolGatewayChannel(
            InetSocketAddress serverAddress) {
         setInetSocketAddress(serverAddress);
    }


    /**
     * Message types other than HttpTunnelMessage and SnmpMessage match neither branch, so no
     * method on the callback is called for them.
     */
    protected final void send(MibMessage sendMessage, RequestCallback requestCallback) {
        try {
            if (sendMessage instanceof HttpTunnelMessage) {
                sendHttpRequest((HttpTunnelMessage) sendMessage, requestCallback);
            } else if (sendMessage instanceof SnmpMessage) {
                sendSnmpRequest((SnmpMessage) sendMessage, requestCallback);
            }
        } catch (SQLFeatureNotSupportedException e) {
            // An overload the subclass did not override surfaces here as
            // SQLFeatureNotSupportedException and is handed to the callback as an error for this
            // request.
            requestCallback.onError(new Request(sendMessage), e);
        }
    }

    @GwtIncompatible
    private void sendSnmpRequest(SnmpMessage sendMessage, RequestCallback requestCallback) throws SQLFeatureNotSupportedException {
        sendAndReceive(sendMessage, new AsyncCallback<SnmpMessage>() {
            @Override
            public void onFailure(Exception e) {
                requestCallback.onError(new Request(sendMessage), e);
            }

            @Override
            public void onSuccess(SnmpMessage snmpMessage) {
                // SNMP replies get no status check and are delivered with a null Request.
                requestCallback.onResponseReceived(null, new Response(snmpMessage));
            }
        });
    }

    /**
     * Blocking counterpart of send. Unknown message types are logged at FINE and rejected with
     * UnsupportedOperationException, and a transport overload that is not overridden is wrapped in
     * the same exception type.
     */
    public final MibMessage sendAndReceiveIntern(MibMessage sendMessage) throws TransferException {
			try {
				if (sendMessage instanceof HttpTunnelMessage) {
					return sendHttpRequest((HttpTunnelMessage) sendMessage);
				} else if (sendMessage instanceof SnmpMessage) {
					return sendSnmpRequest((SnmpMessage) sendMessage);
				}
				LOGGER.log(Level.FINE, "MibMessage of type " + sendMessage.getClass().getSimpleName() + " cannot be sent with this channel");
				throw new UnsupportedOperationException();
			} catch (SQLFeatureNotSupportedException e) {
				throw new UnsupportedOperationException(e);
			}
    }


    @GwtIncompatible
    private SnmpMessage sendSnmpRequest(SnmpMessage sendMessage) throws TransferException, SQLFeatureNotSupportedException {
        return sendAndReceive(sendMessage);
    }

    public void sendAndReceive(HttpTunnelMessage msg, final AsyncCallback<HttpTunnelMessage> cb) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("");
    }

    public HttpTunnelMessage sendAndReceive(HttpTunnelMessage msg) throws TransferException, SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("");
    }

    public void sendAndReceive(SnmpMessage msg, final AsyncCallback<SnmpMessage> cb) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("");
    }

    public SnmpMessage sendAndReceive(SnmpMessage msg) throws TransferException, SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("");
    }

    @GwtIncompatible
    private void sendHttpRequest(final HttpTunnelMessage sendMessage, final RequestCallback requestCallback) throws SQLFeatureNotSupportedException {
        sendAndReceive(sendMessage, new AsyncCallback<HttpTunnelMessage>() {
            @Override
            public void onFailure(Exception e) {
                requestCallback.onError(new Request(sendMessage), e);
            }

            @Override
            public void onSuccess(HttpTunnelMessage received) {
                // Three outcomes by status code: OK delivers the reply, unauthorized may trigger a
                // relogin, and anything else becomes a RequestException carrying the numeric
                // status.
                if(received.getStatusCode()==HttpMessage.StatusCode.ST_SUCCESS_OK){
                    requestCallback.onResponseReceived(new Request(sendMessage), new Response(received));
                }else if(received.getStatusCode()==HttpMessage.StatusCode.CT_UNAUTHORIZED){
                    sessionHandler.authFailure();
                    // Example: with the list sorted to {"/a", "/b"}, a request to "/b" yields
                    // index 1 and starts a relogin, while "/c" yields a negative index and goes to
                    // the error branch.
                    if(autoRelogin&&Arrays.binarySearch(autoReloginUris, sendMessage.getRequestURI())>=0){
                        login(new AsyncCallback<Map<String, String>>() {
                           @Override
                           public void onFailure(Exception e) {
                               LOGGER.log(Level.FINE,"automatic relogin failed");
                               requestCallback.onError(new Request(sendMessage), e);
                           }

                           @Override
                           public void onSuccess(Map<String, String> stringStringMap) {
                               LOGGER.log(Level.FINE,"automatic relogin successful");
                               // After a successful login the original message is sent again
                               // through sendRequest with the same callback, so the caller sees
                               // only the reply to the retry.
                               sendRequest(sendMessage, requestCallback);
                           }
                       });
                    }else{
                        requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
                    }
                }else{
                    requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
                }
            }
        });
    }

    @GwtIncompatible
    private MibMessage sendHttpRequest(HttpTunnelMessage sendMessage) throws TransferException, SQLFeatureNotSupportedException {
        // Same status rules as the callback form, but results are returned and failures thrown as
        // TransferException.
        HttpTunnelMessage response = sendAndReceive(sendMessage);
        if(response.getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK){
            return response;
        }else if(response.getStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED){
            sessionHandler.authFailure();
            if(autoRelogin&&Arrays.binarySearch(autoReloginUris, sendMessage.getRequestURI())>=0){
                try {
                    // A failed login throws LoginException, which is caught below.
                    login();
                    // The retry goes through the base class's sendAndReceive and its reply is cast
                    // to HttpTunnelMessage; any status other than OK on the retry is thrown as a
                    // TransferException with that status.
                    MibMessage mibMessage = super.sendAndReceive(sendMessage);
                    HttpTunnelMessage resp2 = (HttpTunnelMessage) mibMessage;
                    if (resp2.getStatusCode() != HttpMessage.StatusCode.ST_SUCCESS_OK) {
                        throw TransferException.buildHTTPException(resp2.getStatusCode().intValue());
                    }
                    return resp2;
                } catch (LoginException e) {
                    LOGGER.log(Level.FINE,"automatic relogin failed");
                    // A failed relogin is reported as an HTTP 401 transfer error that keeps the
                    // LoginException as its cause.
                    TransferException transferException = TransferException.buildHTTPException(401);
                    transferException.initCause(e);
                    throw transferException;
                }
            }else{
                throw TransferException.buildHTTPException(response.getStatusCode().intValue());
            }
        }else{
            throw TransferException.buildHTTPException(response.getStatusCode().intValue());
        }
    }

    @Override
    public void setAutoRelogin(boolean isAutoRelogin, String... uri){
        this.autoRelogin = isAutoRelogin;
        // The array is stored by reference and sorted in place, so an array the caller passed in
        // explicitly is reordered as well.
        this.autoReloginUris = uri;
        // sorted so that binarySearch can be used for the lookup
        Arrays.sort(autoReloginUris);
    }

}
