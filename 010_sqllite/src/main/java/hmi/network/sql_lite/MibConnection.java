package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;
import com.trilead.ssh2.ServerHostKeyVerifier;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.constants.PortConstants;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.base.utils.DatabaseURL;
import hmi.network.http.HttpMessage;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.BLNameMapper;
import hmi.network.mib.Mib;
import hmi.network.mib.MibDefLoader;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.ssh.SyncSSH;
import hmi.network.table.snmp.CommandRequesterChannel;
import hmi.network.table.snmp.NativeSnmpClientAuthenticator;
import hmi.network.table.snmp.SnmpOverHttpChannel;
import hmi.network.telnet.SyncTelnet;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsType;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * <p>
 * Title: HMI
 * </p>
 * 
 * <p>
 * Description: MibConnection defines a protocol independent interface for establishing connection and for getting the
 * MibStatement for this connection.
 * </p>
 * 
 */
@JsType(namespace = "sql", name = "Connection")
public class MibConnection
{

    /**
     * Property key for the List<MibTable> that the ocf protocol wraps in an SQLTableDataProvider;
     * the ocf path reads it without a null check.
     */
    public static final String PROP_TABLES = "ocf.tables";

    /**
     * Property key for a caller-supplied Mib; both getConnection variants create a fresh empty Mib
     * when it is absent, so passing one lets metadata be reused across connections.
     */
    public static final String PROP_MIB = "mib";

    /**
     * Property key for the MibUtils.DataResource handed to the MibMetaData of snmp, mops, json-rpc
     * and ocf connections; absent means null is passed.
     */
    public static final String PROP_DATA_RESOURCE = "resource";

    /**
     * Property key for a JsonSpecMetaDataChangedListener that both JSON-RPC paths register on
     * their provider after it has received the JSON spec.
     */
    public static final String PROP_META_DATA_CHANGED_LISTENER = "metaDataChangedListener";

    public static final String PROP_MOPS_SESSION_KEY = "sessionKey";

    /**
     * Property key selecting the session handler: for mops and json-rpc, absent or "mops" gives
     * the MOPS authenticator, "basic" gives basic authentication, and any other value fails with
     * SQLException; http(s) accepts only absent or "basic".
     */
    public static final String PROP_AUTH_TYPE = "authType";
    private static final String MOPS_AUTH_TYPE = "mops";
    private static final String BASIC_AUTH_TYPE = "basic";

    /**
     * Property key whose value is passed unchanged as the format argument of
     * createMOPSSessionHandler.
     */
    public static final String PROP_AUTH_FORMAT = "authFormat";

    /**
     * Property key for the application name given to the MOPS authenticator; getApplicationName
     * falls back to "other".
     */
    public static final String PROP_APP_NAME = "appName";

    /**
     * Property key read by configureTimeoutAndRelogin; its string form goes through
     * Boolean.parseBoolean, and an absent key means automatic relogin is on.
     */
    public static final String PROP_AUTO_RELOGIN = "autoRelogin";

    /**
     * Read only through getDisableSecurityConfiguration; because buildDatabaseURL copies URL query
     * parameters into the property map, it can be set from the URL as well as by the caller.
     */
    private static final String PROP_DISABLE_SECURITY = "DISABLE_SECURITY";

    /**
     * Property key for the socket connect timeout in seconds; getConnectTimeoutMs multiplies it by
     * 1000 and defaults to 60.
     */
    public static final String PROP_CONNECT_TIMEOUT = "connectTimeout";

    /**
     * Property key for the login timeout in seconds; configureTimeoutAndRelogin converts it to
     * milliseconds, default 60 seconds.
     */
    public static final String PROP_LOGIN_TIMEOUT = "loginTimeout";

    /**
     * Property key for the logout timeout in seconds; converted to milliseconds with a default of
     * 5 seconds.
     */
    public static final String PROP_LOGOUT_TIMEOUT = "logoutTimeout";

    /**
     * Property key for the ChannelFactory; both getConnection variants insert a JavaNativeFactory
     * when the caller gave none.
     */
    public static final String PROP_CHANNEL_FACTORY = "factory";

    /**
     * Property key for the XmlDocHelper; the blocking getConnection always overwrites it with a
     * new SynchronizedXmlJavaDocHelper, the callback variant only fills it when absent.
     */
    public static final String PROP_DOC_HELPER = "docHelper";

    /**
     * Property key for a TrustManager used by createChannel on https when security is not
     * disabled; supplying one also switches off HTTPS host-name checking.
     */
    public static final String PROP_TRUST_MANAGER = "trustManager";

    /**
     * When this key appears among the URL's own query parameters, the blocking snmp and mops paths
     * use SQLSyncGatewayDataProvider instead of opening a direct channel.
     */
    public static final String PROP_GATEWAY_HOST = "gatewayHost";

    /**
     * This and the SNMP keys below are written into the property map by the HTTP-tunnelled SNMP
     * login: version 3, authentication "MD5", the scheme's password and an empty privacy value,
     * then read by initSNMPDataProvider.
     */
    public static final String PROP_SNMP_VERSION = "snmpVersion";

    public static final String PROP_SNMP_COMMUNITY = "snmpCommunity";

    public static final String PROP_SNMP_USERNAME = "snmpUserName";

    public static final String PROP_AUTHENTICATION = "authentication";

    public static final String PROP_PRIVACY = "privacy";

    public static final String PROP_AUTHENTICATION_PASSWORD = "authenticationPassword";

    public static final String PROP_PRIVACY_PASSWORD = "privacyPassword";

    /**
     * Property key for a NameMapper given to MOPS providers; a "bl" property is applied afterwards
     * and replaces it.
     */
    public static final String PROP_NAME_MAPPER = "nameMapper";

    /**
     * Property key whose string value is passed to BLNameMapper.create; the resulting mapper is
     * set on both the MOPS provider and the Mib so names map the same way in data and metadata.
     */
    public static final String PROP_BL = "bl";

    /**
     * Property key for a ProtocolGatewayChannel; when present, JavaNativeFactory returns it for
     * both HTTP and UDP requests and ignores host and port.
     */
    public static final String PROP_PG_CHANNEL = "pg-channel";

    /**
     * Failure message used by both initSnmp variants when the transport segment is not udp, http
     * or https.
     */
    public static final String UNSUPPORTED_PROTOCOL = "Protocol is unsupported";

    /**
     * Views defined through SQL are kept here per connection; the same map object is handed to the
     * SQLTransformer, so both see every change.
     */
    Map<String , SQLselect> viewMap = new HashMap<>();

    /**
     * Key looked up in login response maps and authentication listener maps to refresh sessionKey
     * after each (re)login.
     */
    public static final String PROP_SESSION_KEY = "session-key";

    /**
     * All data traffic, commit and close go through this provider; it also holds the transformer
     * installed by the constructor.
     */
    private final SQLDataProvider provider;

    /**
     * Filled by logins: the MOPS and null-authType path replaces it with the login response, the
     * JSON-RPC paths add a "methods" entry and, asynchronously, the login response.
     */
    private final Properties clientInfo = new Properties();

    /**
     * Default used by getConnectTimeoutMs; 60 seconds becomes 60000 ms.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SEC = 60;

    /**
     * Default login timeout; 60 seconds becomes 60000 ms in configureTimeoutAndRelogin.
     */
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 60;

    /**
     * Default logout timeout; 5 seconds becomes 5000 ms.
     */
    private static final int DEFAULT_LOGOUT_TIMEOUT_SEC = 5;


    /**
     * Stored as Object because it is copied straight out of response maps; getSessionKey casts it
     * to String.
     */
    private Object sessionKey;

    /**
     * Built once in the constructor and shared with the provider and every statement created from
     * this connection.
     */
    private final SQLTransformer sqlTransformer;

    /**
     * Notified only by the asynchronous close, after the caller's callback has run.
     */
    private final List<ConnectionListener> listeners = new ArrayList<>();


    /**
     * SQLSTATE used when an HTTP channel or a telnet connection cannot be opened.
     */
    public static final String STATE_08001 = "08001";

    /**
     * SQLSTATE used when login fails with a RECEIVE-type LoginException.
     */
    public static final String STATE_08M10 = "08M10";

    // Secure protocol requested without disabling security
    public static final String STATE_08M12 = "08M12";

    public static final String STATE_08M13 = "08M13";

    // Cannot parse meta data
    public static final String STATE_08M14 = "08M14";

    /**
     * SQLSTATE used when the metadata request answers with status 307.
     */
    public static final String STATE_08M15 = "08M15";

    /**
     * SQLSTATE used when the metadata request answers with status 404.
     */
    public static final String STATE_08M16 = "08M16";


    /**
     * SQLSTATE used for authorization failures at login and for an SNMP tunnel login whose
     * response denies access.
     */
    public static final String STATE_28000 = "28000";

    static final String STATE_28M01 = "28M01";

    static final String STATE_28M02 = "28M02";

    static final String STATE_28M03 = "28M03";


    static final String STATE_22001 = "22001";

    static final String STATE_22002 = "22002";

    static final String STATE_22101 = "22101";

    static final String STATE_22102 = "22102";


    static final String STATE_42001 = "42001";


    /**
     * Failure message the callback variant of getConnection reports for a non-jdbc scheme or an
     * unknown protocol.
     */
    public static final String MSG_NO_DRIVER_FOUND = "No driver found";

    /**
     * The blocking close sets this only after a synchronous provider close returns; the
     * asynchronous close sets it before the provider has finished.
     */
    private boolean closed = false;


    /**
     * Create the connection with data provider
     * 
     * @param provider a synchronous data provider
     */
    @GwtIncompatible
    MibConnection(SQLDataProvider provider)
    {
        // Constructor used by the snmp and mops gateway paths; the provider gets metadata that
        // knows no schema at all.
        this.provider = provider;

        // With this metadata no natural-join attributes are added, no columns are checked, and
        // every column is treated as text.
        MetaData metaData = new MetaData()
        {
            @Override
            void addAttributesFromNaturalJoin(SelectStmt select, TableName fromTableName, List<Attribute> attList) throws SQLException
            {
            }


            @Override
            void checkAndInitColumns(SelectStmt select, ObjectName fromName) throws SQLException
            {
            }


            @Override
            Column.TypeResult getTypeResult(String tableEName, Column column) throws SQLException
            {
                // Every column is reported as VARCHAR, so the transformer handles all values as
                // strings.
                return new Column.TypeResult(Types.VARCHAR);
            }


            @Override
            NSIdentifier resolveTableName(SimpleNode node) throws SQLException
            {
                // The table name is taken from the node's direct SQLtable_name child; a node
                // without one resolves to null.
                SQLtable_name name = SQLUtils.getDirectChild(node, SQLtable_name.class);
                return name == null ? null : SQLUtils.getNSIdentifier(name);
            }
        };

        // The transformer must exist before setTransformer so the provider and later statements
        // share one instance.
        sqlTransformer = new SQLTransformer(metaData, viewMap, provider.getXmlDocHelper());

        provider.setTransformer(sqlTransformer);
    }


