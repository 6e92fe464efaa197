package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default authentication of the {@link MopsServer}, one instance per connection. It answers
 * /mops_login, /mops_changePassword and /mops_logout itself and lets a /mops_data request on to
 * the responder model only with a valid {@code authorization} header: {@code Mops <session-key>}
 * of a login, or {@code Basic} with the user's credentials; otherwise it answers 401 with
 * {@code WWW-Authenticate: Mops realm=mops}.
 * <p>
 * A request whose content-type names JSON is read and answered in the JSON form of mops-auth,
 * every other one in the XML form.
 */
@GwtIncompatible
public class MopsServerAuthenticator extends Authenticator
{
    private static final Logger LOGGER = Logger.getLogger(MopsConstants.LOGGER_NAME);

    private static final String
            MOPS_LOGIN = "/mops_login",
            MOPS_PWCHANGE = "/mops_changePassword",
            MOPS_LOGOUT = "/mops_logout",
            MOPS_DATA = "/mops_data";

    /**
     * Initial credentials of the account that the no-argument constructor shares.
     */
    private static final String DEFAULT_USER = "admin", DEFAULT_PASSWORD = "private";

    /**
     * Accounts shared by every authenticator of the no-argument constructor.
     */
    private static final Accounts DEFAULT_ACCOUNTS = new Accounts(DEFAULT_USER, DEFAULT_PASSWORD);

    /**
     * The auth-type of a login answer: the session key is sent back in the Mops scheme.
     */
    private static final String AUTH_TYPE = "Mops";

    private final Accounts accounts;
    private final MopsAuthenticatorMessageGenerator xmlGenerator;
    private final MopsAuthenticatorMessageGenerator jsonGenerator;
    private final MopsAuthenticator xmlAuthenticator;
    private final MopsAuthenticator jsonAuthenticator;

    /**
     * Serves the account admin with password private. Its state, sessions and a changed password,
     * is shared by all instances of this constructor.
     */
    public MopsServerAuthenticator()
    {
        this(DEFAULT_ACCOUNTS);
    }

