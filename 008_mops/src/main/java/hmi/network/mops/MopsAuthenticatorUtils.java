package hmi.network.mops;

import static hmi.network.mops.MopsAuthenticatorConstants.*;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static XML builders and parsers for mops-auth messages. Each builder validates its own output
 * against /xsd/mopsAuth.xsd and rethrows a ValidateException unchecked. Each parser validates
 * before parsing, and the fixed item(0) lookups that follow have no null check, so they depend on
 * the schema requiring those elements.
 */
public class MopsAuthenticatorUtils
{
    /**
     * Builds a mops-auth/pwchange message.
     *
     * @param docHelper   helper to create, serialize and validate the document
     * @param userName    username to change the password on
     * @param password    current password
     * @param newPassword new user password
     * @return valid pwchange request string
     */
    static String buildPasswordChange(XmlDocHelper docHelper, String userName, String password, String newPassword)
    {
        // Elements are appended in document order. Moving a call changes the serialized XML that
        // is validated below.
        Document outDoc = docHelper.createDocument();
        Element rootElement = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        Element pwChangeElement = addEl(outDoc, ELEMENT_PW_CHANGE_ELEMENT, rootElement);
        Element credentialsElement = addEl(outDoc, ELEMENT_CREDENTIALS, pwChangeElement);
        addEl(outDoc, ELEMENT_USER, userName, credentialsElement);
        addEl(outDoc, ELEMENT_PASSWORD, password, credentialsElement);
        // new-password is a sibling of credentials, not a child of it.
        addEl(outDoc, ELEMENT_NEW_PASSWORD, newPassword, pwChangeElement);

        // The document is serialized first because validate takes a string.
        String pwChangeRequest = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(pwChangeRequest, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            // Failing validation of self-built output surfaces as RuntimeException with the
            // ValidateException as its cause.
            throw new RuntimeException(ex);
        }

        return pwChangeRequest;
    }

    /**
     * Parses a mops-auth/pwchange message.
     *
     * @param docHelper helper to parse and validate the document
     * @param data      pwchange request string
     * @return parsed data of the password change request
     * @throws ParseException    throws exception, if something goes wrong parsing the request
     * @throws ValidateException throws exception, if the data doesn't match the used xsd schema
     */
    static PasswordChangeRequest parsePasswordChange(XmlDocHelper docHelper, final String data) throws ParseException, ValidateException
    {
        // Validation runs on the raw string, so malformed input fails before any DOM lookup.
        docHelper.validate(data, new String[]{"/xsd/mopsAuth.xsd"});
        Document inDoc = docHelper.parseDocument(data);
        // getElementsByTagName searches all descendants, and the first match in document order
        // wins. If an element is absent, item(0) is null and the next call throws
        // NullPointerException.
        Element pwChangeElement = (Element) inDoc.getElementsByTagName(ELEMENT_PW_CHANGE_ELEMENT).item(0);
        Element credentialsElement = (Element) pwChangeElement.getElementsByTagName(ELEMENT_CREDENTIALS).item(0);
        String user = credentialsElement.getElementsByTagName(ELEMENT_USER).item(0).getTextContent();
        String password = credentialsElement.getElementsByTagName(ELEMENT_PASSWORD).item(0).getTextContent();
        String newPassword = pwChangeElement.getElementsByTagName(ELEMENT_NEW_PASSWORD).item(0).getTextContent();
        return new PasswordChangeRequest(user, password, newPassword);
    }

    /**
     * Builds a mops-auth/pwchange-request message.
     *
     * @param docHelper helper to create, serialize and validate the document
     * @return valid pwchange-request string
     */
    static String buildPasswordChangeRequest(XmlDocHelper docHelper)
    {
        Document outDoc = docHelper.createDocument();
        Element root = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        addEl(outDoc, ELEMENT_PWCHANGE_REQUEST, root);

        String pwChangeRequest = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(pwChangeRequest, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            throw new RuntimeException(ex);
        }

        return pwChangeRequest;
    }