    /**
     * Create the connection with data provider
     * 
     * @param provider a synchronous data provider
     * @param mib the MIB used for parsing
     * @param dataResource the data resources
     */
    public MibConnection(SQLDataProvider provider, Mib mib, MibUtils.DataResource dataResource)
    {
        // Main constructor; mib and dataResource may be null, as for telnet, ssh and JSON-RPC
        // connections.
        this.provider = provider;

        MetaData metaData;
        // JSON-RPC providers bring their own metadata; every other provider passed here must be an
        // SQLDataProviderAdapter, or the cast throws ClassCastException.
        if (!(provider instanceof SQLJsonRpcDataProvider))
        {
            metaData = new MibMetaData(mib, dataResource);
            ((SQLDataProviderAdapter) this.provider).setMetaData(metaData);
        }
        else
        {
            // Both JSON-RPC paths call setJsonSpecProvider on the provider before this constructor
            // runs, and its metadata field is used unchanged here.
            metaData = ((SQLJsonRpcDataProvider) provider).metaData;
        }

        // The XML helper comes from the provider, so transformer and provider build documents with
        // the same helper.
        sqlTransformer = new SQLTransformer(metaData, viewMap, provider.getXmlDocHelper());

        provider.setTransformer(sqlTransformer);
    }


    /**
     * Returns the client info property by name.
     * 
     * @param name the name of the property
     * @return the value of the property
     */
    public String getClientInfo(String name)
    {
        // Returns null when no entry of that name was stored by a login.
        return clientInfo.getProperty(name);
    }


    /**
     * Returns all client info properties.
     * 
     * @return the client info properties
     */
    @JsMethod(name = "getClientInfoProperties")
    public Properties getClientInfo()
    {
        // Returns the live Properties object, so changes made by the caller are seen by this
        // connection.
        return clientInfo;
    }


    /**
     * Checks if the connection is closed
     * 
     * @return true if the connection is closed false otherwise
     */
    public boolean isClosed()
    {
        return closed;
    }


    /**
     * Returns an indication of whether the connection is still valid.
     * 
     * @param timeout the query timeout used for the validation statement
     * 
     * @return true if the connection is valid, false otherwise
     * @throws SQLException thrown if the validation failed
     */
    @GwtIncompatible
    public boolean isValid(int timeout) throws SQLException
    {
        // A fresh statement is created on each call; validity is decided by MibStatement.isValid
        // under the given query timeout.
        MibStatement stmt = createStatement();
        stmt.setQueryTimeout(timeout);
        return stmt.isValid();
    }


    /**
     * Commits through the data provider.
     */
    public void commit() throws SQLException
    {
        // No local transaction state; the provider decides what committing means for its protocol.
        provider.commit();
    }


    /**
     * Package-private access for statements and providers in the same package.
     */
    SQLDataProvider getProvider()
    {
        return provider;
    }


    /**
     * The ChannelFactory for supporting different protocol and platform
     * 
     * 
     */
    public static abstract class ChannelFactory
    {


