/*
 * Implements a JDBC Connection on top of a MibConnection. The constructor reads loader options
 * from the properties parsed out of the URL and a few objects from the caller's map. It fills one
 * Mib from an XML file, a directory and classpath resources, and can parse an OCF file into
 * tables. It then builds an AuthenticationScheme and opens the MibConnection, plus a
 * DefaultDatabaseMetaData over the same Mib. Statements, commit, close, validity and client info
 * delegate to that connection; transaction and catalog settings are ignored or report fixed
 * values, and most other methods log and throw.
 */
package hmi.network.sql.impl;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.base.utils.DatabaseURL;
import hmi.network.mib.Mib;
import hmi.network.mib.MibDataResource;
import hmi.network.mib.MibException;
import hmi.network.mib.MibLoader;
import hmi.network.mib.MibResource;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.table.LogoutException;
import hmi.network.mib.table.MibTable;
import hmi.network.ocf.OCFConfig;
import hmi.network.ocf.OcfParser;
import hmi.network.sql_lite.MibConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * Package-private, so only code in this package creates it; both fields are assigned only at the
 * end of a successful constructor and never reassigned by the code shown.
 */
class DefaultConnection implements Connection {

    /**
     * SQLState values used when the constructor fails: 08M01 for IOException, 08M02 for
     * MibException, 08M03 for parse or validation errors, 08M04 for NotConvertableException and
     * 08M05 for an OCF product id that is refused; all fall in the standard 08
     * connection-exception class.
     */
    private static final String STATE_08M01 = "08M01";
    private static final String STATE_08M02 = "08M02";
    private static final String STATE_08M03 = "08M03";
    private static final String STATE_08M04 = "08M04";
    private static final String STATE_08M05 = "08M05";
    /**
     * Every unsupported method writes an empty warning here before throwing, so the log shows only
     * that something unsupported was hit.
     */
    private final static Logger LOGGER = Logger.getLogger("SQL");
    /**
     * These keys are looked up in the properties parsed from the URL, not in the map handed to the
     * constructor.
     */
    public static final String PROP_OCF_FILE = "OCF_FILE";
    public static final String PROP_MIB_DIR = "MIB_DIR";
    public static final String PROP_USE_FIRST_FOUND_MIB = "useFirstFoundMib";
    public static final String PROP_LAZY_MIB_PATH = "LAZY_MIB_PATH";
    public static final String PROP_MIB_RESOURCE_ON_DEMAND = "DEMAND_MIB_RESOURCE";
    public static final String PROP_MIB_SINGLE_THREADED_LOADING = "MIB_LOADING_SINGLE_THREADED";
    public static final String PROP_INTERNAL_MIBS = "INTERNAL_MIBS";
    /**
     * Path of an XML file that is loaded into the Mib before any MIB directory.
     */
    private static final String PROP_MIB_XML_PATH = "MIB-XML";
    /**
     * Built once from the same Mib and user as the connection; getMetaData hands out this single
     * instance.
     */
    private DefaultDatabaseMetaData databaseMetaData;
    /**
     * Every statement, commit, close, validity and client-info call goes through this one
     * connection.
     */
    private MibConnection sqlLiteConnection;

    /*
     * Hinweis: aktuell bekommen wir properties in beiden varianten
     */
    DefaultConnection(String url, Properties properties) throws SQLException {
        // Properties is a Hashtable<Object,Object>, so the raw cast lets it reach the Map
        // constructor unchanged; lookups there use the same String keys.
        this(url, (Map) properties);
    }

