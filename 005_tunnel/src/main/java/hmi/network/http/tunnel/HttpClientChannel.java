/*
 * Carries request messages over one socket as HTTP and turns the replies into responses, either
 * synchronously through sendAndReceiveIntern or on a deferred task through send with a callback.
 * Both paths use send0, which sets headers and records the message as lastSendMessage, then
 * receive0 and receive, which read a reply and resend lastSendMessage while the server answers
 * service unavailable. With auto reconnect on, a failed write or a missing reply makes reconnect
 * open a new socket to the stored address and try once more. With auto relogin on, an unauthorized
 * reply to a listed request URI triggers a login and one repeat of the request.
 */
package hmi.network.http.tunnel;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Excludes the class from GWT client translation, as it works with java.net and javax.net.ssl
 * sockets.
 */
@GwtIncompatible
public class HttpClientChannel extends ClientChannelAdapter {

  private javax.net.ssl.SSLSocketFactory sslSocketFactory;
  private boolean autoReconnect = false;
  private boolean autoRelogin = false;
  private String[] autoReloginUris;
  /**
   * The request that handleResponse writes again after a service unavailable reply.
   */
  private HttpTunnelMessage lastSendMessage;
  private Socket connection;
  private final static String USER_AGENT_VALUE = "WebInterface";

  /**
   * Milliseconds slept before resending after a service unavailable reply.
   */
  private static final int WAITTIME_FOR_SERVICE_UNAVAILABLE = 2000;

  /**
   * Number of reads receive() makes; the last reply is returned without status handling, so at
   * most three service unavailable replies are retried.
   */
  private static final int RETRY_FOR_SERVER_ERROR = 4;