        /**
         * Creates the NETCONF over SSL channel
         * 
         * @param host the host name or IP address
         * @param port the port
         * @param propInfo the additional properties
         * @return the ClientChannel
         * @throws Exception if the connection failed
         */
        public ClientChannel createNetconfTLSChannel(String host, int port, Map<String , Object> propInfo) throws Exception
        {
            // Base factory methods that open channels or build session handlers throw
            // SQLFeatureNotSupportedException with an empty message, so a platform-specific
            // subclass overrides only what it can provide.
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Creates the http or https channel
         * 
         * @param host host name or IP address
         * @param port the port
         * @param secure true if a secure connection, false otherwise
         * @param propInfo the additional properties
         * @return the ClientChannel
         * @throws Exception the exception occurred on connection
         */
        public ClientChannel createChannel(String host, int port, boolean secure, Map<String , Object> propInfo) throws Exception
        {
            // The secure flag chooses between plain and TLS sockets in JavaNativeFactory; here
            // every call fails.
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Creates a connectionless UDP channel
         * 
         * @param host the host name or IP address
         * @param port the port
         * @param propInfo the additional properties
         * @return the ClientChannel
         * @throws Exception the exception occurred
         */
        public ClientChannel createUDPChannel(String host, int port, Map<String , Object> propInfo) throws Exception
        {
            // Used by the SNMP udp transport; the base class cannot open UDP sockets.
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Creates the SNMP over HTTP authenticator
         * 
         * @param authenticationScheme the authentication information
         * @return the session handler
         * @throws SQLFeatureNotSupportedException if not supported by this factory
         */
        public ClientChannel.SessionHandler createSNMPoverHTTPSessionHandler(AuthenticationScheme authenticationScheme) throws SQLFeatureNotSupportedException
        {
            // Session handler placed on the HTTP channel that carries tunnelled SNMP.
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * authFormat comes from the "authFormat" property and properties holds only the
         * String-to-String entries of the connection properties.
         */
        public ClientChannel.SessionHandler createMOPSSessionHandler(Object authFormat, AuthenticationScheme authenticationScheme, String appName, Map<String , String> properties)
                throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * The address is the same host and port the UDP channel was opened for.
         */
        public ClientChannel.SessionHandler createNativeSnmpSessionHandler(InetSocketAddress address) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Used for authType "basic" and for http(s) connections whose URL or scheme gives a
         * username.
         */
        public ClientChannel.SessionHandler createBasicAuthenticationHandler(AuthenticationScheme autheticationScheme) throws SQLFeatureNotSupportedException
        {
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * A hook to load the JSON RPC data describing the supported methods
         * 
         * @param protocol protocol
         * @param host host name or IP address
         * @param channel the ClientChannel
         * @return the string data (JSON RPC information)
         * @throws SQLException the exception occurred
         */
        public String loadJsonRpcData(String protocol, String host, ClientChannel channel) throws SQLException
        {
            // Returning null is passed straight to setJsonSpecProvider by the blocking JSON-RPC
            // path.
            return null;
        }


        /**
         * A hook to load the meta data. Not in the constructor in order that constructor can be called outside the thread.
         * 
         * @param protocol protocol
         * @param host host name or IP address
         * @param channel the ClientChannel
         * @param mib the MIB receiving the meta data
         * @throws SQLException the exception occurred
         */
        public void loadMetaData(String protocol, String host, ClientChannel channel, Mib mib) throws SQLException
        {
        }


        /**
         * A hook to load the meta data. Not in the constructor in order that constructor can be called outside the thread.
         * 
         * @param protocol protocol
         * @param host host name or IP address
         * @param channel the ClientChannel
         * @param mib the MIB receiving the meta data
         * @param cb the callback receiving thrown exception occurred
         */
        public void loadMetaData(String protocol, String host, ClientChannel channel, Mib mib, AsyncCallback<Void> cb)
        {
            // Loads nothing but still reports success, deferred through the Scheduler so the
            // callback never runs inside the caller's stack.
            Scheduler.get().scheduleDeferred(new OnSuccessRunnable<>(cb, null));
        }


        /**
         * Initializes the CLI data provider
         * 
         * @param host the host
         * @param userName the username if any
         * @param password the password
         * @param xmlDocHelper the XML document helper
         * @param propInfo the connection properties
         * @return the SQLDataProvider
         * @throws Exception thrown if the connection failed
         */
        public SQLDataProvider initCLIDataProvider(String host, String userName, byte[] password, XmlDocHelper xmlDocHelper, Map<String , Object> propInfo)
                throws Exception
        {
            // Overridden by JavaNativeFactory with a telnet client; host may already carry
            // ":port".
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Initializes the CLI data provider over SSH protocol
         * 
         * @param host the host IP address or host name
         * @param username the username if any
         * @param port the port number
         * @param password the password
         * @param xmlDocHelper the XML document helper
         * @param propInfo the connection properties
         * @return the SQLDataProvider
         * @throws Exception thrown if connection occurred
         */
        public SQLDataProvider initCLIDataProviderSSH(String host, String username, Integer port, byte[] password, XmlDocHelper xmlDocHelper, Map<String ,Object> propInfo) throws Exception
        {
            // Overridden by JavaNativeFactory; a null port means the SSH default port.
            throw new SQLFeatureNotSupportedException("");
        }


        /**
         * Initializes the NETCONF data provider over SSH protocol
         * 
         * @param host the host name or IP address
         * @param username the username if any
         * @param port the port number
         * @param password the password
         * @param xmlDocHelper the XML document helper
         * @param propInfo the connection properties
         * @return the SQLDataProvider
         * @throws Exception thrown if connection occurred
         */
        public SQLDataProvider initNETCONFDataProviderSSH(String host, String username, Integer port, byte[] password, XmlDocHelper xmlDocHelper,
                Map<String , Object> propInfo) throws Exception
        {
            // Throws UnsupportedOperationException rather than an SQL exception; callers that
            // catch Exception still wrap it.
            throw new UnsupportedOperationException("Not supported yet.");
        }


        /**
         * Initializes the SNMP data provider over SNMP protocol
         * 
         * @param ch the SNMP client channel
         * @param propInfo the connection properties
         * @param xmlDocHelper the OCF XML document helper
         * @throws IOException thrown if an error occurred
         * @return the SNMP data provider
         */
        public SQLDataProvider initSNMPDataProvider(ClientChannel ch, Map propInfo, XmlDocHelper xmlDocHelper) throws IOException
        {
            // Overridden by JavaNativeFactory to build SQLSnmpDataProvider over the given channel.
            throw new UnsupportedOperationException("Not supported");
        }

    }


    /**
     * Checks if secured channel is used
     * 
     * @param disableSecurity true if security is disabled
     * @throws SQLException thrown if security is not disabled
     */
    @GwtIncompatible
    static void checkSecurity(boolean disableSecurity) throws SQLException
    {
        // Only an explicit true passes; false, absent and unparsable values all end in
        // SQLNonTransientConnectionException.
        if (!disableSecurity)
        {
            throw new SQLNonTransientConnectionException(
                    "Connected via secure protocol requires URL query parameter: 'DISABLE_SECURITY=true' or certificate parameter (currently not implemented)",
                    STATE_08M12);
        }
    }


    /**
     * The ChannelFactory implementation using Java native socket object for supporting different protocol
     * 
     * 
     */
    @GwtIncompatible
    public static class JavaNativeFactory extends ChannelFactory
    {

        /**
         * Shared handler handed to every UDP channel this factory creates; null after the
         * no-argument constructor.
         */
        private MultiChannelHandler multiChannelHandler;

        /**
         * Passed unchanged to CommandRequesterChannel for each UDP channel.
         */
        private final int timeout;

        /**
         * Passed unchanged to CommandRequesterChannel together with timeout.
         */
        private final int retries;


        /**
         * Lets several UDP channels share one MultiChannelHandler instead of each owning its own.
         */
        public JavaNativeFactory(int timeout,
                                 int retries,
                                 MultiChannelHandler multiChannelHandler)
        {
            this.timeout = timeout;
            this.retries = retries;
            this.multiChannelHandler = multiChannelHandler;
        }


        /**
         * Used by getConnection when no factory is supplied; UDP channels then each get their own
         * handler.
         */
        public JavaNativeFactory()
        {
            this.timeout = 2000;
            this.retries = 3;     
        }

        @Override
        public SQLDataProvider initCLIDataProvider(String host,
                String userName,
                byte[] password,
                XmlDocHelper xmlDocHelper,
                Map<String , Object> propInfo) throws Exception
        {
            // Telnet login runs as a fixed dialogue: send the user name and wait for "Password:",
            // then send the password and wait for the ">" prompt.
            SyncTelnet client = new SyncTelnet();
            try
            {
                client.connect(host);
                client.execute(userName, "Password:");
                // The password bytes are turned into a String with the platform default charset.
                client.execute(new String(password), ">");
                // CLI.commandTimeout is given in seconds and read through toString, so a String or
                // a number works; for example "30" gives 30 seconds, absent gives 10.
                client.setTimeout(Long.parseLong(propInfo.getOrDefault("CLI.commandTimeout", "10").toString()), TimeUnit.SECONDS);        
            }
            catch (Exception e)
            {
                // Any failure during connect or login closes the client before rethrowing, so no
                // half-open telnet session is left behind.
                client.close();
                throw e;
            }
            // The provider takes over the logged-in client for all later commands.
            return new SQLCLIDataProvider(xmlDocHelper, client);
        }
        
      

        @Override
        public SQLDataProvider initCLIDataProviderSSH(String host,
                                                      String userName,
                                                      Integer portNo,
                                                      byte[] password,
                                                      XmlDocHelper xmlDocHelper,
                                                      Map<String , Object> propInfo) throws Exception
        {
            SyncSSH client = new SyncSSH();
                   
            // Runs before any network I/O, so a missing or false DISABLE_SECURITY ends the attempt
            // without contacting the host.
            MibConnection.checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
            
           
            ServerHostKeyVerifier serverHostKeyVerifier = (hostname, port, serverHostKeyAlgorithm, serverHostKey) -> {
                // always accept the server's host key (only reached with security disabled)
                return true;
            };
            
            // Password bytes are converted with the platform default charset; a null port falls
            // back to PortConstants.SSH_PORT.
            client.connect(host, portNo == null ? PortConstants.SSH_PORT : portNo, userName, new String(password), serverHostKeyVerifier);
            Thread.sleep(500); // wait for the initial prompt
                       
            return new SQLCLIDataProvider(xmlDocHelper, client);
        }
        
        @Override
        public SQLDataProvider initNETCONFDataProviderSSH(String host,
            String userName,
            Integer portNo,
            byte[] password,
            XmlDocHelper xmlDocHelper,
            Map<String , Object> propInfo) throws Exception
        {           
            // No channel is opened here; the provider receives host, port, credentials and
            // properties and connects itself.
            return new SQLNetconfDataProviderSSH(xmlDocHelper, host, portNo, userName, password, propInfo);
        }

        @Override
        public SQLDataProvider initSNMPDataProvider(ClientChannel ch, Map propInfo, XmlDocHelper xmlDocHelper) throws IOException
        {
            // The channel may be a UDP CommandRequesterChannel or an SnmpOverHttpChannel; the
            // provider works through either.
            return new SQLSnmpDataProvider(ch, propInfo, xmlDocHelper);
        }
        
        

        @Override
        public ClientChannel createUDPChannel(String host,
                                              int port,
                                              Map<String , Object> propInfo) throws Exception
        {
            // A ProtocolGatewayChannel in the properties wins, and host and port are not used at
            // all.
            if (propInfo.containsKey(PROP_PG_CHANNEL))
            {
                return (ProtocolGatewayChannel)propInfo.get(PROP_PG_CHANNEL);
            }
            if (multiChannelHandler == null)
            {
                // no shared handler given: the channel owns one and shuts it down on close
                return new CommandRequesterChannel(new InetSocketAddress(host, port), timeout, retries);
            }
            
            // The shared handler is passed in, so closing this channel does not shut it down for
            // other channels.
            CommandRequesterChannel ch = new CommandRequesterChannel(new InetSocketAddress(host, port),
                                                      timeout,
                                                      retries,
                                                      multiChannelHandler);
            return ch;
        }

        @Override
        public ClientChannel createNetconfTLSChannel(String host,
                                                     int port,
                                                     Map<String , Object> propInfo) throws Exception
        {
            // Refuses to connect unless DISABLE_SECURITY is true, because the context below
            // accepts any certificate.
            checkSecurity(MibConnection.getDisableSecurityConfiguration(propInfo));
            
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null,
                     new TrustManager[] { new TrustAllManager() },
                     null);
            SSLSocketFactory factory = ctx.getSocketFactory();
            SSLSocket s = (SSLSocket) factory.createSocket();
            // Connect uses the connectTimeout property, e.g. connectTimeout=10 gives 10000 ms,
            // default 60000 ms.
            s.connect(new InetSocketAddress(host, port),
                      MibConnection.getConnectTimeoutMs(propInfo));
            // The handshake is forced here so TLS failures surface while connecting rather than on
            // the first NETCONF message.
            s.startHandshake();
            return new NetconfClientChannel(s);
        }

        @Override
        public ClientChannel createChannel(String host,
                                           int port,
                                           boolean secure,
                                           Map<String , Object> propInfo) throws Exception
        {
            // A ProtocolGatewayChannel from the properties replaces the socket; only its read
            // timeout is set.
            if (propInfo.containsKey(PROP_PG_CHANNEL))
            {
                ProtocolGatewayChannel c = (ProtocolGatewayChannel)propInfo.get(PROP_PG_CHANNEL);
                c.setReadTimeout(5000);
                return c;
            }
            // The HTTP channel is created first so it can be given the socket factory before the
            // socket exists.
            HttpClientChannel channel = new HttpClientChannel();
            Socket s;
            // Trust is chosen in this order: DISABLE_SECURITY accepts any certificate, else a
            // supplied TrustManager, else the JVM default when no trustStore is given, else a
            // trust store loaded from file.
            if (secure)
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                SSLSocketFactory factory;
                if (MibConnection.getDisableSecurityConfiguration(propInfo))
                {
                    sslContext.init(null, new TrustManager[]
                    {
                        new TrustAllManager()
                    }, null);
                    factory = sslContext.getSocketFactory();
                }
                else if (propInfo.get(PROP_TRUST_MANAGER) != null)
                {
                    TrustManager trustManager = (TrustManager) propInfo.get(PROP_TRUST_MANAGER);
                    sslContext.init(null, new TrustManager[] { trustManager }, null);
                    factory = sslContext.getSocketFactory();
                }
                else
                {
                    if (propInfo.get("trustStore") == null)
                    {
                        Object trustStoreType = propInfo.get("trustStoreType");
                        // Only the exact value "WINDOWS-ROOT" is acted on; any other
                        // trustStoreType without a trustStore path is ignored.
                        if(trustStoreType != null && trustStoreType.toString().equals("WINDOWS-ROOT"))
                        {
                            // This sets a JVM-wide system property, so it affects every later use
                            // of the default trust store type, not only this connection.
                            System.setProperty("javax.net.ssl.trustStoreType","WINDOWS-ROOT");
                        }
                        // The JVM default factory is used, so the default trust store decides
                        // which certificates are accepted.
                        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    }
                    else
                    {
                        // With a trustStore path, trustStorePassword and trustStoreType must also
                        // be present; a missing one throws NullPointerException, which
                        // initHTTPChannel turns into state 08001.
                        final char[] passphrase = propInfo.get("trustStorePassword").toString().toCharArray();
                        final String trustStoreType = propInfo.get("trustStoreType").toString();
                        final String trustStoreFile = propInfo.get("trustStore").toString();
                        KeyStore ks = KeyStore.getInstance(trustStoreType);
                        // The file is closed as soon as the key store has been loaded, even if
                        // loading fails.
                        try (FileInputStream trustStoreIn = new FileInputStream(trustStoreFile))
                        {
                            ks.load(trustStoreIn, passphrase);
                        }
                        // The default TrustManagerFactory algorithm is initialised from the loaded
                        // key store, so only its certificates are accepted.
                        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustFactory.init(ks);
                        sslContext.init(null, trustFactory.getTrustManagers(), null);
                        factory = sslContext.getSocketFactory();
                    }
                }

                channel.setSocketFactory(factory);
                // The socket is created unconnected so its SSL parameters can be changed before
                // connecting.
                s = factory.createSocket();
                // The host name is checked against the JVM's CAs only: a trust store or trust
                // manager of one's own identifies the device, whose certificate need not name its address.
                if (!MibConnection.getDisableSecurityConfiguration(propInfo) && propInfo.get(PROP_TRUST_MANAGER) == null
                        && propInfo.get("trustStore") == null)
                {
                    SSLParameters sslParams = ((SSLSocket) s).getSSLParameters();
                    // With endpoint identification set to HTTPS the handshake fails when the
                    // server certificate does not match the host name.
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) s).setSSLParameters(sslParams);
                }
            }
            else
            {
                s = new Socket();
            }
            // Reconnection is left to the channel, which keeps the socket factory for new sockets.
            channel.setAutoReconnect(true);
            // Connect timeout comes from connectTimeout in seconds, e.g. 5 gives 5000 ms; default
            // 60000 ms.
            s.connect(new InetSocketAddress(host, port),
                      MibConnection.getConnectTimeoutMs(propInfo));
            // The handshake runs right after connecting so certificate and host-name errors are
            // thrown here.
            if (s instanceof SSLSocket)
            {
                ((SSLSocket) s).startHandshake();
            }
            
            
            
            channel.setSocket(s);
            // The read timeout is fixed at 5000 ms and is not taken from the properties.
            channel.setReadTimeout(5000);
            
                     
            return channel;
        }
        
        
        @Override
        public ClientChannel.SessionHandler createMOPSSessionHandler(Object format, AuthenticationScheme autheticationScheme,
            String appName, Map<String , String> map)
        {
            // The property map argument is not passed on; only scheme, application name and format
            // reach the authenticator.
            return new MopsClientAuthenticator(autheticationScheme, appName, format); 
        }

        @Override
        public ClientChannel.SessionHandler createSNMPoverHTTPSessionHandler(AuthenticationScheme authenticationScheme)
        {
            // Authenticates the HTTP channel underneath an SNMP tunnel with the given credentials.
            return new SnmpOverHttpClientAuthenticator(authenticationScheme);
        }

        @Override
        public ClientChannel.SessionHandler createNativeSnmpSessionHandler(InetSocketAddress address)
        {
            // Session handling for direct SNMP over UDP, bound to the target address.
            return new NativeSnmpClientAuthenticator(address);
        }

        @Override
        public ClientChannel.SessionHandler createBasicAuthenticationHandler(AuthenticationScheme authenticationScheme)
        {
            // Credentials come from the scheme passed in, which setupHttpConnection may build from
            // the URL user and password.
            return new BasicClientAuthenticator(authenticationScheme);
        }


        @Override
        public String loadJsonRpcData(String protocol,
                String host,
                ClientChannel channel) throws SQLException
        {
            try
            {
                // Fetches the JSON spec with GET /json_spec and returns the body as a String in
                // the platform charset; any failure is wrapped in SQLException.
                HttpTunnelMessage sendMsg =
                        new HttpTunnelMessage(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/json_spec"));
                return new String(channel.sendAndReceive(sendMsg).getData());
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }


        @Override
        public void loadMetaData(String protocol, String host, ClientChannel channel, Mib mib) throws SQLException
        {
                     
            try
            {
                // Only ClientChannelAdapter channels can carry the metadata request; for any other
                // channel the Mib is left unchanged and no error is raised.
                if (channel instanceof ClientChannelAdapter)
                {
                    ClientChannelAdapter clientChannelAdapter = (ClientChannelAdapter) channel;

                    // The request is GET /mibs.xml with fixed headers plus Host and Referer
                    // derived from the channel address.
                    HttpTunnelMessage tunnelMessage = buildLoadMetaDataRequest(protocol, clientChannelAdapter);

                    HttpTunnelMessage response = (HttpTunnelMessage) clientChannelAdapter.sendAndReceive(tunnelMessage);

                    switch (response.getStatusCode())
                    {
                    case ST_SUCCESS_OK:
                        // A 200 body is parsed as XML MIB definitions using the Mib's own name
                        // mapper, so a "bl" mapper set earlier applies to the parsed names.
                        List<MibDefinition> l = MibDefLoader.parseXML(mib.getNameMapper(),
                                        new InputSource[]{new InputSource(new ByteArrayInputStream(response.getContentData()))});
                        // The parsed definitions are copied into the caller's Mib, which the
                        // connection's metadata then uses.
                        MibUtils.transfer(mib, l, true);
                        break;
                    case ST_TEMPORARY_REDIRECT:
                        throw new SQLNonTransientConnectionException("Temporary redirect for meta data (MIBSs), HTTP code 307", STATE_08M15);
                    case CT_NOT_FOUND:
                        throw new SQLNonTransientConnectionException("Meta data (MIBs) not found, HTTP code 404", STATE_08M16);
                    default:
                        // Any other status ends in a plain SQLException whose cause message is the
                        // status name.
                        throw new SQLException(new Exception(response.getStatusCode().toString()));
                    }
                }
            }
            catch (TransferException ex)
            {
                // A TransferException without an HTTP status is wrapped as is; one with a status
                // is mapped like a response status so 307 and 404 get their own SQLSTATEs.
                if (ex.httpStatusCode == null)
                {
                    throw new SQLException(ex);
                }
                HttpMessage.StatusCode actual = HttpMessage.StatusCode.fromIntValue(ex.httpStatusCode);
                switch (actual)
                {
                case ST_TEMPORARY_REDIRECT:
                    throw new SQLNonTransientConnectionException("Temporary redirect for meta data (MIBSs), HTTP code 307", STATE_08M15);
                case CT_NOT_FOUND:
                    throw new SQLNonTransientConnectionException("Meta data (MIBs) not found, HTTP code 404", STATE_08M16);
                default:
                    throw new SQLException(new Exception(actual.toString()));
                }
            }
            catch (SAXException ex)
            {
                // The parse error itself is not attached; only message and state 08M14 reach the
                // caller.
                throw new SQLTransientConnectionException("Cannot parse meta data (MIBs)", STATE_08M14);
            }
            catch (MibException | IOException ex)
            {
                // MIB conversion and I/O errors are wrapped with the original exception as cause.
                throw new SQLException(ex);
            }
        }


        /**
         * Builds the metadata request: the Host header comes from the channel address and Referer
         * is built from the protocol string and that Host value.
         */
        private static HttpTunnelMessage buildLoadMetaDataRequest(String protocol,
                ClientChannelAdapter clientChannelAdapter) throws IOException
        {
            HttpMessage msg = initHttpMessage();
            String paramHost = msg.setRequestPropertyHost(clientChannelAdapter.getAddress());
            msg.setRequestProperty("Referer", protocol + "//" + paramHost + "/");

            HttpTunnelMessage tunnelMessage = new HttpTunnelMessage(msg);
            return tunnelMessage;
        }

        

        @Override
        public void loadMetaData(String protocol,
                String host,
                ClientChannel channel,
                Mib mib,
                AsyncCallback<Void> cb)
        {

            // Asynchronous counterpart of the blocking metadata load; the result is reported only
            // through cb.
            if (channel instanceof ClientChannelAdapter)
            {
                final ClientChannelAdapter chan = (ClientChannelAdapter) channel;


                try
                {

                    HttpTunnelMessage tunnelMessage = buildLoadMetaDataRequest(protocol, chan);

                    // The response arrives in the callback, possibly on another thread, after this
                    // method has returned.
                    chan.sendRequest(tunnelMessage, new RequestCallback()
                    {
                        @Override
                        public void onResponseReceived(Request request, Response response)
                        {
                            HttpTunnelMessage httpMessage = (HttpTunnelMessage) response.getMibMessage();
                            // Only status 200 is parsed; every other status received as a response
                            // goes to onFailure.
                            if (httpMessage.getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK)
                            {
                                try
                                {
                                    List<MibDefinition> l =
                                            MibDefLoader.parseXML(mib.getNameMapper(),
                                                                  new InputSource[]
                                                                  {
                                                                      new InputSource(new ByteArrayInputStream(httpMessage.getContent()))
                                                                  });
                                    MibUtils.transfer(mib, l, true);
                                }
                                catch (MibException | IOException ex)
                                {
                                    // Each failure branch returns so onSuccess is not called after
                                    // onFailure for the same response.
                                    cb.onFailure(new SQLException(ex));
                                    return;
                                }
                                catch (SAXException ex)
                                {
                                    cb.onFailure(new SQLTransientConnectionException("Cannot parse meta data (MIBs)",
                                            STATE_08M14));
                                    return;
                                }
                                // Success is reported only after the definitions have been copied
                                // into the Mib.
                                cb.onSuccess(null);
                            }
                            else
                            {
                                cb.onFailure(new SQLException(new Exception(httpMessage.getStatusCode().toString())));
                            }

                        }


                        @Override
                        public void onError(Request request, Exception exception)
                        {
                            // RequestException carries an HTTP status that is mapped to the 307
                            // and 404 SQLSTATEs; any other exception is passed to cb unchanged.
                            if (exception instanceof RequestException)
                            {
                                RequestException re = (RequestException)exception;
                                HttpMessage.StatusCode actual = HttpMessage.StatusCode.fromIntValue(re.getHttpStatusCode());
                                switch (actual)
                                {
                                case ST_TEMPORARY_REDIRECT:
                                    cb.onFailure(new SQLNonTransientConnectionException("Temporary redirect for meta data (MIBSs), HTTP code 307",
                                            STATE_08M15));
                                    return;
                                case CT_NOT_FOUND:
                                    cb.onFailure(new SQLNonTransientConnectionException("Meta data (MIBs) not found, HTTP code 404",
                                            STATE_08M16));
                                    return;
                                default:
                                    cb.onFailure(new SQLException(new Exception(actual.toString())));
                                    return;
                                }
                            }
                            cb.onFailure(exception);
                        }
                    });

                }
                catch (IOException ex)
                {
                    // Errors while building the request are reported through cb instead of being
                    // thrown to the caller.
                    cb.onFailure(new SQLException(ex));
                }
            }
        }


        private static HttpMessage initHttpMessage()
        {
            // Every metadata request uses the same path and fixed headers; Host and Referer are
            // added per connection by buildLoadMetaDataRequest.
            HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/mibs.xml");
            msg.setRequestProperty("connection", "Keep-Alive");
            msg.setRequestProperty("cache-control", "no-cache");
            msg.setRequestProperty("user-agent", "Internal");
            msg.setRequestProperty("content-type", "text/plain; charset=utf-8");
            msg.setRequestProperty("accept", "*/*");
            msg.setRequestProperty("accept-encoding", "gzip, deflate");
            return msg;
        }
        
        
       
    }
    
    
    
    @GwtIncompatible
    public static MibConnection getConnection(String databaseURL,
            AuthenticationScheme authenticationScheme,
            Map<String , Object> info) throws SQLException
    {
        // The caller's map is modified in place: factory and doc helper entries are added to it.
        if(info.get(MibConnection.PROP_CHANNEL_FACTORY) == null)
        {
            info.put(MibConnection.PROP_CHANNEL_FACTORY, new JavaNativeFactory());
        }
        info.put(MibConnection.PROP_DOC_HELPER, new SynchronizedXmlJavaDocHelper());
        
        // Besides parsing, this copies the URL query parameters into info and writes URL
        // credentials into authenticationScheme.
        DatabaseURL url = buildDatabaseURL(databaseURL, info, authenticationScheme);

        String username = url.getUsername();
        // URL credentials win; the password bytes use the platform default charset.
        byte[] password = url.getPassword() == null ? null : url.getPassword().getBytes();
        // Username or password in URL overrides username or password in authentication scheme
        if (username == null)
        {
            // authenticationScheme must not be null here whenever the URL has no user name.
            username = authenticationScheme.getUserName();
        }
        if (password == null)
        {
            password = authenticationScheme.getPassword();
        }


        // Reusing a Mib from the properties lets metadata already loaded into it serve this
        // connection too.
        Mib mib = (Mib) info.get(PROP_MIB);
        if (mib == null)
        {
            mib = new Mib();
        }

        XmlDocHelper docHelper = (XmlDocHelper) info.get(PROP_DOC_HELPER);
        ChannelFactory factory = (ChannelFactory) info.get(PROP_CHANNEL_FACTORY);

        // Scheme segments are consumed in order: "jdbc", then the driver, and for snmp, mops and
        // json-rpc a third segment naming the transport such as udp, http or https.
        Iterator<String> it = url.getProtocolIterator().iterator();
        String protocol = it.next();
        MibConnection connection = null;
        if (protocol.equals("jdbc"))
        {
            protocol = it.next();
            switch (protocol)
            {
            case "telnet":
                connection = initTelnet(url.getHost(), url.getPort(), factory, docHelper, mib, info, username, password);
                break;
            case "ssh":
                connection = initSSH(url.getHost(), url.getPort(), factory, docHelper, info, username, password);
                break;
            case "ocf":
                connection = initOcf(info, mib, docHelper);
                break;
            case "snmp":
                // Gateway detection looks only at the URL's own query parameters, not at entries
                // the caller put into info.
                if (url.getProperties().containsKey(PROP_GATEWAY_HOST))
                {
                    connection = new MibConnection(new SQLSyncGatewayDataProvider(url, info, docHelper, mib));
                }
                else
                {
                    // SNMP needs an explicit port; this throws IllegalArgumentException rather
                    // than an SQLException.
                    if (url.getPort() == null)
                    {
                        throw new IllegalArgumentException("port has to be defined");
                    }

                    // The next segment chooses udp or tunnelled http/https; initSnmp returns null
                    // if the tunnel login denies access.
                    connection =
                            initSnmp(it.next(), url.getHost(), url.getPort(), factory, mib, info, authenticationScheme, docHelper);
                }
                break;
            case "mops":
                if (url.getProperties().containsKey(PROP_GATEWAY_HOST))
                {
                    connection = new MibConnection(new SQLSyncGatewayDataProvider(url, info, docHelper, mib));
                }
                else
                {
                    // The next segment must be http or https; anything else ends in state 08001
                    // from initHTTPChannel.
                    connection =
                            initMops(it.next(),
                                     url.getHost(),
                                     url.getPort(),
                                     factory,
                                     docHelper,
                                     mib,
                                     info,
                                     authenticationScheme);
                }
                break;
            case "http":
            case "https":
                // For plain http(s) the driver segment itself is the transport, so no further
                // segment is read.
                connection =
                        initHttp(protocol, url.getHost(), url.getPort(), factory, docHelper, mib, info, username, password);
                break;
            case "json-rpc":
                connection = initJsonRpc(it.next(), url.getHost(), url.getPort(), factory, docHelper, info, authenticationScheme);
                break;
            default:
                // Unknown drivers fail with SQLFeatureNotSupportedException naming the segment.
                throw new SQLFeatureNotSupportedException("Protocol not supported: " + protocol);
            }
        }
        else
        {
            throw new SQLException("No driver found, only jdbc is supported");
        }
        return connection;
    }



   public static void getConnection(String databaseURL,
            AuthenticationScheme authenticationScheme,
            Map<String, Object> info,
            AsyncCallback<MibConnection> cb)
    {
        // A null map is replaced by a new one; putIfAbsent keeps any factory and doc helper the
        // caller supplied.
        Map<String, Object> propInfo = info == null ? new HashMap<>() : info;
        propInfo.putIfAbsent(PROP_CHANNEL_FACTORY, new JavaNativeFactory());
        propInfo.putIfAbsent(PROP_DOC_HELPER, new SynchronizedXmlJavaDocHelper());
        DatabaseURL url = buildDatabaseURL(databaseURL, propInfo, authenticationScheme);

        String username = url.getUsername();
        byte[] password = url.getPassword() == null ? null : url.getPassword().getBytes();
        // Username or password in URL overrides username or password in authentication scheme
        if (username == null)
        {
            username = authenticationScheme.getUserName();
        }
        if (password == null)
        {
            // As in the blocking variant, a null authenticationScheme fails here when the URL
            // lacks credentials; that exception is thrown, not sent to cb.
            password = authenticationScheme.getPassword();
        }

        Mib mib = (Mib) propInfo.get(PROP_MIB);
        if (mib == null)
        {
            mib = new Mib();
        }

        XmlDocHelper docHelper = (XmlDocHelper) propInfo.get(PROP_DOC_HELPER);
        ChannelFactory factory = (ChannelFactory) propInfo.get(PROP_CHANNEL_FACTORY);

        Iterator<String> it = url.getProtocolIterator().iterator();
        String protocol = it.next();

        // A non-jdbc scheme is reported through cb later, never thrown.
        if (!protocol.equals("jdbc"))
        {
            runAsync(new Exception(MSG_NO_DRIVER_FOUND), cb);
            return;
        }

        // Exceptions thrown synchronously by the init methods, such as a missing SNMP port, are
        // caught and delivered to cb deferred through the Scheduler.
        try
        {
            protocol = it.next();

            switch (protocol)
            {
            case "telnet":
                // Telnet and ssh connect in the calling thread; only the result delivery is
                // deferred.
                initTelnet(url.getHost(), url.getPort(), factory, cb, docHelper, mib, propInfo, username, password);
                break;
            case "ssh":
                initSSH(url.getHost(), url.getPort(), factory, cb, docHelper, propInfo, username, password);
                break;
            case "ocf":
                initOcf(cb, propInfo, mib, docHelper);
                break;
            case "snmp":
                // Unlike the blocking variant, there is no gateway branch for snmp here.
                if (url.getPort() == null)
                {
                    throw new IllegalArgumentException("port has to be defined");
                }
                initSnmp(it.next(),
                         url.getHost(),
                         url.getPort(),
                         factory,
                         cb,
                         mib,
                         propInfo,
                         authenticationScheme,
                         docHelper);
                break;
            case "mops":
                initMops(it.next(),
                         url.getHost(),
                         url.getPort(),
                         factory,
                         cb,
                         docHelper,
                         mib,
                         propInfo,
                         authenticationScheme);
                break;
            case "json-rpc":
                initJsonRpc(it.next(),
                        url.getHost(),
                        url.getPort(),
                        factory,
                        cb,
                        docHelper,
                        propInfo,
                        authenticationScheme);
                break;
            case "http":
            case "https":
                initHttp(protocol,
                        url.getHost(),
                        url.getPort(),
                        factory,
                        cb,
                        docHelper,
                        mib,
                        propInfo,
                        username,
                        password);
                break;
            default:
                // Unknown drivers are reported as MSG_NO_DRIVER_FOUND, not as
                // SQLFeatureNotSupportedException as in the blocking variant.
                runAsync(new Exception(MSG_NO_DRIVER_FOUND), cb);
                break;
            }
        }
        catch (Exception ex)
        {
            runAsync(ex, cb);
        }
    }
    
    
    /**
     * Every URL query parameter is copied into info, overwriting caller entries of the same name,
     * so for example ?DISABLE_SECURITY=true becomes the string "true" in the map.
     */
    private static DatabaseURL buildDatabaseURL(String databaseURL, Map<String , Object> info, AuthenticationScheme authenticationScheme)
    {
        DatabaseURL url = new DatabaseURL(databaseURL);
        Properties props = url.getProperties();

        for (String propName : props.stringPropertyNames())
        {
            info.put(propName, props.get(propName));
        }
        // Username or password in URL overrides username or password in authentication scheme
        if (url.isUsernameSet())
        {
            authenticationScheme.setUserName(url.getUsername());
        }

        if (url.isPasswordSet())
        {
            // The caller's scheme object is changed in place; the password bytes use the platform
            // default charset.
            authenticationScheme.setPassword(url.getPassword().getBytes());
        }
        return url;
    }


    private static void initOcf(AsyncCallback cb, Map propInfo, Mib mib, XmlDocHelper docHelper) throws SQLException
    {
        // The connection is built synchronously and only its delivery is deferred.
        runAsync(initOcf(propInfo, mib, docHelper), cb);
    }


    private static MibConnection initOcf(Map propInfo, Mib mib, XmlDocHelper docHelper) throws SQLException
    {
        // Wraps the given tables directly; no channel or login is involved and no data resource is
        // passed.
        List<MibTable> tableList = (List<MibTable>) propInfo.get(PROP_TABLES);
        return new MibConnection(new SQLTableDataProvider(docHelper, tableList), mib, null);
    }


    /**
     * Returns the transformer that the provider and all statements of this connection share.
     */
    public final SQLTransformer getSQLProcessor()
    {
        return sqlTransformer;
    }


    private static void initSnmp(String protocol,
                                 String host,
                                 int port,
                                 ChannelFactory factory,
                                 AsyncCallback<MibConnection> cb,
                                 Mib finalMib,
                                 Map<String , Object> propInfo,
                                 AuthenticationScheme authenticationSchema,
                                 XmlDocHelper docHelper) throws UnsupportedOperationException, Exception
    {
        // tmpCh stays null for udp and unsupported transports, which skips the tunnel setup below.
        ClientChannel tmpCh = null;
        switch (protocol)
        {
        case "udp":
            // Unlike the blocking variant, udp here always uses the factory's channel and never
            // the snmp4j provider.
            ClientChannel ch = factory.createUDPChannel(host, port, propInfo);
            ch.setSessionHandler(factory.createNativeSnmpSessionHandler(new InetSocketAddress(host, port)));

            MibConnection connection =
                    new MibConnection(factory.initSNMPDataProvider(ch, propInfo, docHelper),
                            finalMib, (MibUtils.DataResource)propInfo.get(PROP_DATA_RESOURCE));
            // runAsync installs the transformer again and defers the success callback.
            runAsync(connection, cb);

            break;
        case "http":
            tmpCh = factory.createChannel(host, port, false, propInfo);
            break;
        case "https":
            tmpCh = factory.createChannel(host, port, true, propInfo);
            break;
        default:
            // Reported immediately rather than deferred; tmpCh remains null so nothing else runs.
            cb.onFailure(new Exception(UNSUPPORTED_PROTOCOL));
        }
        if (tmpCh != null)
        {
            // The HTTP channel authenticates itself, while SnmpOverHttpChannel wraps it and sends
            // SNMP messages through it.
            tmpCh.setSessionHandler(factory.createSNMPoverHTTPSessionHandler(authenticationSchema));

            final SnmpOverHttpChannel finalChannel = new SnmpOverHttpChannel(tmpCh);
            // Each SNMP message is wrapped by buildSnmpTunnelRequest as a POST of its BER bytes.
            finalChannel.setRequestBuilder(MibConnection::buildSnmpTunnelRequest);

            // The login result decides whether a connection is created; both outcomes go to cb
            // from the login callback, not through the Scheduler.
            AsyncCallback<Map< String , String>> loginCB = new AsyncCallback<Map< String , String>>()
            {
                @Override
                public void onFailure(Exception e)
                {
                    cb.onFailure(e);
                }


                @Override
                public void onSuccess(Map< String , String> response)
                {
                    try
                    {

                        // Access requires the response value "access" to parse as true; a missing
                        // value counts as denied.
                        if (Boolean.parseBoolean(response.get("access")))
                        {

                            // These shared properties tell the SNMP provider to use version 3 with
                            // MD5 authentication and the scheme's password, under the user name
                            // the server returned.
                            propInfo.put(PROP_SNMP_USERNAME, response.get("username"));
                            propInfo.put(PROP_SNMP_VERSION, 3);
                            propInfo.put(PROP_AUTHENTICATION, "MD5");
                            propInfo.put(PROP_AUTHENTICATION_PASSWORD, authenticationSchema.getPassword());
                            propInfo.put(PROP_PRIVACY, "");

                            // The tunnel channel gets the same user name and password as the
                            // properties so both sides of the tunnel agree.
                            finalChannel.setUsername(response.get("username"));
                            finalChannel.setAuthenticationPassword(authenticationSchema.getPassword());

                            MibConnection connection =
                                    new MibConnection(factory.initSNMPDataProvider(finalChannel, propInfo, docHelper),
                                                                    finalMib, (MibUtils.DataResource) propInfo.get(PROP_DATA_RESOURCE));
                            cb.onSuccess(connection);


                        }
                        else
                        {
                            cb.onFailure(new SQLInvalidAuthorizationSpecException("Access denied", STATE_28000));

                        }
                    }
                    catch (Exception ex)
                    {
                        // Failures creating the provider or connection also go to cb instead of
                        // escaping the login callback.
                        cb.onFailure(ex);
                    }
                }
            };
            tmpCh.login(loginCB);
        }
    }

    /**
     * Initializes the direct SNMP protocol over UDP or HTTP tunneled SNMP protocol
     *
     * @param protocol the protocol, e.g. udp
     * @param host the host IP address or host name
     * @param port the port number
     * @param factory the channel factory
     * @param finalMib the MIB
     * @param propInfo the connection properties
     * @param authenticationSchema the authentication information if any
     * @param docHelper the XML document helper
     * @return the connection, or null if access was denied
     * @throws SQLException throws when an error occurred
     */
    @GwtIncompatible
    private static MibConnection initSnmp (String protocol, String host, int port, ChannelFactory factory, Mib finalMib, Map propInfo, AuthenticationScheme authenticationSchema, XmlDocHelper docHelper) throws SQLException {
        try {
            ClientChannel tmpCh = null;
            switch (protocol)   {
            case "udp":

                // The "snmpFactory" property picks the UDP implementation; absent or any casing of
                // "snmp4j" uses SQLSyncSnmp4jDataProvider, which opens its own transport.
                String snmpVersion = propInfo.getOrDefault("snmpFactory", "snmp4j").toString();

                if (snmpVersion.equalsIgnoreCase("snmp4j")) {
                    return new MibConnection(new SQLSyncSnmp4jDataProvider(host, port, propInfo, docHelper),
                            finalMib, (MibUtils.DataResource) propInfo.get(PROP_DATA_RESOURCE));
                }

                // Any other snmpFactory value uses the factory's UDP channel with a native SNMP
                // session handler.
                ClientChannel ch = factory.createUDPChannel(host, port, propInfo);
                ch.setSessionHandler(factory.createNativeSnmpSessionHandler(new InetSocketAddress(host, port)));

                return new MibConnection(factory.initSNMPDataProvider(ch, propInfo, docHelper),
                        finalMib, (MibUtils.DataResource) propInfo.get(PROP_DATA_RESOURCE));
            case "http":
                tmpCh = factory.createChannel(host, port, false, propInfo);
                break;
            case "https":
                tmpCh = factory.createChannel(host, port, true, propInfo);
                break;
            default:
                throw new SQLFeatureNotSupportedException(UNSUPPORTED_PROTOCOL);
            }
            // A factory that yields no channel makes this method return null instead of failing.
            if (tmpCh == null) {
                return null;
            }

            tmpCh.setSessionHandler(factory.createSNMPoverHTTPSessionHandler(authenticationSchema));

            final SnmpOverHttpChannel finalChannel = new SnmpOverHttpChannel(tmpCh);
            finalChannel.setRequestBuilder(MibConnection::buildSnmpTunnelRequest);

            // The blocking login returns the server's response map, read for "access" and
            // "username".
            Map< String , String> response = tmpCh.login();
            if (!Boolean.parseBoolean(response.get("access"))) {
                // Denied access yields null, not an exception, as the method's javadoc states.
                return null;
            }

            propInfo.put(PROP_SNMP_USERNAME, response.get("username"));
            propInfo.put(PROP_SNMP_VERSION, 3);
            propInfo.put(PROP_AUTHENTICATION, "MD5");
            propInfo.put(PROP_AUTHENTICATION_PASSWORD, authenticationSchema.getPassword());
            propInfo.put(PROP_PRIVACY, "");

            finalChannel.setUsername(response.get("username"));
            finalChannel.setAuthenticationPassword(authenticationSchema.getPassword());

            return new MibConnection(factory.initSNMPDataProvider(finalChannel, propInfo, docHelper),
                    finalMib, (MibUtils.DataResource) propInfo.get(PROP_DATA_RESOURCE));
        } catch (Exception ex) {
            // Every failure, including SQL exceptions, is rewrapped with an empty message and the
            // original as cause.
            throw new SQLException("", ex);
        }
    }


    /** The HTTP request of the SNMP tunnel (SnmpOverHttpChannel): POST /snmp with the BER bytes. */
    private static MibMessage buildSnmpTunnelRequest(byte[] ber)
    {
        // The request goes to SnmpOverHttpChannel.URI with the BER bytes as a binary body.
        HttpTunnelMessage msg = new HttpTunnelMessage(SnmpOverHttpChannel.URI, ber);
        msg.setRequestProperty("content-type", "application/octet-stream");
        return msg;
    }


    private static void initMops(String protocol, String host, Integer port, ChannelFactory factory, final AsyncCallback<MibConnection> cb, XmlDocHelper docHelper, final Mib finalMib, Map<String , Object> propInfo, AuthenticationScheme authenticationScheme) throws Exception
    {
        // Channel creation happens in the caller's thread; initHTTPChannel throws SQL state 08001
        // on failure.
        ClientChannel mopsChannel = initHTTPChannel(protocol, factory, host, port, propInfo);

        if (mopsChannel != null)
        {
            Object authType = getAuthType(propInfo);

            Map<String , String> stringPropertyMap = initStringPropertyMap(propInfo);

            // The handler must be attached before the provider and login use the channel.
            ClientChannel.SessionHandler mopsSessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), authType, factory, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
            mopsChannel.setSessionHandler(mopsSessionHandler);
            SQLMopsDataProvider mopsDataProvider = new SQLAsyncMopsDataProvider(mopsChannel, docHelper, propInfo);
            // Name mappers and timeout/relogin settings are applied before the connection wraps
            // the provider.
            configureMopsChannelAndProvider(propInfo, mopsDataProvider, finalMib, mopsChannel);

            final MibConnection connection = new MibConnection(mopsDataProvider, finalMib, (MibUtils.DataResource)propInfo.get(PROP_DATA_RESOURCE));

            // The listener keeps the connection's session key current after each authentication,
            // including automatic relogins.
            mopsSessionHandler.setAuthenticationListener(m -> {
                connection.setSessionKey(m.get(PROP_SESSION_KEY));
            });

            // Metadata is loaded before login; a failure here ends the attempt without logging in.
            factory.loadMetaData(protocol,
                    host,
                    mopsChannel,
                    finalMib,
                            new AsyncCallback<Void>()
                            {
                                @Override
                                public void onFailure(Exception e)
                                {
                                    cb.onFailure(e);
                                }


                                @Override
                                public void onSuccess(Void t)
                                {
                                    // The same transformer is installed again after the Mib has
                                    // been filled from the server.
                                    connection.provider.setTransformer(connection.getSQLProcessor());
                                    // Login completion goes through ChannelLoginCB, which decides
                                    // whether a probe query is needed before reporting success.
                                    mopsChannel.login(new ChannelLoginCB(cb, authType, connection));
                                }
                            });
        }
    }


    private static void initJsonRpc(String protocol,
            String host,
            Integer port,
            ChannelFactory factory,
            final AsyncCallback<MibConnection> cb,
            XmlDocHelper docHelper,
            Map<String , Object> propInfo,
            AuthenticationScheme authenticationScheme) throws SQLException
    {
        // Asynchronous JSON-RPC runs in three steps: login here, the JSON spec request in
        // ChannelLoginCBJsonRpc, and provider and connection creation in JsonSpecCB.
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);

        if (channel != null)
        {
            Object authType = getAuthType(propInfo);

            Map<String , String> stringPropertyMap = initStringPropertyMap(propInfo);

            final ClientChannel.SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), authType, factory, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
            // Relogin is limited to the "/json_rpc" path, and timeouts are set before the handler
            // and login.
            configureTimeoutAndRelogin(propInfo, channel, "/json_rpc");
            channel.setSessionHandler(sessionHandler);

            channel.login(new ChannelLoginCBJsonRpc(cb, channel, propInfo, docHelper, sessionHandler));
        }
    }