    /**
     * Steps run in a fixed order: pick the Mib, load XML, load the directory, load internal MIBs,
     * set resources, parse the OCF, build authentication, open the connection, then build
     * metadata; each load adds to the same Mib the later steps read.
     */
    DefaultConnection(String url, Map<String, Object> properties) throws SQLException {
        try {
            // The URL's properties supply every loader option and the sessionKey; its user and
            // password part supplies credentials.
            final DatabaseURL databaseURL = new DatabaseURL(url);
            final String mibDir = databaseURL.getProperties().getProperty(PROP_MIB_DIR);
            final String internalMibDir = databaseURL.getProperties().getProperty(PROP_INTERNAL_MIBS);
            final String lazyMibPath = databaseURL.getProperties().getProperty(PROP_LAZY_MIB_PATH);
            final String demandResourceMibPath = databaseURL.getProperties().getProperty(PROP_MIB_RESOURCE_ON_DEMAND);
            final String singleThreaded = databaseURL.getProperties().getProperty(PROP_MIB_SINGLE_THREADED_LOADING);
            final String mibXML = databaseURL.getProperties().getProperty(PROP_MIB_XML_PATH);
            // A caller can pass a preloaded Mib under "mib" so it is shared; a null map or a
            // missing entry gives a new empty Mib.
            Mib mib = properties != null ? (Mib) properties.get("mib") : new Mib();
            if (mib == null) {
                mib = new Mib();
            }
            if (mibXML != null) {
                // Any failure here, including a missing file, becomes a plain SQLException rather
                // than one of the 08M states, and it leaves the outer catch blocks untouched.
                try (InputStream xmlStream = new FileInputStream(mibXML)) {
                    new MibLoader(mib).loadXML(new InputSource[]{new InputSource(xmlStream)});
                } catch (Exception ex) {
                    throw new SQLException(ex);
                }
            }
            // Map handed to MibConnection; only trustManager, pg-channel, mib, resource and
            // ocf.tables are put in it, so other caller entries never reach the connection.
            Map<String, Object> props = new HashMap<>();
            String user = null;
            String password = null;
            Object auth = null;
            if (properties != null) {
                Object trustManager = properties.get("trustManager");
                if (trustManager != null) {
                    props.put("trustManager", trustManager);
                }
                // Kept aside; when present it replaces the default scheme below, so it must be an
                // AuthenticationScheme.
                auth = properties.get("authentication");
                Object pgChannel = properties.get("pg-channel");
                if (pgChannel != null) {
                    props.put("pg-channel", pgChannel);
                }
            }
            // Credentials come only from the URL, and they are later written over whatever the
            // caller's scheme holds.
            if (databaseURL.isUsernameSet()) {
                user = databaseURL.getUsername();
            }
            if (databaseURL.isPasswordSet()) {
                password = databaseURL.getPassword();
            }
            // Boolean.parseBoolean enables this only for a case-insensitive "true"; a value such
            // as "yes" or "1" leaves it false.
            boolean ignoreMultipleMibDefintions = false;
            final Object useFirstFoundMib = databaseURL.getProperties().get(PROP_USE_FIRST_FOUND_MIB);
            if (useFirstFoundMib != null && Boolean.parseBoolean(useFirstFoundMib.toString())) {
                ignoreMultipleMibDefintions = true;
            }
            if (mibDir != null) {
                MibLoader loader = new MibLoader(mib);
                // Applied only when the key is present, so otherwise the loader keeps its own
                // default.
                if (singleThreaded != null) {
                    loader.setSingleThreaded(Boolean.parseBoolean(singleThreaded));
                }
                if (ignoreMultipleMibDefintions) {
                    loader.setIgnoreMultipleMibDefintions(ignoreMultipleMibDefintions);
                }
                loader.loadMibs(mibDir);
            }
            // Runs after the directory load, so classpath MIBs are added to a Mib that may already
            // hold directory MIBs.
            if (internalMibDir != null) {
                loadInternalMibs(mib, internalMibDir);
            }
            // Same Mib instance the OCF parser and the metadata use.
            props.put("mib", mib);

            if (lazyMibPath != null) { // the lazyMibPath is a indicator for a default external repository
                props.put("resource", new MibDataResource(mib, lazyMibPath));
            }
            // If both LAZY_MIB_PATH and DEMAND_MIB_RESOURCE are set, this later put replaces the
            // lazy resource under "resource".
            if (demandResourceMibPath != null) {
                props.put("resource", new MibResource(new String[]{demandResourceMibPath}));
            }
            Object ocf_file = databaseURL.getProperties().get(PROP_OCF_FILE);
            if (ocf_file != null) {
                // The tables are parsed against the already loaded Mib, with a MibResource built
                // from the DEMAND_MIB_RESOURCE value as given.
                props.put("ocf.tables", loadOCF(mib, ocf_file.toString(), new MibResource(new String[]{demandResourceMibPath})));
            }
            AuthenticationScheme authentication = new AuthenticationScheme(user, password == null ? null : password.getBytes());

            // The scheme in use is the caller's "authentication" object if there is one, otherwise
            // a fresh empty one. User and password from the URL are then set on it, so they win.
            // The password goes in via String.getBytes(), which uses the platform default charset.
            if (auth != null) {
                authentication = (AuthenticationScheme) auth;
            } else {
                authentication = new AuthenticationScheme();
            }
            if (user != null) {
                authentication.setUserName(user);
            }
            if (password != null) {
                authentication.setPassword(password.getBytes());
            }
            // Passed through as the raw property value, with no conversion.
            final Object sessionKey = databaseURL.getProperties().get("sessionKey");
            if (sessionKey != null) {
                authentication.setSessionKey(sessionKey);
            }

            // Gets the original url string together with the filtered map built above.
            sqlLiteConnection = MibConnection.getConnection(url, authentication, props);
            databaseMetaData = new DefaultDatabaseMetaData(mib, this, user);
        } catch (MibException ex) {
            throw new SQLNonTransientConnectionException("", STATE_08M02, ex);
        } catch (IOException ex) {
            throw new SQLNonTransientConnectionException("", STATE_08M01, ex);
        } catch (NotConvertableException ex) {
            throw new SQLNonTransientConnectionException("", STATE_08M04, ex);
        } catch (ParseException | ValidateException ex) {
            throw new SQLNonTransientConnectionException("", STATE_08M03, ex);
        }
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A closed connection throws here instead of being passed on to the underlying isValid.
        if (isClosed()) {
            throw new SQLException("Connection closed");
        }
        return sqlLiteConnection.isValid(timeout);
    }