    /**
     * Builds a mops-auth/pwchange-ok message.
     *
     * @param docHelper helper to create, serialize and validate the document
     * @return valid pwchange-ok answer
     */
    static String buildPasswordChangeOk(XmlDocHelper docHelper)
    {
        Document outDoc = docHelper.createDocument();
        Element root = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        addEl(outDoc, ELEMENT_PWCHANGE_OK, root);

        String pwChangeOk = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(pwChangeOk, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            throw new RuntimeException(ex);
        }

        return pwChangeOk;
    }

    /**
     * Builds a mops-auth/pwchange-failed message.
     *
     * @param docHelper helper to create, serialize and validate the document
     * @return valid pwchange-failed answer
     */
    static String buildPasswordChangeFailed(XmlDocHelper docHelper)
    {
        Document outDoc = docHelper.createDocument();
        Element root = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        addEl(outDoc, ELEMENT_PWCHANGE_FAILED, root);

        String pwChangeFailed = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(pwChangeFailed, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            throw new RuntimeException(ex);
        }

        return pwChangeFailed;
    }

    /**
     * Builds a mops-auth/login message.
     *
     * @param docHelper    helper to create, serialize and validate the document
     * @param userName     username to login
     * @param password     current password
     * @param appName      name of the application that is used to communicate with the server
     * @param parameterMap additional parameters, may be {@code null}
     * @return valid login request string
     */
    static String buildLogin(XmlDocHelper docHelper, String userName, String password, String appName, Map<String, String> parameterMap)
    {
        Document outDoc = docHelper.createDocument();
        Element root = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        Element login = addEl(outDoc, ELEMENT_LOGIN_REQUEST_ELEMENT, root);
        addEl(outDoc, ELEMENT_APP_NAME, appName, login);
        // With a null map no parameter element is written. An empty map still writes an empty
        // parameter element.
        if (parameterMap != null)
        {
            Element el = addEl(outDoc, ELEMENT_PARAMETER, login);
            // Entries are written in the map's iteration order.
            parameterMap.entrySet().forEach((entry) ->
            {
                Element entryEl = addEl(outDoc, ELEMENT_ENTRY, el);
                entryEl.setAttribute(ATTRNAME_KEY, entry.getKey());
                entryEl.setAttribute(ATTRNAME_VALUE, entry.getValue());
            });
        }
        // Credentials come after app-name and the optional parameter element.
        Element credentials = addEl(outDoc, ELEMENT_CREDENTIALS, login);
        addEl(outDoc, ELEMENT_USER, userName, credentials);
        addEl(outDoc, ELEMENT_PASSWORD, password, credentials);

        String loginRequest = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(loginRequest, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            throw new RuntimeException(ex);
        }

        return loginRequest;
    }