    @GwtIncompatible
    private static MibConnection initJsonRpc(String protocol,
            String host,
            Integer port,
            ChannelFactory factory,
            XmlDocHelper docHelper,
            Map<String , Object> propInfo,
            AuthenticationScheme authenticationScheme) throws SQLException
    {
        // Blocking JSON-RPC: channel, handler, timeouts and provider are set up, then login, then
        // the JSON spec is loaded over the same channel.
        ClientChannel httpChannel = initHTTPChannel(protocol, factory, host, port, propInfo);


        Map<String , String> stringPropertyMap = initStringPropertyMap(propInfo);

        final ClientChannel.SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), getAuthType(propInfo), factory, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
        httpChannel.setSessionHandler(sessionHandler);
        configureTimeoutAndRelogin(propInfo, httpChannel, "/json_rpc");
        SQLSyncJsonRpcDataProvider dataProvider = new SQLSyncJsonRpcDataProvider(httpChannel, docHelper, propInfo);
        Map< String , String> map;
        try{

            map = httpChannel.login();
        }
        catch(LoginException ex)
        {
            // Login failures are mapped to SQLSTATEs: authorization 28000, receive 08M10, and any
            // other type a plain SQLException that names the type.
            switch (ex.getType())
            {
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                default:
                    throw new SQLException("Exception occured on login, type is: " + ex.getType(), ex);
            }
        }
        