  public void setSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }

  public InputStream getInputStream() throws IOException {
    return connection.getInputStream();
  }

  @Override
  public InetSocketAddress getAddress() {
    if (connection.isConnected()) {
      return (InetSocketAddress) connection.getRemoteSocketAddress();
    } else {
      return super.getAddress();
    }

  }

  public OutputStream getOuptputStream() throws IOException {
    return connection.getOutputStream();
  }

  /**
   * Sorts the given array in place because the lookups use Arrays.binarySearch; if this is never
   * called the array stays null, and the lookup is skipped only because autoRelogin is false and
   * the && short-circuits.
   */
  public void setAutoRelogin(boolean autoRelogin, String... uri) {
    this.autoRelogin = autoRelogin;
    autoReloginUris = uri;
    Arrays.sort(autoReloginUris);
  }

  public boolean isAutoReconnect() {
    return autoReconnect;
  }

  public void setAutoReconnect(boolean autoReconnect) {
    this.autoReconnect = autoReconnect;
  }

  /**
   * Closing then blocks up to 5 seconds while unsent data is delivered; a null or closed socket is
   * left alone.
   */
  public void enableSoLinger() throws SocketException {
    if (connection != null && !connection.isClosed()) {
      connection.setSoLinger(true, 5);
    }
  }

  private void write(byte[] completeMsg) throws IOException {
    if (connection == null) {
      throw new IllegalStateException("Socket not set");
    }
    // On a SocketException with auto reconnect on, the bytes are written once more on a fresh
    // socket, and a second failure propagates.
    try {
      connection.getOutputStream().write(completeMsg);
    } catch (SocketException e) {
      if (autoReconnect) {
        reconnect();
        connection.getOutputStream().write(completeMsg);
      } else {
        throw e;
      }
    }
  }

  private HttpMessage receive0(MibMessage sendMsg) throws IOException {
    HttpMessage received = receive();
    // A null reply means reading failed; the request is then resent on a new socket and one more
    // reply is read, which may again be null.
    if (autoReconnect && received == null) {
      reconnect();
      send0(sendMsg);
      received = receive();
    }
    return received;
  }

  /**
   * receive a HttpMessage from internal Socket. The last request is sent again while the service is
   * temporarily not available, up to RETRY_FOR_SERVER_ERROR attempts.
   * 
   * @return received message or null if no message could be received
   */
  private HttpMessage receive() {
    HttpMessage receivedMsg = null;
    // Each pass reads one reply and lets handleResponse judge it; a 503 makes it resend and return
    // null, so the loop reads again. With four passes, passes 0 to 2 may retry and pass 3 returns
    // its reply unhandled.
    for (int retry = 0; retry < RETRY_FOR_SERVER_ERROR; retry++) {
      try {
        LOGGER.log(Level.FINEST, "Wait for message");
        connection.setSoTimeout(getTimeoutToUse());
        receivedMsg = new HttpMessage(connection.getInputStream());
        LOGGER.log(Level.FINEST, "Received message, {0}", receivedMsg);
        if (retry + 1 == RETRY_FOR_SERVER_ERROR) {
          return receivedMsg;
        }
        receivedMsg = handleResponse(receivedMsg);
      } catch (IOException ex) {
        LOGGER.log(Level.FINEST, "IOException: {0}", ex.toString());
        return receivedMsg;
      }
      if (receivedMsg != null) {
        return receivedMsg;
      }
    }
    return null;
  }

  /**
   * handle Response. wait and send request again for temporary not available. otherwise log.
   * 
   * @return null if new request message was sent
   */
  private HttpMessage handleResponse(HttpMessage receivedMsg) throws IOException {
    switch (receivedMsg.getStatusCode()) {
      case ST_SUCCESS_OK:
      case ST_SERV_ERR_INTERNAL_SERVER_ERROR:
      case CT_BAD_REQUEST:
      case CT_REQUEST_ENTITY_TOO_LARGE:
      case CT_NOT_FOUND:
        break;
      case ST_SERV_ERR_SERVICE_UNAVAILABLE:
        LOGGER.log(Level.FINE, "Service temp not avail, retry request: {0}", receivedMsg.getStatusCode());
        try {
          // An interrupt is only logged; the request is still resent.
          Thread.sleep(WAITTIME_FOR_SERVICE_UNAVAILABLE);
        } catch (InterruptedException ex) {
          LOGGER.log(Level.SEVERE, "https reader thread interrupted");
        }
        write(lastSendMessage.getCompleteMsg());
        receivedMsg = null;
        break;
      case CT_UNAUTHORIZED:
        LOGGER.log(Level.INFO, "Server requests authentication");
        break;
      default:
        LOGGER.log(Level.WARNING, "Received unhandled statusCode: {0}", receivedMsg.getStatusCode());
    }
    return receivedMsg;
  }

  public void setSocket(Socket socket) {
    // The remote address is stored only when auto reconnect is already on, so
    // setAutoReconnect(true) must come first for reconnect to know where to connect.
    connection = socket;
    if (autoReconnect) {
      this.setInetSocketAddress((InetSocketAddress) connection.getRemoteSocketAddress());
    }
  }

  protected final void send(final MibMessage sendMessage, final RequestCallback requestCallback) {
    // The work runs later on the scheduler, so this returns at once and results reach the caller
    // only through requestCallback.
    Scheduler.get().scheduleDeferred(() -> {
      try {
        HttpTunnelMessage tunnelMsg = (HttpTunnelMessage) sendMessage;
        send0(sendMessage);
        final HttpMessage received = receive0(sendMessage);
        if (received == null) {
          throw new IOException("No response received");
        }
        if (received.getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK) {
          requestCallback.onResponseReceived(new Request(sendMessage), new Response(new HttpTunnelMessage(received)));
        } else if (received.getStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED) {
          sessionHandler.authFailure();
          // A listed URI triggers an asynchronous login; on success the request goes through
          // sendRequest again, on failure the original 401 status is reported.
          if (autoRelogin && Arrays.binarySearch(autoReloginUris, tunnelMsg.getRequestURI()) >= 0) {
            login(new AsyncCallback<Map<String, String>>() {
              public void onFailure(Exception e) {
                LOGGER.log(Level.FINE, "automatic relogin failed", e);
                requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
              }

              @Override
              public void onSuccess(Map<String, String> t) {
                LOGGER.log(Level.FINE, "automatic relogin successful");
                sendRequest(sendMessage, requestCallback);
              }
            });
          } else {
            requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
          }
        } else {
          requestCallback.onError(new Request(sendMessage), new RequestException(received.getStatusCode().intValue()));
        }
      } catch (IOException | IllegalStateException e) {
        requestCallback.onError(new Request(sendMessage), e);
      }
    });
  }

  private void send0(MibMessage mibMsg) throws IOException {
    HttpTunnelMessage sendMsg = (HttpTunnelMessage) mibMsg;
    if (connection == null) {
      throw new IllegalStateException("Socket not set");
    }
    // Headers are set on every send, including resends, and the host value comes from the current
    // socket, so after a reconnect it matches the new connection.
    sendMsg.setRequestProperty("user-agent", USER_AGENT_VALUE);
    sendMsg.setRequestPropertyHost(((InetSocketAddress) connection.getRemoteSocketAddress()));
    lastSendMessage = sendMsg;
    LOGGER.log(Level.FINE, "send: {0}", sendMsg.getRequestURI());
    write(sendMsg.getCompleteMsg());
  }

  /**
   * Each failure is mapped to a TransferException: NOT_CONNECTED, SEND, RECEIVE, an HTTP code from
   * handleRespose, or UNCOMPRESS.
   */
  public MibMessage sendAndReceiveIntern(MibMessage sendMsg) throws TransferException {

    if (connection == null) {
      throw new TransferException(TransferException.Type.NOT_CONNECTED);
    }
    try {
      send0(sendMsg);
    } catch (IOException ex) {
      throw new TransferException(TransferException.Type.SEND);
    }
    HttpMessage received;

    try {
      received = receive0(sendMsg);
    } catch (IOException ex) {
      throw new TransferException(TransferException.Type.RECEIVE, ex);
    }
    if (received == null) {
      throw new TransferException(TransferException.Type.RECEIVE);
    }
    HttpTunnelMessage httpSendMsg = (HttpTunnelMessage) sendMsg;

    received = handleRespose(received, httpSendMsg);
    try {
      // The reply is copied into a new response with the same status and its content data; an
      // IOException while reading that content is reported as UNCOMPRESS.
      HttpTunnelMessage httpTunnelMessage = new HttpTunnelMessage(HttpMessage.buildResponseMessage(received.getStatusCode()));
      httpTunnelMessage.setContent(received.getContentData());
      return httpTunnelMessage;
    } catch (IOException ex) {
      throw new TransferException(TransferException.Type.UNCOMPRESS);
    }
  }

  private HttpMessage handleRespose(HttpMessage received, HttpTunnelMessage httpSendMsg) throws TransferException {
    // Service unavailable and too many requests always throw; codes other than unauthorized pass
    // through unchanged.
    switch (received.getStatusCode()) {
      case ST_SERV_ERR_SERVICE_UNAVAILABLE:
        throw TransferException.buildHTTPException(HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE.intValue());
      case CT_UNAUTHORIZED:
        sessionHandler.authFailure();
        // For a listed URI the channel logs in synchronously, passes the request to
        // sessionHandler.preRequest, records it for 503 resends and sends it once more; a reply
        // that is still unauthorized, or an unlisted URI, ends in an HTTP 401 exception.
        if (autoRelogin
            && Arrays.binarySearch(autoReloginUris, httpSendMsg.getRequestURI()) >= 0) {
          try {
            login();
          } catch (LoginException ex) {
            throw new TransferException(TransferException.Type.LOGIN);
          }
          sessionHandler.preRequest(httpSendMsg);
          lastSendMessage = httpSendMsg;
          try {
            write(httpSendMsg.getCompleteMsg());
          } catch (IOException ex) {
            throw new TransferException(TransferException.Type.SEND);
          }
          try {
            received = receive0(httpSendMsg);
            if (received == null) {
              throw new TransferException(TransferException.Type.RECEIVE);
            }
          } catch (IOException ex) {
            throw new TransferException(TransferException.Type.RECEIVE);
          }
        }
        if (received.getStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED) {
          throw TransferException.buildHTTPException(HttpMessage.StatusCode.CT_UNAUTHORIZED.intValue());
        }
        break;
      case CT_TOO_MANY_REQUESTS:
        throw TransferException.buildHTTPException(HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS.intValue());
    }
    return received;
  }

  public void closeInternals() throws IOException {
    // Clearing the field makes later sends fail with IllegalStateException or NOT_CONNECTED until
    // setSocket is called again.
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  private void reconnect() throws IOException {
    Socket old = connection;
    // The replacement is the same kind as the old socket; an SSL socket needs the factory from
    // setSocketFactory.
    if (connection instanceof SSLSocket) {
      if (sslSocketFactory == null) {
        throw new IOException("Cannot do a reconnect for SSLSocket without SSLSocketFactory");
      }
      connection = sslSocketFactory.createSocket();
      // the new socket keeps the old one's settings, such as the host name check
      ((SSLSocket) connection).setSSLParameters(((SSLSocket) old).getSSLParameters());
    } else {
      connection = new Socket();
    }
    try {
      old.close();
    } catch (IOException ignored) {
      // the old socket is abandoned anyway
    }
    try {
      // The new socket is not yet connected, so getAddress() falls back to the address stored by
      // setSocket; on failure the new socket is closed but stays in the field, and the exception
      // propagates.
      connection.connect(getAddress());
    } catch (IOException e) {
      connection.close();
      throw e;
    }
  }

}
