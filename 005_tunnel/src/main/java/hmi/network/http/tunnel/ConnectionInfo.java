/*
 * Converts login connection data to and from XML that is checked against /xsd/connectionInfo.xsd.
 * The static factories fill the fields for a denied or an allowed login. build() writes them as a
 * login element with device and access children, validates the text and returns it.
 * parseHttpContent() goes the other way: it cuts the XML out of a BODY tag, validates it, and lets
 * parse() fill a new instance. An allowed login carries either one numeric role or a list of role
 * names, and build() writes the single role whenever it is non-null.
 */
package hmi.network.http.tunnel;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses and creates connection info of the connectionInfo.xsd
 */
public class ConnectionInfo {

  private String username;
  private static final String BODY_TAGNAME = "BODY";
  /**
   * A single numeric role; while it is null, build() writes the roles list instead.
   */
  private Integer role;
  private String deviceType;
  private String deviceVersion;
  /**
   * Starts empty and parse() adds to it; the varargs factory replaces it with a fixed-size list
   * backed by its argument array.
   */
  private List<String> roles = new ArrayList<>();
  private SNMP_FRAMEWORK_MIB.SnmpSecurityLevel secLevel;
  /**
   * True by default; only createAccessNotAllowed and a parsed denied element set it to false.
   */
  private boolean accessAllowed = true;
  private boolean passwordChange = false;
  private final XmlDocHelper xmlHelper;
  private static final String CONNECTIONINFO_XSD = "/xsd/connectionInfo.xsd";

  private ConnectionInfo(XmlDocHelper xmlHelper) {
    this.xmlHelper = xmlHelper;
  }

  /**
   * Create an access not allowed connection
   * 
   * @param xmlHelper
   *          to build the xml string
   */
  public static ConnectionInfo createAccessNotAllowed(XmlDocHelper xmlHelper, String deviceType, String deviceVersion) {
    // Username, role and security level stay null; build() does not read them for a denied login
    // and writes only a denied element under access.
    ConnectionInfo c = new ConnectionInfo(xmlHelper);
    c.accessAllowed = false;
    c.deviceType = deviceType;
    c.deviceVersion = deviceVersion;
    return c;
  }

  public static ConnectionInfo createAccessAllowed(XmlDocHelper xmlHelper, String deviceType, String deviceVersion, String username,
                                                   Integer role, SNMP_FRAMEWORK_MIB.SnmpSecurityLevel secLevel, boolean passwordChange) {
    // Role is set and the roles list stays empty, so build() writes one role element.
    ConnectionInfo c = new ConnectionInfo(xmlHelper);
    c.deviceType = deviceType;
    c.deviceVersion = deviceVersion;
    c.username = username;
    c.role = role;
    c.secLevel = secLevel;
    c.passwordChange = passwordChange;
    return c;
  }

  public static ConnectionInfo createAccessAllowed(XmlDocHelper xmlHelper, String deviceType, String deviceVersion, String username,
                                                   SNMP_FRAMEWORK_MIB.SnmpSecurityLevel secLevel, boolean passwordChange, String... role) {
    // Role stays null, so build() writes a roles element with one role child per name; with no
    // names that element is empty.
    ConnectionInfo c = new ConnectionInfo(xmlHelper);
    c.deviceType = deviceType;
    c.deviceVersion = deviceVersion;
    c.username = username;
    c.roles = Arrays.asList(role);
    c.secLevel = secLevel;
    c.passwordChange = passwordChange;
    return c;
  }

  public static ConnectionInfo parseHttpContent(XmlDocHelper xmlHelper, String httpContent) throws IOException, ValidateException, ParseException {
    // Validation runs on the extracted text before parsing, so content that breaks the schema
    // raises ValidateException and no instance is returned.
    ConnectionInfo c = new ConnectionInfo(xmlHelper);
    String xmlContent = getContentInsideBodyTag(httpContent);
    xmlHelper.validate(xmlContent, CONNECTIONINFO_XSD);
    c.parse(xmlHelper.parseDocument(xmlContent));
    return c;
  }

  /**
   * Returns the text between the first "<BODY>" and the first "</BODY>" (or the end of the content
   * when there is no "</BODY>"), or the whole content when
   * there is no "<BODY>". For example, "<BODY><login/></BODY>" gives "<login/>". The match is
   * exact and case sensitive, so a tag with attributes or in lower case is not found.
   */
  private static String getContentInsideBodyTag(String content) {
    int openBodyTagIndex = content.indexOf(getOpenTag(BODY_TAGNAME));
    int closeBodyTagIndex = content.indexOf(getCloseTag(BODY_TAGNAME));

    return openBodyTagIndex == -1
        ? content
        : content.substring(
            content.indexOf(getOpenTag(BODY_TAGNAME)) + getOpenTag(BODY_TAGNAME).length(),
            closeBodyTagIndex == -1 ? content.length() : closeBodyTagIndex);
  }

  private static String getOpenTag(String tagName) {
    return "<" + tagName + ">";
  }

  private static String getCloseTag(String tagName) {
    return "</" + tagName + ">";
  }