        // The spec is fetched only after a successful login; the base ChannelFactory returns null
        // here.
        dataProvider.setJsonSpecProvider(factory.loadJsonRpcData(protocol, host, httpChannel));

        JsonSpecMetaDataChangedListener metaDataChangedListener = (JsonSpecMetaDataChangedListener)propInfo.get(PROP_META_DATA_CHANGED_LISTENER);
        if (metaDataChangedListener != null)
        {
            dataProvider.addJsonSpecMetaDataChangedListener(metaDataChangedListener);
        }

        // No Mib is passed, because the constructor takes the metadata from the JSON-RPC provider
        // itself.
        MibConnection connection = new MibConnection(dataProvider, null, (MibUtils.DataResource)propInfo.get(PROP_DATA_RESOURCE));
        connection.provider.setTransformer(connection.getSQLProcessor());
        // The methods are stored as one string, e.g. two methods a and b give "[a, b]".
        connection.clientInfo.put("methods", Arrays.deepToString(dataProvider.metaData.getMethods().toArray(new String[0])));

        // The first session key comes from the login response; the listener below replaces it
        // after later authentications.
        connection.setSessionKey(map.get(PROP_SESSION_KEY));
        sessionHandler.setAuthenticationListener(m -> {
            connection.setSessionKey(m.get(PROP_SESSION_KEY));
        });

