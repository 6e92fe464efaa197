/*
 * Handles the client side of a Mops session over HTTP tunnel messages: it builds login, logout and
 * password-change requests, parses the login reply, and adds the session key to later requests.
 * The key is kept in the sessionKey field. postLogin or buildSessionMap sets it and authFailure
 * clears it. preRequest and buildLogoutMsg read it, so a successful login must come first for the
 * authorization header to carry a key. A message generator builds the request bodies and an
 * authenticator parses the replies; the constructor creates both once, for a single wire format.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.LogoutException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mops.AuthenticatorFactory;
import hmi.network.mops.MopsAuthenticator;
import hmi.network.mops.MopsAuthenticatorMessageGenerator;
import hmi.network.mops.MopsAuthenticatorUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

public class MopsClientAuthenticator extends ClientChannel.SessionHandler
  {

    /**
     * Sent as the user-agent header on login, logout and password-change requests.
     */
    private static final String USER_AGENT_VALUE = "WebInterface";

    /**
     * Key placed in the authorization header; while it is null, preRequest adds no header at all.
     */
    protected String sessionKey;
    protected AuthenticationScheme authenticationScheme;
    private final String appName;
    protected MopsAuthenticator mopsAuthenticator;
    protected MopsAuthenticatorMessageGenerator mopsMessageGenerator;

    @GwtIncompatible
    public MopsClientAuthenticator(AuthenticationScheme authenticationScheme, String appName, Object authFormat)
      {
        this.authenticationScheme = authenticationScheme;
        this.appName = appName;
        // A null authFormat selects the XML format; any non-null value, whatever it holds, selects
        // JSON.
        mopsAuthenticator = AuthenticatorFactory
            .getAuthenticator(authFormat == null ? AuthenticatorFactory.Format.XML : AuthenticatorFactory.Format.JSON,
                              new XmlJavaDocHelper());
        mopsMessageGenerator = new MopsAuthenticatorMessageGenerator(mopsAuthenticator);
      }

    public MopsClientAuthenticator(AuthenticationScheme authenticationScheme, String appName)
      {
        // Passes a null format, so this constructor always ends up with the XML authenticator.
        this(authenticationScheme, appName, null);
      }

    public void preRequest(MibMessage mibMsg)
      {
        // Requests sent before login, or after authFailure cleared the key, go out without an
        // authorization header.
        if(sessionKey != null)
          {
            preRequest(mibMsg, sessionKey);
          }
      }

    private void preRequest(MibMessage mibMsg, String sessionKey)
      {
        LOGGER.fine("Authentication message with session-key");

        // The cast means any message given to preRequest must be an HttpMessage.
        addAuthorizationHeader((HttpMessage) mibMsg, sessionKey);
      }

    private void addAuthorizationHeader(HttpMessage sendMsg, String sessionKey)
      {
        // The value is the scheme word, one space, then the key; for example key abc gives "Mops
        // abc".
        sendMsg.setRequestProperty("authorization", "Mops " + sessionKey);
      }

    public boolean hasSession()
      {
        // Reads the key held by the authentication scheme, not the sessionKey field, so this can
        // be true while the field is still null until buildSessionMap copies it across.
        return authenticationScheme.getSessionKey() != null;
      }

    @Override
    public void authFailure()
      {
        sessionKey = null;
      }

    public Map<String, String> buildSessionMap()
      {
        Map<String, String> m = new TreeMap<>();
        // Copies the scheme's key into the field so later preRequest calls send it; the returned
        // map holds the same key under "session-key", possibly null.
        sessionKey = authenticationScheme.getSessionKey();
        m.put("session-key", authenticationScheme.getSessionKey());
        return m;
      }

    @Override
    public HttpTunnelMessage buildLoginMsg(InetSocketAddress address) throws LoginException
      {
        HttpMessage msg = mopsMessageGenerator
            .buildLoginMsg(authenticationScheme.getUserName(), new String(authenticationScheme.getPassword()), appName);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        // Host header is taken from the target address given by the caller.
        msg.setRequestPropertyHost(address);
        try
          {
            return new HttpTunnelMessage(msg);
          }
        catch (IOException e)
          {
            // A failure while wrapping the request is reported to the login caller as an encoding
            // problem.
            throw new LoginException(LoginException.Type.UNSUPPORTED_ENCODING, e);
          }
      }

    public Map<String, String> postLogin(MibMessage mibMsg) throws LoginException
      {
        // The caller must pass the reply to the request from buildLoginMsg; any other message type
        // fails this cast.
        HttpTunnelMessage receivedMsg = (HttpTunnelMessage) mibMsg;
        boolean pwChange = false;
        switch (receivedMsg.getStatusCode())
          {
          case ST_SUCCESS_OK:
            LOGGER.log(Level.FINER, "Received HTTP content for login:\n {0}", new String(receivedMsg.getContent(), StandardCharsets.UTF_8));

            MopsAuthenticatorUtils.LoginResponse response;
            try
              {
                // Any parse failure, checked or unchecked, becomes RESPONSE_PARSE_ERROR, so
                // callers only ever see LoginException.
                response = mopsAuthenticator.parseLoginOk(new String(receivedMsg.getContent(), StandardCharsets.UTF_8));
              }
            catch (Exception pe)
              {
                throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR, pe);
              }
            // The key is stored before the listener runs, so requests made from afterLogin already
            // carry it.
            sessionKey = response.getSessionKey();
            LOGGER.log(Level.FINE, "New session-key received");
            SortedMap<String, String> m = buildMap(response);
            if(authenticationListener != null)
              {
                authenticationListener.afterLogin(m);
              }
            return m;
          case CT_UNAUTHORIZED:
            // An unauthorized reply with no body is a plain rejection; only a non-empty body is
            // checked for a password-change request.
            if(receivedMsg.getContent() == null || receivedMsg.getContent().length == 0)
              {
                throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
              }
            try
              {
                pwChange = mopsAuthenticator.parsePasswordChangeRequest(new String(receivedMsg.getContent(), StandardCharsets.UTF_8));
              }
            catch (Exception e)
              {
                throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR, e);
              }
            if(pwChange)
              {
                throw new LoginException(LoginException.Type.PW_CHANGE_REQUESTED);
              }
            else
              {
                throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
              }
          default:
            // Every other status is turned into an exception, so the success case is the only
            // normal return.
            throw LoginException.buildHttpException(receivedMsg.getStatusCode());
          }
      }

    @Override
    public final HttpTunnelMessage buildLogoutMsg(InetSocketAddress address) throws LogoutException
      {
        HttpMessage msg = mopsMessageGenerator.buildLogoutMsg();
        // Logout reuses the key from the current session, so it belongs after a successful login.
        addAuthorizationHeader(msg, sessionKey);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestPropertyHost(address);
        try
          {
            return new HttpTunnelMessage(msg);
          }
        catch (IOException e)
          {
            throw new LogoutException(LogoutException.Type.BUILD, e);
          }
      }

    public void postLogout(MibMessage mibMsg) throws LogoutException
      {
        HttpTunnelMessage logoutMsg = (HttpTunnelMessage) mibMsg;
        // Only a missing reply counts as failure; its status and body are not examined.
        if(logoutMsg == null)
          {
            throw new LogoutException(LogoutException.Type.RECEIVE);
          }
      }

    @Override
    public HttpTunnelMessage buildPwChangeMsg(InetSocketAddress address, String newPassword) throws IOException
      {
        HttpMessage msg = mopsMessageGenerator.buildPasswordChangeMsg(authenticationScheme.getUserName(),
                                                                      new String(authenticationScheme.getPassword()),
                                                                      newPassword);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestPropertyHost(address);
        return new HttpTunnelMessage(msg);
      }

    protected final String getSessionKey()
      {
        return sessionKey;
      }

    protected final SortedMap<String, String> buildMap(MopsAuthenticatorUtils.LoginResponse response)
      {
        // TreeMap keeps the keys sorted, giving the order authType, role, session-key.
        SortedMap<String, String> m = new TreeMap<>();
        m.put("authType", response.getAuthType());
        m.put("role", response.getRole());
        m.put("session-key", response.getSessionKey());
        return m;
      }

  }
