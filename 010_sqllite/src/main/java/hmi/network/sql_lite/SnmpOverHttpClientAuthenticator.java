/*
 * Handles a login session over HTTP. buildLoginMsg sends the user name and password from the
 * AuthenticationScheme as a form-encoded POST to a fixed login page, wrapped in an
 * HttpTunnelMessage. postLogin parses the reply into ConnectionInfo and returns the access
 * decision and the user name as strings. Every failure on either side is reported as a
 * LoginException with a matching type.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

@GwtIncompatible
public class SnmpOverHttpClientAuthenticator extends ClientChannel.SessionHandler
{
    
    private final AuthenticationScheme authenticationScheme;
    private static final String USER_AGENT_VALUE = "WebInterface";
    private static final String LOGIN_URL = "/base/hmlogin_snmp.html";

    
    public SnmpOverHttpClientAuthenticator(AuthenticationScheme authenticationScheme)
    {
        this.authenticationScheme = authenticationScheme;
    }
    
    
    @Override
    public HttpTunnelMessage buildLoginMsg(InetSocketAddress address) throws LoginException
    {
        try
        {
            // An encoding IOException while building the form body becomes an UNSUPPORTED_ENCODING
            // login failure.
            HttpMessage sndMsg = buildLoginMessage(authenticationScheme.getUserName(), authenticationScheme.getPassword());
            // The Host request property is taken from the target address.
            sndMsg.setRequestPropertyHost(address);
            return new HttpTunnelMessage(sndMsg);
        }
        catch (IOException ex)
        {
            throw new LoginException(LoginException.Type.UNSUPPORTED_ENCODING);
        }
    }


    /**
     * The message must be an HttpTunnelMessage, because it is cast without a check; content that
     * is null is reported as a RECEIVE failure.
     */
    public Map<String,String> postLogin(MibMessage mibMessage) throws LoginException
    {
        HttpTunnelMessage receivedMsg = (HttpTunnelMessage) mibMessage;

        if (receivedMsg.getContent() == null)
        {
            throw new LoginException(LoginException.Type.RECEIVE);
        }

        LOGGER.log(Level.FINEST, "Received HTTP content for login:\n {0}", new String(
                receivedMsg.getContent()));
        
        ConnectionInfo info;
        try
        {
            // Parse failures are mapped by kind: an IOException becomes RECEIVE, a
            // ValidateException becomes LOGIN_RESPONSE_VALIDATE_ERROR, and a dom ParseException
            // becomes RESPONSE_PARSE_ERROR.
            info = ConnectionInfo.parseHttpContent(new XmlJavaDocHelper(), new String(receivedMsg.getContentData()));
        }
        catch (IOException ex)
        {
            throw new LoginException(LoginException.Type.RECEIVE);
        }
        catch (ValidateException ex)
        {
            throw new LoginException(LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR);
        }
        catch (hmi.dom.base.ParseException ex)
        {
            throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR);
        }
        
        // The result always holds exactly two keys: "access" with "true" or "false", and
        // "username".
        SortedMap<String, String> map = new TreeMap<String, String>();
        map.put("access", Boolean.toString(info.isAccessAllowed()));
        map.put("username", info.getUsername());
        return map;
    }


    private HttpMessage buildLoginMessage(String userName, byte[] password) throws UnsupportedEncodingException
    {
        // Both fields are URL-encoded as UTF-8, so a user name "a b" is sent as "username=a+b".
        // The password bytes are first decoded with the platform default charset.
        String credentials = "username=" + URLEncoder.encode(userName, "UTF-8") 
                             + "&password=" + URLEncoder.encode(new String(password), "UTF-8");
                
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, LOGIN_URL);
        msg.setRequestProperty("accept", "text/html");
        msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        msg.setRequestProperty("connection", "Keep-Alive");
        msg.setRequestProperty("cache-control", "no-cache");
        msg.setContent(credentials.getBytes());
        
        return msg;
    }
}