        return connection;
    }


    @GwtIncompatible
    private static MibConnection initMops(String protocol, String host, Integer port, ChannelFactory factory, XmlDocHelper docHelper, Mib finalMib, Map<String , Object> propInfo, AuthenticationScheme authenticationScheme) throws SQLException
    {
        // Blocking MOPS: the channel and provider are set up, metadata is loaded synchronously,
        // then login runs.
        ClientChannel mopsChannel = initHTTPChannel(protocol, factory, host, port, propInfo);

            Map<String , String> stringPropertyMap = initStringPropertyMap(propInfo);

            final ClientChannel.SessionHandler sessionHandler = initMopsSessionHandler(getAuthFormat(propInfo), getAuthType(propInfo), factory, authenticationScheme, getApplicationName(propInfo), stringPropertyMap);
            mopsChannel.setSessionHandler(sessionHandler);
            SQLMopsDataProvider mopsDataProvider = new SQLSyncMopsDataProvider(mopsChannel, docHelper, propInfo);
            configureMopsChannelAndProvider(propInfo, mopsDataProvider, finalMib, mopsChannel);

        MibConnection connection = new MibConnection(mopsDataProvider, finalMib, (MibUtils.DataResource)propInfo.get(PROP_DATA_RESOURCE));

            // Metadata errors such as 307, 404 or unparsable XML are thrown before any login
            // attempt.
            factory.loadMetaData(protocol,
                    host,
                    mopsChannel,
                    finalMib);
            // Reinstalls the transformer after the Mib has been filled, as the asynchronous MOPS
            // path does.
            connection.provider.setTransformer(connection.getSQLProcessor());
            sessionHandler.setAuthenticationListener(m -> {
            connection.setSessionKey(m.get(PROP_SESSION_KEY));
        });

        try{

            // The login response is not stored, so clientInfo stays empty on this path.
            mopsChannel.login();
            return connection;

        }
        catch(LoginException ex)
        {
            // Same mapping as JSON-RPC except that other login failure types produce a message
            // without the type.
            switch (ex.getType())
            {
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                default:

                    throw new SQLException("Exception occured on login");
            }
        }
    }


    /**
     * Any failure, including an unsupported protocol, is replaced by
     * SQLTransientConnectionException with state 08001, and the original exception is not
     * attached.
     */
    private static ClientChannel initHTTPChannel(String protocol, ChannelFactory factory, String host, Integer port, Map<String , Object> propInfo) throws SQLException
    {
        try
        {
        ClientChannel mopsChannel;
        switch (protocol)
        {
        case "http":
            // A null port means the standard port, e.g. http gives PortConstants.HTTP_PORT and
            // https gives PortConstants.HTTPS_PORT.
            mopsChannel = factory.createChannel(host, port == null ? PortConstants.HTTP_PORT : port, false, propInfo);
            break;
        case "https":
            mopsChannel = factory.createChannel(host, port == null ? PortConstants.HTTPS_PORT : port, true, propInfo);
            break;
        default:
            throw new SQLFeatureNotSupportedException("Protocol is not supported: " + protocol);
        }
            return mopsChannel;
        }
        catch (Exception ex)
        {
            throw new SQLTransientConnectionException("Cannot establish the connection", STATE_08001);
        }
        
    }
    
        
    private static Object getAuthType(Map<String , Object> propInfo)
    {
        // The value is returned uncast; initMopsSessionHandler and setupHttpConnection compare it
        // with String.equals, so only String values can match.
        return propInfo.get(PROP_AUTH_TYPE);
    }
    
    private static Object getAuthFormat(Map<String , Object> propInfo)
    {
        // Passed through untouched to createMOPSSessionHandler.
        return propInfo.get(PROP_AUTH_FORMAT);
    }

    private static String getApplicationName(Map<String , Object> propInfo)
    {
        Object appName = propInfo.get(PROP_APP_NAME);
        // Any non-null value is used through toString; absent gives "other".
        String applicationName = appName == null ? "other" : appName.toString();
        return applicationName;
    }