    /**
     * Parses a mops-auth/login message.
     *
     * @param docHelper helper to parse and validate the document
     * @param login     login request string
     * @return parsed data of a login request
     * @throws ParseException    throws exception, if something goes wrong parsing the request
     * @throws ValidateException throws exception, if the data doesn't match the used xsd schema
     */
    static LoginRequest parseLogin(XmlDocHelper docHelper, final String login) throws ParseException, ValidateException
    {
        docHelper.validate(login, new String[]{"/xsd/mopsAuth.xsd"});
        Document inDoc = docHelper.parseDocument(login);
        // User and password are looked up anywhere under login, not only under credentials.
        Element loginRequest = (Element) inDoc.getElementsByTagName(ELEMENT_LOGIN_REQUEST_ELEMENT).item(0);
        String user = loginRequest.getElementsByTagName(ELEMENT_USER).item(0).getTextContent();
        String password = loginRequest.getElementsByTagName(ELEMENT_PASSWORD).item(0).getTextContent();
        String appName = loginRequest.getElementsByTagName(ELEMENT_APP_NAME).item(0).getTextContent();
        // properties is never null; it stays empty when there is no parameter element.
        Map<String, String> properties = new HashMap<>();
        NodeList nl = loginRequest.getElementsByTagName(ELEMENT_PARAMETER);
        if (nl.getLength() > 0)
        {
            // Only direct children of the first parameter element are read. Whitespace text nodes
            // are skipped by the Element check below.
            nl = nl.item(0).getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node node = nl.item(i);
                if (node instanceof Element)
                {
                    Element e = (Element) node;
                    // A missing attribute yields an empty string. When a key is repeated, the last
                    // entry wins.
                    properties.put(e.getAttribute(ATTRNAME_KEY), e.getAttribute(ATTRNAME_VALUE));
                }
            }
        }
        return new LoginRequest(user, password, appName, properties);
    }

    /**
     * Builds a mops-auth/ok, which is used by the server to answer a login request.
     *
     * @param docHelper     helper to create, serialize and validate the document
     * @param sessionKey    session key the server provides to identify the client
     * @param vacmGroupName role of the client
     * @param authType      authentication type that is used
     * @return valid login ok string
     */
    static String buildLoginOk(XmlDocHelper docHelper, String sessionKey, String vacmGroupName, String authType)
    {
        Document outDoc = docHelper.createDocument();
        Element root = addEl(outDoc, ELEMENT_MOPS_AUTH, outDoc);
        Element loginOk = addEl(outDoc, ELEMENT_LOGIN_OK, root);
        // The order is session-key, auth-type, vacmGroupName, which differs from the parameter
        // order of this method.
        addEl(outDoc, ELEMENT_SESSION_KEY, sessionKey, loginOk);
        addEl(outDoc, ELEMENT_AUTH_TYPE, authType, loginOk);
        addEl(outDoc, ELEMENT_VACM_GROUP_NAME, vacmGroupName, loginOk);

        String ok = docHelper.transformToString(outDoc);

        try
        {
            docHelper.validate(ok, new String[]{"/xsd/mopsAuth.xsd"});
        }
        catch (ValidateException ex)
        {
            throw new RuntimeException(ex);
        }

        return ok;
    }

    /**
     * Parses a mops-auth/ok message.
     *
     * @param docHelper helper to parse and validate the document
     * @param loginOk   login ok string
     * @return parsed data of a login ok/response
     * @throws ParseException    throws exception, if something goes wrong parsing the request
     * @throws ValidateException throws exception, if the data doesn't match the used xsd schema
     */
    static LoginResponse parseLoginOk(XmlDocHelper docHelper, String loginOk) throws ParseException, ValidateException
    {
        docHelper.validate(loginOk, new String[]{"/xsd/mopsAuth.xsd"});
        Document doc = docHelper.parseDocument(loginOk);
        Element loginResponse = (Element) doc.getElementsByTagName(ELEMENT_LOGIN_OK).item(0);
        String sessionKey = loginResponse.getElementsByTagName(ELEMENT_SESSION_KEY).item(0).getTextContent();
        // The vacmGroupName text becomes the response's role.
        String role = loginResponse.getElementsByTagName(ELEMENT_VACM_GROUP_NAME).item(0).getTextContent();
        String authType = loginResponse.getElementsByTagName(ELEMENT_AUTH_TYPE).item(0).getTextContent();
        return new LoginResponse(sessionKey, role, authType);
    }

    /**
     * Parses a password change request.
     *
     * @param docHelper       helper to parse and validate the document
     * @param pwChangeRequest password change request string
     * @return {@code true}, if the request string was a password change request
     * @throws ParseException    throws exception, if something goes wrong parsing the request
     * @throws ValidateException throws exception, if the data doesn't match the used xsd schema
     */
    static boolean parsePasswordChangeRequest(XmlDocHelper docHelper, String pwChangeRequest) throws ParseException, ValidateException
    {
        docHelper.validate(pwChangeRequest, new String[]{"/xsd/mopsAuth.xsd"});
        Document doc = docHelper.parseDocument(pwChangeRequest);
        // True only when exactly one pwchange-request element exists. Any other valid mops-auth
        // document returns false instead of throwing.
        return doc.getElementsByTagName(ELEMENT_PWCHANGE_REQUEST).getLength() == 1;
    }

    /**
     * Parses a password change response.
     *
     * @param docHelper        helper to parse and validate the document
     * @param pwChangeResponse password change response string
     * @return {@code true}, if the password has been changed successfully
     * @throws ParseException    throws exception, if something goes wrong parsing the response
     * @throws ValidateException throws exception, if the data doesn't match the used xsd schema
     */
    static boolean parsePasswordChangeResponse(XmlDocHelper docHelper, String pwChangeResponse) throws ParseException, ValidateException
    {
        docHelper.validate(pwChangeResponse, new String[]{"/xsd/mopsAuth.xsd"});
        Document doc = docHelper.parseDocument(pwChangeResponse);
        // A pwchange-failed answer, or any other valid message, returns false.
        return doc.getElementsByTagName(ELEMENT_PWCHANGE_OK).getLength() == 1;
    }

    /**
     * Appends an empty element and returns it for nesting. The parent may be the Document itself,
     * which makes the element the root.
     */
    private static Element addEl(Document outDoc, String elementName, Node parentEl) throws DOMException
    {
        Element newEl = outDoc.createElement(elementName);
        parentEl.appendChild(newEl);
        return newEl;
    }

    /**
     * The text variant returns nothing, so it is used only for leaf elements.
     */
    private static void addEl(Document outDoc, String elementName, String textContent, Element parentEl) throws DOMException
    {
        Element newEl = outDoc.createElement(elementName);
        newEl.setTextContent(textContent);
        parentEl.appendChild(newEl);
    }

    /**
     * Immutable holder for a parsed pwchange message.
     */
    public static class PasswordChangeRequest
    {
        @Getter
        private final String username;
        @Getter
        private final String password;
        @Getter
        private final String newPassword;

        PasswordChangeRequest(String user, String password, String newPassword)
        {
            this.username = user;
            this.password = password;
            this.newPassword = newPassword;
        }

        /**
         * equals dereferences this object's fields, so they must be non-null. hashCode accepts
         * nulls through Objects.hashCode.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof PasswordChangeRequest)
            {
                PasswordChangeRequest compareObj = (PasswordChangeRequest) obj;
                return username.equals(compareObj.username)
                        && password.equals(compareObj.password)
                        && newPassword.equals(compareObj.newPassword);
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // When all three field hashes are 0, the result is 7 * 53^3 = 1042139.
            int hash = 7;
            hash = 53 * hash + Objects.hashCode(this.username);
            hash = 53 * hash + Objects.hashCode(this.password);
            hash = 53 * hash + Objects.hashCode(this.newPassword);
            return hash;
        }
    }

    /**
     * Immutable holder for a parsed login answer.
     */
    public static class LoginResponse
    {
        @Getter
        private final String sessionKey;
        @Getter
        private final String role;
        @Getter
        private final String authType;

        LoginResponse(String sessionKey, String role, String authType)
        {
            this.sessionKey = sessionKey;
            this.role = role;
            this.authType = authType;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof LoginResponse)
            {
                LoginResponse compareObj = (LoginResponse) obj;
                return sessionKey.equals(compareObj.sessionKey)
                        && role.equals(compareObj.role)
                        && authType.equals(compareObj.authType);
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // When all three field hashes are 0, the result is 3 * 67^3 = 902289.
            int hash = 3;
            hash = 67 * hash + Objects.hashCode(this.sessionKey);
            hash = 67 * hash + Objects.hashCode(this.role);
            hash = 67 * hash + Objects.hashCode(this.authType);
            return hash;
        }
    }

    /**
     * Immutable holder for a parsed login request.
     */
    public static class LoginRequest
    {
        @Getter
        private final String username;
        @Getter
        private final String password;
        @Getter
        private final String appName;
        /**
         * The constructor keeps the map reference as passed; parseLogin hands over a fresh
         * HashMap.
         */
        @Getter
        private final Map<String, String> properties;

        LoginRequest(String username, String password, String appName, Map<String, String> properties)
        {
            this.username = username;
            this.password = password;
            this.appName = appName;
            this.properties = properties;
        }

        /**
         * Properties are compared with Map.equals, so entry order does not matter.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof LoginRequest)
            {
                LoginRequest compareObj = (LoginRequest) obj;
                return username.equals(compareObj.username)
                        && password.equals(compareObj.password)
                        && appName.equals(compareObj.appName)
                        && properties.equals(compareObj.properties);
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // When all four field hashes are 0, the result is 7 * 29^4 = 4950967.
            int hash = 7;
            hash = 29 * hash + Objects.hashCode(this.username);
            hash = 29 * hash + Objects.hashCode(this.password);
            hash = 29 * hash + Objects.hashCode(this.appName);
            hash = 29 * hash + Objects.hashCode(this.properties);
            return hash;
        }
    }
}