    /**
     * Reads the OCF source twice: first only the header, to check the product id and choose a name
     * converter, then the full parse with that parser. The classpath argument is tried as a
     * resource relative to this class's package (absolute if it starts with "/"), and then as a
     * file path.
     */
    private List<MibTable> loadOCF(Mib mib, String classpath, MibUtils.DataResource dataResource) throws IOException, NotConvertableException, ParseException, ValidateException, SQLNonTransientConnectionException {

        InputStream is = DefaultConnection.class.getResourceAsStream(classpath);
        if (is == null) {
            is = new FileInputStream(classpath);
        }
        OcfParser parser = new OcfParser(mib, dataResource, new XmlJavaDocHelper());
        // Mode and validation are set before either parse, so the header read and the full parse
        // both run with them.
        parser.setMode(OcfParser.Mode.LEAVE_EMPTY);
        parser.setValidate(false);
        OCFConfig config;
        // The try-with-resources closes this stream after the header, which is why a new stream is
        // opened for the full parse.
        try (InputStream headerIs = is) {
            config = parser.parseHeader(headerIs);
        }
        String productId = config.getProductId();
        // With no product id there is no check and no converter. With an id other than the single
        // accepted value it throws 08M05 with an empty message. With the accepted value it
        // installs MspConverter for the full parse.
        if (productId != null) {
            if (!productId.equals("msp30_0804")) {
                throw new SQLNonTransientConnectionException("", STATE_08M05);
            }
            parser.setIfNameConverter(new MspConverter());
        }
        is = DefaultConnection.class.getResourceAsStream(classpath);
        if (is == null) {
            is = new FileInputStream(classpath);
        }
        // This second stream is closed after parsing; the tables it returns become "ocf.tables" in
        // the connection map.
        try (InputStream parseIs = is) {
            config = parser.parse(parseIs);
        }
        return config.getTables();
    }

    /**
     * Accepted and ignored; getAutoCommit reports false whatever is passed here.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
    }

    @Override
    public Statement createStatement() throws SQLException {
        // createStatement checks for closure, but the prepareStatement overloads below do not.
        if (isClosed()) {
            throw new SQLException("Connection closed");
        }
        return new DefaultStatement(sqlLiteConnection);
    }

    @Override
    public void close() throws SQLException {
        // A LogoutException of type RECEIVE becomes a transient exception with state 08M11, so
        // callers can tell it apart. Every other failure is wrapped in a plain SQLException that
        // keeps the cause.
        try {
            sqlLiteConnection.close();
        } catch (final Exception ex) {
            if (ex instanceof LogoutException && ((LogoutException) ex).getType() == LogoutException.Type.RECEIVE) {
                throw new SQLTransientConnectionException("", "08M11", ex);
            }
            throw new SQLException(ex);
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return databaseMetaData;
    }

    @Override
    public String getCatalog() throws SQLException {
        return null;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return false;
    }

    @Override
    public PreparedStatement prepareStatement(String s) throws SQLException {
        // Builds the statement on the shared connection with no closed check.
        return new DefaultPreparedStatement(sqlLiteConnection, s);
    }

    @Override
    public CallableStatement prepareCall(String s) throws SQLException {
        // UnsupportedOperationException is unchecked, so callers catching SQLException do not see
        // it. The method name in the message is taken from stack trace index 1, which on common
        // JVMs is the method that throws.
        LOGGER.warning("");
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public String nativeSQL(String s) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void commit() throws SQLException {
        // Commit is passed to the connection even though rollback below does nothing.
        sqlLiteConnection.commit();
    }

    @Override
    public void rollback() throws SQLException {
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the underlying connection's state; isValid and createStatement rely on it.
        return sqlLiteConnection.isClosed();
    }

    @Override
    public void setReadOnly(boolean b) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Always reports false, while setReadOnly throws.
        return false;
    }

    /**
     * Ignored; getCatalog always returns null.
     */
    @Override
    public void setCatalog(String s) throws SQLException {
    }

