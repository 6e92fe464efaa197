/*
 * Element and attribute names of the MOPS authentication XML. MopsAuthenticatorUtils imports them
 * statically both to build documents and to look elements up by tag name when parsing. Every built
 * or parsed document is validated against /xsd/mopsAuth.xsd, so a changed value must still match
 * that schema.
 */
package hmi.network.mops;

class MopsAuthenticatorConstants
{
    static final String ELEMENT_MOPS_AUTH = "mops-auth";
    static final String
            ELEMENT_LOGIN_REQUEST_ELEMENT = "login",
            ELEMENT_PW_CHANGE_ELEMENT = "pwchange",
            ELEMENT_NEW_PASSWORD = "new-password",
            ELEMENT_PWCHANGE_OK = "pwchange-ok",
            ELEMENT_PWCHANGE_FAILED = "pwchange-failed",
            ELEMENT_PWCHANGE_REQUEST = "pwchange-request",
            ELEMENT_APP_NAME = "app-name",
            ELEMENT_PARAMETER = "parameter",
            ELEMENT_ENTRY = "entry",
            ELEMENT_CREDENTIALS = "credentials",
            ELEMENT_PASSWORD = "password",
            ELEMENT_USER = "user",
            ATTRNAME_KEY = "key",
            ATTRNAME_VALUE = "value",
            ELEMENT_LOGIN_OK = "ok",
            ELEMENT_AUTH_TYPE = "auth-type",
            ELEMENT_VACM_GROUP_NAME = "vacmGroupName",
            ELEMENT_SESSION_KEY = "session-key";
}
