/*
 * A JDBC Driver that registers one shared instance with DriverManager when the class is loaded.
 * connect checks the URL against the accepted protocol schemes and opens a DefaultConnection, and
 * a static overload takes a property Map instead. getPropertyInfo always returns the same two
 * optional properties, built once in the static block.
 */
package hmi.network.sql.impl;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MIBHTTPDriver implements Driver {
    private static final Logger LOGGER = Logger.getLogger("SQL");
    /**
     * This field must be initialized before the static block below runs, because static
     * initializers execute in textual order and the block registers this instance.
     */
    private static final MIBHTTPDriver DEFAULT_DRIVER = new MIBHTTPDriver();

    private static final DriverPropertyInfo[] DRIVER_PROPS;

    /** The URLs of the protocols that MibConnection opens. */
    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:(telnet|ssh|ocf|snmp|mops|https?|json-rpc)([:?].*)?", Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(DEFAULT_DRIVER);
        }
        catch (SQLException ex) {
            // A failed registration is only logged; the class still loads and can be used
            // directly.
            MIBHTTPDriver.LOGGER.severe("Cannot register the driver");
        }

        // The default value is a semicolon-separated list of directories.
        final DriverPropertyInfo mibDirsInfo = new DriverPropertyInfo("MIB_DIRS",
                "/mibs/hirschmann;/mibs/std-mibs;/mibs/std-mibs/iec;/mibs/std-mibs/ieee");
        mibDirsInfo.required = false;
        mibDirsInfo.description = null;

        final DriverPropertyInfo timeoutInfo = new DriverPropertyInfo("loginTimeout", "60");
        timeoutInfo.required = false;
        timeoutInfo.description = "Login imeout for session based protocols. Timeout is specified in seconds.";

        // This array is shared by every getPropertyInfo call, whatever url and info are passed.
        DRIVER_PROPS = new DriverPropertyInfo[] { mibDirsInfo, timeoutInfo };
    }

    public MIBHTTPDriver() {

    }

    /**
     * This overload does not call acceptsURL, so any URL string reaches DefaultConnection.
     */
    public static Connection connect(String url, Map<String, Object> properties) throws SQLException {
        return new DefaultConnection(url, properties);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a URL this driver does not accept lets DriverManager go on to other
        // registered drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        MIBHTTPDriver.LOGGER.log(Level.FINE, "connect to: {0}", url);

        return new DefaultConnection(url, info);
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return MIBHTTPDriver.DRIVER_PROPS;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // matches() requires the whole URL to fit the pattern. For example, "jdbc:snmp:host" and
        // "jdbc:http" are accepted, but "jdbc:snmpx" is not, because only ':', '?' or the end may
        // follow the scheme.
        return url != null && URL_PATTERN.matcher(url).matches();
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // An empty warning is logged before the exception is thrown.
        MIBHTTPDriver.LOGGER.warning("");
        // Callers get the declared SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException(
                "Not supported yet for class: " + this.getClass().getName() + "." + Thread.currentThread().getStackTrace()[1].getMethodName());
    }
}