    /**
     * Ignored; getTransactionIsolation always reports TRANSACTION_NONE.
     */
    @Override
    public void setTransactionIsolation(int i) throws SQLException {
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }

    /**
     * No warnings are ever recorded, so this is always null and clearWarnings has nothing to
     * clear.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public Statement createStatement(int i, int i1) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * The result-set type and concurrency arguments are dropped; the result is the same as
     * prepareStatement(String).
     */
    @Override
    public PreparedStatement prepareStatement(String s, int i, int i1) throws SQLException {
        return new DefaultPreparedStatement(sqlLiteConnection, s);
    }

    @Override
    public CallableStatement prepareCall(String s, int i, int i1) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void setHoldability(int i) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public int getHoldability() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Savepoint setSavepoint(String s) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Statement createStatement(int i, int i1, int i2) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * Unlike most unsupported methods here, this throws the checked
     * SQLFeatureNotSupportedException and adds the line number of the throwing frame to the
     * message.
     */
    @Override
    public PreparedStatement prepareStatement(String s, int i, int i1, int i2) throws SQLException {
        LOGGER.warning("");
        throw new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + ", Line: " + Thread.currentThread().getStackTrace()[1].getLineNumber());
    }

    @Override
    public CallableStatement prepareCall(String s, int i, int i1, int i2) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * Same checked exception and message pattern as the four-argument overload.
     */
    @Override
    public PreparedStatement prepareStatement(String s, int i) throws SQLException {
        LOGGER.warning("");
        throw new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + ", Line: " + Thread.currentThread().getStackTrace()[1].getLineNumber());
    }

    @Override
    public PreparedStatement prepareStatement(String s, int[] ints) throws SQLException {
        LOGGER.warning("");
        throw new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + ", Line: " + Thread.currentThread().getStackTrace()[1].getLineNumber());
    }

    @Override
    public PreparedStatement prepareStatement(String s, String[] strings) throws SQLException {
        LOGGER.warning("");
        throw new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName() + ", Line: " + Thread.currentThread().getStackTrace()[1].getLineNumber());
    }

    @Override
    public Clob createClob() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Blob createBlob() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public NClob createNClob() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * The thrown UnsupportedOperationException is not a SQLClientInfoException, even though the
     * signature declares that type.
     */
    @Override
    public void setClientInfo(String string, String string1) throws SQLClientInfoException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public String getClientInfo(String key) {
        // The key must not be null. "session-key" is answered from the connection's session key;
        // any other key goes to the connection's own lookup.
        if (key.equals("session-key")) {
            return sqlLiteConnection.getSessionKey();
        }
        return sqlLiteConnection.getClientInfo(key);
    }

    @Override
    public Properties getClientInfo() {
        // The connection's client info becomes the defaults of the new Properties, so its entries
        // show through getProperty and stringPropertyNames but not through get or keySet; only
        // session-key is added as a direct entry, and only when not null.
        final Properties clientInfo = new Properties(sqlLiteConnection.getClientInfo());
        if (sqlLiteConnection.getSessionKey() != null) {
            clientInfo.put("session-key", sqlLiteConnection.getSessionKey());
        }
        return clientInfo;
    }

    @Override
    public Array createArrayOf(String string, Object[] os) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Struct createStruct(String string, Object[] os) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * Always null, while setSchema throws.
     */
    @Override
    public String getSchema() throws SQLException {
        return null;
    }

    /**
     * abort and both network-timeout methods throw without touching the connection.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * unwrap and isWrapperFor both throw, so callers cannot reach the underlying MibConnection
     * this way.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        LOGGER.warning("");
        throw new UnsupportedOperationException("Not supported yet for class: " + getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * filePattern is compiled as a regular expression, and Resources.getResources matches it
     * against the entries of java.class.path. Each matching name is opened as an absolute resource
     * by adding a leading "/". All readers go to one MibLoader.load call, so an empty match list
     * loads an empty array.
     */
    private void loadInternalMibs(Mib mib, String filePattern) throws MibException, IOException {
        final List<String> availMibs = new ArrayList<>();
        availMibs.addAll(Resources.getResources(Pattern.compile(filePattern), System.getProperty("java.class.path")));

        final List<Reader> availMibReaders = new ArrayList<>();
        availMibs.forEach((availMib) -> {
            availMibReaders.add(new InputStreamReader(MibLoader.class.getResourceAsStream("/" + availMib)));
        });

        new MibLoader(mib).load(availMibReaders.toArray(new Reader[]{}));
    }

}