  public String build() {
    // An allowed login gets username, the role or roles, and security under access, so secLevel
    // must be set for one because its value is read unconditionally.
    Document doc = xmlHelper.createDocument();
    Element loginElement = appendElement(doc, doc, "login");
    Element deviceElement = appendElement(doc, loginElement, "device");
    appendElement(doc, deviceElement, "type", "value", deviceType);
    appendElement(doc, deviceElement, "version", "value", deviceVersion);
    Element accessElement;
    // The attribute is written only when true; parse() reads a missing attribute as false.
    if (passwordChangeNeeded()) {
      accessElement = appendElement(doc, loginElement, "access", "passwordChange", "true");
    } else {
      accessElement = appendElement(doc, loginElement, "access");
    }
    if (accessAllowed) {

      appendElement(doc, accessElement, "username", "value", username);
      if (role != null) {
        appendElement(doc, accessElement, "role", "value", role.toString());
      } else {
        Element roleElement = appendElement(doc, accessElement, "roles");
        for (String r : roles) {
          appendElement(doc, roleElement, "role", "value", r);
        }
      }
      appendElement(doc, accessElement, "security", "value", secLevel.getValue());
    } else {
      appendElement(doc, accessElement, "denied");
    }
    // The document is serialized once to validate and again for the result; a ValidateException is
    // wrapped in a RuntimeException, so build() declares no checked exception.
    try {
      xmlHelper.validate(xmlHelper.transformToString(doc), CONNECTIONINFO_XSD);
    } catch (ValidateException e) {
      throw new RuntimeException(e);
    }
    return xmlHelper.transformToString(doc);
  }

  /**
   * The varargs are name and value pairs, so their count must be even; ("type", "value", "X") adds
   * <type value="X"/> under the parent, and a null value becomes an empty attribute.
   */
  private Element appendElement(Document doc, Node parent, String elName, Object... para) {
    Element e = doc.createElement(elName);
    parent.appendChild(e);
    for (int i = 0; i < para.length; i += 2) {
      e.setAttribute(para[i].toString(), (para[i + 1] == null) ? "" : para[i + 1].toString());
    }
    return e;
  }

  private void parse(Document doc) throws IOException {
    // Each lookup takes the first matching descendant at any depth; device may be absent, but
    // access must be present because its children are looked up without a null check.
    Element loginElement = doc.getDocumentElement();
    Element deviceElement = (Element) loginElement.getElementsByTagName("device").item(0);
    Element accessElement = (Element) loginElement.getElementsByTagName("access").item(0);
    Element deniedElement = (Element) accessElement.getElementsByTagName("denied").item(0);
    if (deviceElement != null) {
      Element typeElement = (Element) deviceElement.getElementsByTagName("type").item(0);
      Element versionElement = (Element) deviceElement.getElementsByTagName("version").item(0);
      deviceType = typeElement.getAttribute("value");
      deviceVersion = versionElement.getAttribute("value");
    }
    if (deniedElement != null) {
      accessAllowed = false;
    } else {
      Element usernameElement = (Element) accessElement.getElementsByTagName("username").item(0);
      Element roleElement = (Element) accessElement.getElementsByTagName("role").item(0);
      Element securityElement = (Element) accessElement.getElementsByTagName("security").item(0);
      // Only "true", ignoring case, turns this on; a missing attribute reads as an empty string
      // and gives false.
      passwordChange = Boolean.parseBoolean(accessElement.getAttribute("passwordChange"));

      username = usernameElement.getAttribute("value");
      // A roles element fills the roles list; otherwise the single numeric role is read.
      Element rolesElement = (Element) accessElement.getElementsByTagName("roles").item(0);
      if (rolesElement != null) {
        // Only role children inside the roles element are collected, in document order.
        NodeList roleNodes = rolesElement.getElementsByTagName("role");
        for (int i = 0; i < roleNodes.getLength(); i++) {
          roles.add(((Element) roleNodes.item(i)).getAttribute("value"));
        }
      } else {
        // Without a roles element, the first role under access must hold an integer, or
        // Integer.parseInt throws NumberFormatException.
        role = Integer.parseInt(roleElement.getAttribute("value"));
      }
      secLevel =
        securityElement.getAttribute("value") != null
          ? SNMP_FRAMEWORK_MIB.SnmpSecurityLevel.fromValue(Integer.parseInt(securityElement.getAttribute("value")))
          : null;
    }
  }

  public String getUsername() {
    return username;
  }

  public Integer getRole() {
    return role;
  }

  /**
   * Returns the internal list itself, so changes made through it appear in a later build().
   */
  public List<String> getRoles() {
    return roles;
  }

  public SNMP_FRAMEWORK_MIB.SnmpSecurityLevel getSecLevel() {
    return secLevel;
  }

  public boolean isAccessAllowed() {
    return accessAllowed;
  }

  public boolean passwordChangeNeeded() {
    return passwordChange;
  }

  @Override
  public int hashCode() {
    // Mixes username, role and secLevel with multiplier 13 from a start of 7; roles, device fields
    // and flags do not affect it.
    int hash = 7;
    hash = 13 * hash + (username != null ? username.hashCode() : 0);
    hash = 13 * hash + (role != null ? role.hashCode() : 0);
    hash = 13 * hash + (secLevel != null ? secLevel.hashCode() : 0);
    return hash;
  }

  /**
   * Compares only username, role (or role names) and security level, and is separate from equals.
   */
  public boolean accessEquals(Object compareObject) {
    // A null argument fails the instanceof test and gives false.
    if (!(compareObject instanceof ConnectionInfo)) {
      return false;
    }
    ConnectionInfo compare = (ConnectionInfo) compareObject;
    return Objects.equals(this.username, compare.username) && Objects.equals(this.role, compare.role) && Objects.equals(this.roles, compare.roles) && Objects.equals(this.secLevel, compare.secLevel);
  }

  public String getDeviceType() {
    return deviceType;
  }

  public String getDeviceVersion() {
    return deviceVersion;
  }
}