    /**
     * @param accounts users, passwords and sessions, which may be shared by the authenticators of
     *                 all connections of a server
     */
    public MopsServerAuthenticator(Accounts accounts)
    {
        this.accounts = accounts;
        // The XML codec is package-private to create and keeps its own, not thread-safe helper:
        // one authenticator serves one connection thread.
        xmlAuthenticator = AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.XML, new XmlJavaDocHelper());
        jsonAuthenticator = AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.JSON, null);
        xmlGenerator = new MopsAuthenticatorMessageGenerator(xmlAuthenticator);
        jsonGenerator = new MopsAuthenticatorMessageGenerator(jsonAuthenticator);
    }

    @Override
    public ProcessResponse process(HttpMessage message) throws IOException
    {
        switch (message.getRequestURI())
        {
        case MOPS_LOGIN:
            return ProcessResponse.buildProcessed(login(message));
        case MOPS_PWCHANGE:
            return ProcessResponse.buildProcessed(changePassword(message));
        case MOPS_LOGOUT:
            String sessionKey = getSessionKey(message);
            if (sessionKey != null)
            {
                accounts.sessions.remove(sessionKey);
            }
            return ProcessResponse.buildProcessed(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK));
        default:
            if (isAuthorized(message))
            {
                return ProcessResponse.buildNotProcessed();
            }
            LOGGER.log(Level.FINE, "Request for {0} without valid authorization", message.getRequestURI());
            return ProcessResponse.buildProcessed(MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops"));
        }
    }

    @Override
    public List<String> getRequestURIs()
    {
        return Arrays.asList(MOPS_LOGIN, MOPS_PWCHANGE, MOPS_LOGOUT, MOPS_DATA);
    }

    @Override
    public void stop()
    {
    }

    private boolean isJson(HttpMessage message)
    {
        String contentType = message.getRequestProperty("content-type");
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json");
    }

    private HttpMessage login(HttpMessage message) throws IOException
    {
        boolean json = isJson(message);
        MopsAuthenticatorUtils.LoginRequest request;
        try
        {
            request = (json ? jsonAuthenticator : xmlAuthenticator).parseLogin(body(message));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.FINE, "Unreadable login", ex);
            return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
        }
        if (!accounts.matches(request.getUsername(), request.getPassword()))
        {
            LOGGER.log(Level.FINE, "Login of {0} refused", request.getUsername());
            return MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops");
        }
        if (accounts.passwordChangeRequired.contains(request.getUsername()))
        {
            // The credentials are right, but the password has to be changed first.
            HttpMessage msg = MopsAuthenticatorMessageGenerator.buildAuthRequiredMsg("Mops");
            msg.setContent((json ? jsonAuthenticator : xmlAuthenticator).buildPasswordChangeRequest().getBytes(StandardCharsets.UTF_8));
            msg.setRequestProperty("content-type", json ? "application/json" : "application/xml");
            return msg;
        }
        String sessionKey = accounts.newSession(request.getUsername());
        LOGGER.log(Level.FINE, "Login of {0} from app {1}", new Object[] { request.getUsername(), request.getAppName() });
        // The user's VACM group is named after the user.
        return (json ? jsonGenerator : xmlGenerator).buildLoginOkMsg(sessionKey, request.getUsername(), AUTH_TYPE);
    }

    private HttpMessage changePassword(HttpMessage message) throws IOException
    {
        boolean json = isJson(message);
        MopsAuthenticatorMessageGenerator generator = json ? jsonGenerator : xmlGenerator;
        MopsAuthenticatorUtils.PasswordChangeRequest request;
        try
        {
            request = (json ? jsonAuthenticator : xmlAuthenticator).parsePasswordChange(body(message));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.FINE, "Unreadable password change", ex);
            return HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
        }
        if (!accounts.matches(request.getUsername(), request.getPassword()) || request.getNewPassword().isEmpty())
        {
            return generator.buildPasswordChangeFailedMsg();
        }
        accounts.passwords.put(request.getUsername(), request.getNewPassword());
        accounts.passwordChangeRequired.remove(request.getUsername());
        return generator.buildPasswordChangeOkMsg();
    }

    private boolean isAuthorized(HttpMessage message)
    {
        String authorization = message.getRequestProperty("authorization");
        if (authorization == null)
        {
            return false;
        }
        String[] parts = authorization.trim().split("\\s+", 2);
        if (parts.length != 2)
        {
            return false;
        }
        if (parts[0].equalsIgnoreCase("Mops"))
        {
            return accounts.sessions.containsKey(parts[1]);
        }
        if (parts[0].equalsIgnoreCase("Basic"))
        {
            try
            {
                String[] credentials = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split(":", 2);
                return credentials.length == 2 && accounts.matches(credentials[0], credentials[1])
                        && !accounts.passwordChangeRequired.contains(credentials[0]);
            }
            catch (IllegalArgumentException ex)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * @return the key of an {@code authorization: Mops <key>} header, or null
     */
    private static String getSessionKey(HttpMessage message)
    {
        String authorization = message.getRequestProperty("authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Mops ", 0, 5))
        {
            return authorization.substring(5).trim();
        }
        return null;
    }

    private static String body(HttpMessage message) throws IOException
    {
        return new String(message.getContentData(), StandardCharsets.UTF_8);
    }

    /**
     * Users with their passwords, and the open sessions. Thread-safe, so one instance can serve
     * every connection of a server.
     */
    public static class Accounts
    {
        private final Map<String, String> passwords = new ConcurrentHashMap<>();
        private final Set<String> passwordChangeRequired = ConcurrentHashMap.newKeySet();
        /**
         * Session key to user name.
         */
        private final Map<String, String> sessions = new ConcurrentHashMap<>();
        private final SecureRandom random = new SecureRandom();

        /**
         * @param user     the name of the one user
         * @param password the user's password
         */
        public Accounts(String user, String password)
        {
            passwords.put(user, password);
        }

        /**
         * Makes the user's next logins answer 401 with a pwchange-request until the password has
         * been changed through /mops_changePassword.
         */
        public void requirePasswordChange(String user)
        {
            passwordChangeRequired.add(user);
        }

        boolean matches(String user, String password)
        {
            return user != null && password != null && password.equals(passwords.get(user));
        }

        String newSession(String user)
        {
            byte[] key = new byte[16];
            random.nextBytes(key);
            String sessionKey = HexFormat.of().formatHex(key);
            sessions.put(sessionKey, user);
            return sessionKey;
        }
    }
}