    /**
     * An explicit NameMapper is applied first and a "bl" mapper second, so "bl" wins for the
     * provider and is also set on the Mib.
     */
    private static void configureMopsChannelAndProvider(Map<String , Object> propInfo, SQLMopsDataProvider mopsDataProvider, Mib finalMib, ClientChannel mopsChannel) throws NumberFormatException
    {

        if (propInfo.get(PROP_NAME_MAPPER) != null)
        {
            mopsDataProvider.setNameMapper((NameMapper) propInfo.get(PROP_NAME_MAPPER));
        }

        Object bl = propInfo.get(PROP_BL);
        if (bl != null)
        {
            NameMapper nameMapper = BLNameMapper.create(bl.toString());
            mopsDataProvider.setNameMapper(nameMapper);
            finalMib.setNameMapper(nameMapper);
        }

        // MOPS relogin is limited to the "/mops_data" path.
        configureTimeoutAndRelogin(propInfo, mopsChannel, "/mops_data");
    }

    private static void configureTimeoutAndRelogin(Map<String , Object> propInfo, ClientChannel mopsChannel, String uri)
            throws NumberFormatException
    {
        Object autoRelogin = propInfo.get(PROP_AUTO_RELOGIN);
        // Relogin applies to the single given path; "false" in any casing switches it off, any
        // other non-null value that does not parse as true also does.
        mopsChannel.setAutoRelogin(autoRelogin == null ? true : Boolean.parseBoolean(autoRelogin.toString()), new String[] { uri });

        Object loginTimeout = propInfo.get(PROP_LOGIN_TIMEOUT);

        // Seconds become milliseconds, e.g. loginTimeout "30" gives 30000 ms; a non-numeric value
        // throws NumberFormatException.
        mopsChannel.setLoginTimeout(1000 * (loginTimeout != null ? Integer.parseInt(loginTimeout.toString()) : DEFAULT_LOGIN_TIMEOUT_SEC));

        Object logoutTimeout = propInfo.get(PROP_LOGOUT_TIMEOUT);

        // Absent gives 5 × 1000 = 5000 ms.
        mopsChannel.setLogoutTimeout(1000 * (logoutTimeout != null ? Integer.parseInt(logoutTimeout.toString()) : DEFAULT_LOGOUT_TIMEOUT_SEC));
    }

    private static ClientChannel.SessionHandler initMopsSessionHandler(Object authFormat, Object authType, ChannelFactory factory, AuthenticationScheme authenticationScheme, String applicationName, Map<String , String> stringPropertyMap) throws SQLException
    {
        ClientChannel.SessionHandler mopsSessionHandler;
        // The comparison is exact and case-sensitive: "mops" or absent selects MOPS, while "MOPS"
        // falls through to the error.
        if (authType == null || MOPS_AUTH_TYPE.equals(authType))
        {
            mopsSessionHandler = factory.createMOPSSessionHandler(
                    authFormat,
                    authenticationScheme,
                    applicationName,
                    stringPropertyMap);
            
        }
        else if (BASIC_AUTH_TYPE.equals(authType))
        {
            mopsSessionHandler = factory.createBasicAuthenticationHandler(authenticationScheme);
        }
        else
        {
            // Any value other than absent, "mops" or "basic" stops the connection before login.
            throw new SQLException("authType not supported: [" + authType + "]");
        }
        return mopsSessionHandler;
    }

    private static Map<String , String> initStringPropertyMap(Map<String , Object> propInfo)
    {
        // Only entries whose key and value are both Strings are copied, e.g. connectTimeout given
        // as Integer 30 is skipped while "30" from the URL is kept.
        Map<String , String> stringPropertyMap = new HashMap<>();
        Iterator it1 = propInfo.entrySet().iterator();
        while (it1.hasNext())
        {
            Map.Entry entry = (Map.Entry) it1.next();
            if (entry.getKey() instanceof String && entry.getValue() instanceof String)
            {
                stringPropertyMap.put((String) entry.getKey(), (String) entry.getValue());
            }
        }
        return stringPropertyMap;
    }

    /**
     * Second step of asynchronous JSON-RPC: after login, requests the JSON spec and hands the
     * login response on to JsonSpecCB.
     */
    private static class ChannelLoginCBJsonRpc implements AsyncCallback<Map<String , String>>
    {

        private final ClientChannel channel;

        private final AsyncCallback<MibConnection> cb;

        private final Map<String , Object> propInfo;

        private final XmlDocHelper docHelper;

        private final ClientChannel.SessionHandler sessionHandler;

        private ChannelLoginCBJsonRpc(AsyncCallback<MibConnection> cb,
                ClientChannel channel,
                Map<String , Object> propInfo,
                XmlDocHelper docHelper,
                ClientChannel.SessionHandler sessionHandler)
        {
            this.channel = channel;
            this.cb = cb;
            this.propInfo = propInfo;
            this.docHelper = docHelper;
            this.sessionHandler = sessionHandler;
        }
        

        @Override
        public void onFailure(Exception e)
        {
            // Login failures go straight to the caller's callback.
            cb.onFailure(e);
        }


        @Override
        public void onSuccess(Map<String , String> t)
        {
           
            try
            {
                // Requests GET /json_spec with a JSON content type over the now logged-in channel.
                HttpTunnelMessage sendMsg = new HttpTunnelMessage(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/json_spec"));
                sendMsg.setRequestProperty("content-type", "application/json");
                channel.sendRequest(sendMsg, new JsonSpecCB(cb, propInfo, channel, docHelper, sessionHandler, t));

            }
            catch(Exception ex)
            {
                // Errors building or sending the spec request go to cb instead of escaping the
                // login callback.
                cb.onFailure(ex);
            }
        }
             

    }


    /**
     * Third step of asynchronous JSON-RPC: turns the spec response into a provider and a
     * connection.
     */
    private static class JsonSpecCB implements RequestCallback
    {

        private final AsyncCallback<MibConnection> cb;

        private final Map<String , Object> propInfo;

        private final ClientChannel channel;

        private final XmlDocHelper docHelper;

        private final ClientChannel.SessionHandler sessionHandler;

        /**
         * Login response from the first step, copied into clientInfo and read for the session key.
         */
        private final Map<String , String> response;

        private JsonSpecCB(AsyncCallback<MibConnection> cb,
                Map<String , Object> propInfo,
                ClientChannel channel,
                XmlDocHelper docHelper,
                ClientChannel.SessionHandler sessionHandler,
                Map<String , String> t)
        {
            this.cb = cb;
            this.propInfo = propInfo;
            this.channel = channel;
            this.docHelper = docHelper;
            this.sessionHandler = sessionHandler;
            this.response = t;
        }


        @Override
        public void onResponseReceived(Request request, Response response)
        {

            try
            {

                // The asynchronous provider reuses the logged-in channel.
                SQLJsonRpcDataProvider dataProvider = new SQLAsyncJsonRpcDataProvider(channel, docHelper, propInfo);

                // The spec must be set before the connection is created, because the constructor
                // takes the provider's metadata.
                dataProvider.setJsonSpecProvider(new String(response.getText()));
                                
                JsonSpecMetaDataChangedListener metaDataChangedListener = (JsonSpecMetaDataChangedListener)propInfo.get(PROP_META_DATA_CHANGED_LISTENER);
                if (metaDataChangedListener != null)
                {
                    dataProvider.addJsonSpecMetaDataChangedListener(metaDataChangedListener);
                }

                MibConnection connection = new MibConnection(dataProvider, null, (MibUtils.DataResource)propInfo.get(PROP_DATA_RESOURCE));
                connection.clientInfo.put("methods", Arrays.deepToString(dataProvider.metaData.getMethods().toArray(new String[0])));
                // Login entries are added after "methods", so a login entry named "methods"
                // replaces the method list.
                connection.clientInfo.putAll(this.response);
                connection.setSessionKey(this.response.get(PROP_SESSION_KEY));
               
                // Later authentications, such as automatic relogins, update the session key
                // through this listener.
                sessionHandler.setAuthenticationListener(m -> {
                    connection.setSessionKey(m.get(PROP_SESSION_KEY));
                });

                cb.onSuccess(connection);

            }
            catch (IOException | SQLException ex)
            {
                // Only IOException and SQLException are reported through cb; other exceptions
                // leave this callback.
                cb.onFailure(ex);
            }
        }


        @Override
        public void onError(Request request, Exception exception)
        {
            // Transport errors of the spec request go to the caller unchanged.
            cb.onFailure(exception);
        }

    }
    


    /**
     * Returns the configuration that we need to enable or disable the security options
     *
     * @param propInfo the properties
     * @return true if the security is disabled, false otherwise
     */
    public static boolean getDisableSecurityConfiguration(Map<String , Object> propInfo) {
        // The stored value's string form must be "true" ignoring case, e.g. "TRUE" gives true
        // while "yes" or "1" give false.
        return Boolean.parseBoolean(propInfo.getOrDefault(PROP_DISABLE_SECURITY, false).toString());

    }
    

    /**
     * Returns the connect timeout
     * 
     * @param propInfo properties where you can found the timeout
     * @return the connect timeout in milliseconds
     */
    public static int getConnectTimeoutMs(Map<String , Object> propInfo)
    {
        // Accepts a String or number of seconds, e.g. "10" gives 10000 ms; absent gives 60 × 1000
        // = 60000 ms; non-numeric text throws NumberFormatException.
        return Integer.parseInt(propInfo.getOrDefault(PROP_CONNECT_TIMEOUT,
                DEFAULT_CONNECT_TIMEOUT_SEC).toString()) * 1000;
    }


    private static void initTelnet(String host,
                                   Integer port,
                                   ChannelFactory factory,
                                   AsyncCallback<MibConnection> cb,
                                   XmlDocHelper docHelper,
                                   Mib finalMib,
                                   Map<String , Object> propInfo,
                                   String username,
                                   byte[] password) throws Exception
    {
        // Connects and logs in synchronously, then defers only the delivery of the connection.
        runAsync(initTelnet(host, port, factory, docHelper, finalMib, propInfo, username, password), cb);

    }
    
    /**
     * Initializes the telnet protocol
     *
     * @param host the host IP address or host name
     * @param port the port number
     * @param username the username if any
     * @param password the password
     * @param propInfo the connection properties
     * @return the connection
     * @throws SQLException thrown if a connection occurred
     */
    private static MibConnection initTelnet(String host,
            Integer port,
            ChannelFactory factory,
            XmlDocHelper docHelper,
            Mib finalMib,
            Map<String , Object> propInfo,
            String username,
            byte[] password) throws SQLException
    {
        try
        {
            // The port is folded into the host string, e.g. host "dev" and port 2323 give
            // "dev:2323".
            if (port != null)
            {
                host += ":" + port;
            }
            // CLI connections get no Mib and no data resource.
            return new MibConnection(factory.initCLIDataProvider(host, username, password, docHelper, propInfo), null, null);
        }
        catch (Exception ex)
        {
            // Every failure becomes state 08001 without the original exception.
            throw new SQLTransientConnectionException("Cannot establish the connection", STATE_08001);
        }
    }


    private static void initSSH(String host,
        Integer port,
        ChannelFactory factory,
        AsyncCallback<MibConnection> cb,
        XmlDocHelper docHelper,
        Map<String , Object> propInfo,
        String username,
        byte[] password) throws Exception
    {
        // Connects synchronously in the caller's thread, then defers delivery of the result.
        runAsync(initSSH(host, port, factory, docHelper, propInfo, username, password), cb);
    }
    

    /**
     * Initializes the SSH protocol
     *
     * @param host the host IP address or host name
     * @param username the username if any
     * @param port the port number
     * @param password the password
     * @param propInfo the connection properties
     * @return the connection
     * @throws SQLException thrown if a connection occurred
     */
    private static MibConnection initSSH(String host,
            Integer port,
            ChannelFactory factory,
            XmlDocHelper docHelper,
            Map<String , Object> propInfo,
            String username,
            byte[] password) throws SQLException
    {
        try
        {
            // A null port is passed on so the factory can choose the SSH default.
            return new MibConnection(factory.initCLIDataProviderSSH(host, username,
                                                port, password, docHelper, propInfo), null, null);
           

        }
        catch (Exception ex)
        {
            // Unlike telnet, the original exception, including the security check's SQLException,
            // is kept as the cause.
            throw new SQLException(ex);
        }
    }


    private static void initHttp(String protocol,
                                 String host,
                                 Integer port,
                                 ChannelFactory factory,
                                 AsyncCallback<MibConnection> cb,
                                 XmlDocHelper docHelper,
                                 Mib finalMib,
                                 Map propInfo,
                                 String username,
                                 byte[] password) throws Exception
    {
        // Asynchronous plain HTTP(S): channel, authentication and provider are set up, then login
        // completes through ChannelLoginCB.
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);

        if (channel != null)
        {
            Object authType = getAuthType(propInfo);
            ClientChannel.SessionHandler sessionHandler = null;
            initStringPropertyMap(propInfo);
            
            // The handler argument is always null here, so only a handler created inside
            // setupHttpConnection is attached.
            setupHttpConnection(authType, username, sessionHandler, factory, channel, password);
            MibConnection connection = createHttpDataProvider(channel, docHelper, propInfo, finalMib);

            // With authType absent, ChannelLoginCB reports success right after login; with "basic"
            // it first runs a probe query.
            channel.login(new ChannelLoginCB(cb, authType, connection));
        }
    }


    private static void setupHttpConnection(Object authType,
            String username,
            final ClientChannel.SessionHandler sessionHandler,
            ChannelFactory factory,
            ClientChannel channel,
            byte[] password) throws SQLException
    {
        // The parameter only supplies the starting value; a new handler is assigned to the local
        // copy.
        ClientChannel.SessionHandler sessionHandler_ = sessionHandler;
        if (authType == null)
        {
            // Without authType and without a username no handler is attached, so the channel runs
            // without authentication.
            if (username != null)
            {
                sessionHandler_ = factory.createBasicAuthenticationHandler(new AuthenticationScheme(username, password));
            }
        }
        else if (BASIC_AUTH_TYPE.equals(authType))
        {
            // "basic" builds a handler even when username is null.
            sessionHandler_ = factory.createBasicAuthenticationHandler(new AuthenticationScheme(username, password));
        }
        else
        {
            // Only absent or "basic" are accepted for plain HTTP; "mops" is rejected here.
            throw new SQLException("authType not supported: [" + authType + "]");
        }
        
        if (sessionHandler_ != null)
        {
            channel.setSessionHandler(sessionHandler_);
        }
    }


    private static MibConnection createHttpDataProvider(ClientChannel channel,
            XmlDocHelper docHelper,
            Map propInfo,
            Mib finalMib) throws NumberFormatException
    {
        // The asynchronous provider gets relogin limited to the empty path and no data resource.
        SQLHTTPDataProvider httpProvider = new SQLAsyncHttpDataProvider(channel, docHelper, propInfo);
        configureTimeoutAndRelogin(propInfo, channel, "");
        MibConnection connection = new MibConnection(httpProvider, finalMib, null);
        return connection;
    }


    @GwtIncompatible
    private static MibConnection initHttp(String protocol,
                                          String host,
                                          Integer port,
                                          ChannelFactory factory,
                                          XmlDocHelper docHelper,
                                          Mib finalMib,
                                          Map propInfo,
                                          String username,
                                          byte[] password) throws SQLException
    {
        // Blocking plain HTTP(S): channel, authentication and provider are set up, then the
        // blocking login runs.
        ClientChannel channel = initHTTPChannel(protocol, factory, host, port, propInfo);

            Object authType = getAuthType(propInfo);
            ClientChannel.SessionHandler sessionHandler = null;
            
            setupHttpConnection(authType, username, sessionHandler, factory, channel, password);
            // The provider is created before the timeouts are configured; the connection is
            // returned only if the login below succeeds.
            MibConnection connection = new MibConnection(new SQLSyncHttpDataProvider(channel, docHelper, propInfo), finalMib, null);
            configureTimeoutAndRelogin(propInfo, channel, "");


        try{

            channel.login();
            return connection;

        }
        catch(LoginException ex)
        {
            // Login failures are mapped to SQLSTATEs: authorization 28000, receive 08M10,
            // otherwise a generic SQLException.
            switch (ex.getType())
            {
                case AUTHORIZATION_FAILED:
                    throw new SQLInvalidAuthorizationSpecException("", STATE_28000);
                case RECEIVE:
                    throw new SQLTransientConnectionException("", STATE_08M10);
                default:

                    throw new SQLException("Exception occured on login");
            }
        }
    }


    /**
     * Completes the asynchronous MOPS and HTTP logins; for authType other than absent or "mops",
     * success waits for a probe query.
     */
    private static class ChannelLoginCB implements AsyncCallback<Map<String ,  String>>
    {

        private final AsyncCallback<MibConnection> cb;

        private final Object authType;

        private final MibConnection connection;

        private ChannelLoginCB(AsyncCallback<MibConnection> cb, Object authType, MibConnection connection)
        {
            this.cb = cb;
            this.authType = authType;
            this.connection = connection;
        }


        @Override
        public void onFailure(Exception e)
        {
            cb.onFailure(e);
        }


        @Override
        public void onSuccess(Map<String ,  String> t)
        {
            // For "basic" and other non-MOPS types the connection is reported only after a query
            // through it succeeds.
            if (authType != null && !MOPS_AUTH_TYPE.equals(authType))
            {
                MibStatement.SelectCB dataLoginCB = new MibStatement.SelectCB()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        ChannelLoginCB.this.cb.onFailure(e);
                    }
    
                    @Override
                    public void onOk(List<NavigableResultSet> result)
                    {
                        ChannelLoginCB.this.cb.onSuccess(ChannelLoginCB.this.connection);
                    }
                };
    
                // JSON-RPC providers are probed with a system uptime call, all others with sysName
                // from SNMPv2_MIB.system.
                String query = (connection.provider instanceof SQLJsonRpcDataProvider) ? 
                        "select * from [systemUtility.status.systemUptime.get]" :
                        "select sysName from SNMPv2_MIB.system";
                // The query result is discarded; only success or failure of the query matters.
                connection.createStatement().executeQuery(query, dataLoginCB);
            }
            else
            {
                // For MOPS or absent authType the login response replaces all client info before
                // success is reported.
                connection.clientInfo.clear();
                connection.clientInfo.putAll(t);
                cb.onSuccess(connection);
            }
        }
    }

    /**
     * Callbacks fired by the asynchronous close after the caller's own callback.
     */
    public interface ConnectionListener
    {

        void closed();


        void closeFailure(Exception e);
    }



    private static void runAsync(MibConnection connection, AsyncCallback<MibConnection> cb)
    {
        // The transformer is installed again just before the deferred success, so the provider has
        // it when the caller receives the connection.
        connection.provider.setTransformer(connection.getSQLProcessor());
        // Deferral means the callback runs after getConnection has returned, not inside it.
        Scheduler.get().scheduleDeferred(new OnSuccessRunnable<>(cb, connection));
    }
    
    
    private static void runAsync(final Exception finalException, AsyncCallback<MibConnection> cb)
    {
        // Failures are deferred the same way as successes.
        Scheduler.get().scheduleDeferred(new OnFailureRunnable(cb, finalException));
    }


    public Mib getMib()
    {       
        // The Mib comes from the transformer's metadata and may be empty for CLI connections.
        return sqlTransformer.getMib();
    }


    public void loadMib(String... mibNames) throws MibException
    {
        try
        {
            // Loading goes through the connection's metadata; SQL failures are converted to
            // MibException with the original as cause.
            sqlTransformer.getMetaData().load(mibNames);
        }
        catch (SQLException ex)
        {
            throw new MibException(ex);
        }
    }


    public MibStatement createStatement()
    {
        // Each call returns a new statement sharing this connection's provider and transformer.
        return new MibStatement(this, provider, sqlTransformer);
    }


    public PreparedMibStatement prepareStatement(String statement) throws SQLException
    {
        // The SQL text is handed over at creation; parameters are bound on the returned statement.
        return new PreparedMibStatement(this, provider, sqlTransformer, statement);
    }


    @GwtIncompatible
    public void close() throws Exception
    {
        // Providers with synchronous access are closed directly, and closed is set only if that
        // close does not throw.
        if (provider.supportsSyncAccess())
        {
            provider.close();
            closed = true;
        }
        else
        {
            // Otherwise the asynchronous close is used with a SyncCallback, whose run method is
            // called afterwards.
            SyncCallback syncCB = new SyncCallback();
            close(syncCB);
            syncCB.run();
        }
    }


    /**
     * Closes this connection asynchronously.
     * 
     * @param cb the callback called when closing has finished
     */
    public void close(AsyncCallback cb)
    {
        // Set before the provider reports, so isClosed is true even if closing then fails.
        closed = true;
        provider.close(new AsyncCallback()
        {
            @Override
            public void onFailure(Exception e)
            {
                cb.onFailure(e);
                // The caller's callback runs first, then each listener in registration order.
                listeners.forEach(connectionListener -> connectionListener.closeFailure(e));
            }


            @Override
            public void onSuccess(Object t)
            {
                cb.onSuccess(t);
                listeners.forEach(connectionListener -> connectionListener.closed());
            }
        });
    }


    /**
     * Adds the connection listener
     * 
     * @param listener the Connection listener
     */
    public void addConnectionListener(ConnectionListener listener)
    {
        // Listeners are kept in a list, so one added twice is notified twice.
        listeners.add(listener);
    }


    /**
     * Removes the connection listener
     * 
     * @param listener the Connection listener
     * @return true if the listener was removed, false otherwise
     */
    public boolean removeConnectionListener(ConnectionListener listener)
    {
        // Removes only the first occurrence of a listener added more than once.
        return listeners.remove(listener);
    }


    
    /**
     * Returns the session key
     *
     * @return the session key if any, null otherwise
     */
    public String getSessionKey()
    {
        // Returns null until a login response or authentication listener has supplied a key.
        return (String)sessionKey;
    }


    /**
     * Sets the session key when authentication okay
     *
     * @param sessionKey the session key
     */
    private void setSessionKey(Object sessionKey)
    {
        // Private; called only from login handling and authentication listeners.
        this.sessionKey = sessionKey;        
    }
    
    /**
     * Carries a callback and its result into Scheduler.scheduleDeferred so onSuccess runs later.
     */
    private static class OnSuccessRunnable<T> implements Runnable
    {
        private final AsyncCallback<T> asyncCallback;

        private final T arg;

            

        OnSuccessRunnable(AsyncCallback<T> asyncCallback, T arg)
        {
            this.asyncCallback = asyncCallback;
            this.arg = arg;
        }


        @Override
        public void run()
        {
            
            asyncCallback.onSuccess(arg);
        }
    }

    /**
     * Carries a callback and an exception into Scheduler.scheduleDeferred so onFailure runs later.
     */
    private static class OnFailureRunnable implements Runnable
    {
        private final AsyncCallback<?> asyncCallback;

        private final Exception finalException;


        OnFailureRunnable(AsyncCallback<?> asyncCallback, Exception finalException)
        {
            this.asyncCallback = asyncCallback;
            this.finalException = finalException;
        }


        @Override
        public void run()
        {
            asyncCallback.onFailure(finalException);
        }
    }
}
