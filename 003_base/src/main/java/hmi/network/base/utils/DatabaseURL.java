package hmi.network.base.utils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parses a db connection string in URI like syntax.
 * DatabaseURL allows the modification/extension or creation of URLs.
 */
@SuppressWarnings("UseSpecificCatch")
public class DatabaseURL {

    private final String host;

    private boolean ipv6 = false;

    private final Integer port;

    private final Protocol protocol;

    private final String username;

    private final String password;

    private final List<String[]> query = new ArrayList<>();

    private static final String QUERY_SEP = "&";

    /**
     * Create a new DatabaseURL oject using an db connection string.
     *
     * @param url db connection string in URI like syntax
     */
    public DatabaseURL(String url) {

        // The protocol is everything before "://", or before "?" when there is no "://", or the
        // whole string otherwise. "jdbc:x?a=1" gives protocol "jdbc:x", no host and the query a=1.
        int addressIndex = url.indexOf("://");
        int propertyStartIndex = url.indexOf("?");

        String protocolString = url;
        if (addressIndex != -1) {
            protocolString = url.substring(0, addressIndex);
        } else if (propertyStartIndex != -1) {
            protocolString = url.substring(0, propertyStartIndex);
        }

        protocol = new Protocol(protocolString);
        if (addressIndex == -1) {
            host = null;
            port = null;
            username = null;
            password = null;
        } else {
            // The address runs from after "://" up to "?" or the end. "u:p@db:5432" gives username
            // "u", password "p", host "db" and port 5432.
            String hostDefinition = url.substring(addressIndex + 3, propertyStartIndex == -1 ? url.length() : propertyStartIndex);

            int credentialsSep = hostDefinition.indexOf("@");

            String ip = hostDefinition;
            if (credentialsSep == -1) {
                username = null;
                password = null;
            } else {
                // When "@" is present the credentials must contain a ":". The username stops at
                // the first ":", and the password runs to the first "@".
                int userPasswordSep = hostDefinition.indexOf(":");
                username = hostDefinition.substring(0, userPasswordSep);
                password = hostDefinition.substring(userPasswordSep + 1, credentialsSep);
                ip = hostDefinition.substring(credentialsSep + 1);
            }

            // A bracketed host is IPv6: "[::1]:5432" gives host "::1" and port 5432. The brackets
            // are stripped here and restored when the URL is rebuilt.
            if (hostDefinition.contains("[")) {
                ipv6 = true;
                //ipv6
                int portSep = ip.indexOf("]:");
                if (portSep == -1) {
                    this.host = ip.replace("[", "").replace("]", "");
                    this.port = null;
                } else {
                    this.host = ip.substring(0, portSep + 1).replace("[", "").replace("]", "");
                    // A port that is not numeric makes parseInt throw NumberFormatException.
                    this.port = Integer.parseInt(ip.substring(portSep + 2));
                }

            } else {

                int portSep = ip.indexOf(":");
                if (portSep == -1) {
                    this.host = ip;
                    this.port = null;
                } else {
                    this.host = ip.substring(0, portSep);
                    this.port = Integer.parseInt(ip.substring(portSep + 1));
                }
            }
        }

        //parse properties
        if (propertyStartIndex != -1) {
            String propertyString = url.substring(propertyStartIndex + 1);
            // Empty segments, as in "a=1&&b=2", are skipped. Every other segment must contain "=".
            // The value starts after the first "=", so "k=a=b" gives key "k" and value "a=b".
            // Repeated keys are kept, in order.
            StringTokenizer st = new StringTokenizer(propertyString, QUERY_SEP);
            while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
                int sep = nextToken.indexOf("=");
                query.add(new String[]{nextToken.substring(0, sep), nextToken.substring(sep + 1)});
            }
        }

    }

    /**
     * Checks the URL for an specific protocol.
     *
     * @param protocol name of the protocol that should be searched
     * @return true if protocol is present, false otherwise.
     */
    public boolean containsProtocol(String protocol) {
        // Matches any single protocol segment, ignoring case, so "jdbc:x" contains "JDBC".
        // compareToProtocolAndHost compares the joined string case-sensitively instead.
        for (String subProtocol : getProtocolIterator()) {
            if (subProtocol.equalsIgnoreCase(protocol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build a new connection URL that does not contain the given query parameter.
     *
     * @param queryKey keys of the query parameters to leave out
     * @return the built string
     */
    public String removeQuery(String... queryKey) {
        StringBuilder sb = buildDbURLWithoutProperties();

        // This goes through Properties, so a repeated key appears once with its last value, and
        // parameter order is not kept.
        if (!getProperties().isEmpty()) {
            sb.append("?");
            for (Map.Entry<Object, Object> entry : getProperties().entrySet()) {
                if (!Arrays.asList(queryKey).contains((String) entry.getKey())) {
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append("&");
                }
            }
            // Drops the trailing "&", or the "?" itself when every parameter was left out.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Returns an iterable to iterate through protocols in the order there were added.
     *
     * @return protocol Iterator
     */
    public Iterable<String> getProtocolIterator() {
        return protocol;
    }

    /**
     * Returns the host address. Return may be a an IP or a DNS name
     *
     * @return host address
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the port number based on URL or null.
     *
     * @return port or null if not specified
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Checks if the username parameter is set.
     *
     * @return true if username is set, false otherwise
     */
    public boolean isUsernameSet() {
        return username != null;
    }

    /**
     * Returns the username parameter of the URL.
     *
     * @return the username or null if it is not set. {@link #isUsernameSet() } can be used to check this
     */
    public String getUsername() {
        return username;
    }

    /**
     * Checks if the password parameter is set.
     *
     * @return true if password is Set, false otherwise
     */
    public boolean isPasswordSet() {
        return password != null;
    }

    /**
     * Returns the password parameter of the URL.
     *
     * @return the password or null if it is not set. {@link #isPasswordSet() } can be used to check this
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns query parameters from URL as property object. It returns a
     * freshly built object.
     *
     * @return property object
     */
    public Properties getProperties() {
        // A later entry overwrites an earlier one with the same key. Changing the returned object
        // does not affect this URL.
        Properties p = new Properties();
        query.stream().forEach((t) -> {
            p.setProperty(t[0], t[1]);
        });
        return p;
    }

    /**
     * Returns the build and parsed connection URL. If input string was wrong,
     * input string might be altered.
     *
     * @return the build connection url
     */
    @Override
    public String toString() {

        StringBuilder sb = buildDbURLWithoutProperties();

        sb.append("?");

        query.stream().forEach((t) -> {
            sb.append(t[0]).append("=").append(t[1]).append("&");
        });
        // With no query parameters this removes the "?" just appended, so no bare "?" is left.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    private StringBuilder buildDbURLWithoutProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(getProtocolString());

        // "://" is written once: ahead of the credentials if there are any, otherwise ahead of the
        // host.
        if (username != null) {
            sb.append("://").append(getCredentialString()).append("@");
        }

        if (host != null) {
            if (!sb.toString().endsWith("@")) {
                sb.append("://");
            }

            if (ipv6) {
                sb.append("[")
                        .append(host)
                        .append("]");
            } else {
                sb.append(host);
            }
        }

        // A port is only parsed together with a host, so here it always follows the host.
        if (port != null) {
            sb.append(":").append(port);
        }

        return sb;
    }

    /**
     * The protocol string is split into segments at ":", so "jdbc:x" yields "jdbc" then "x". Empty
     * segments are dropped.
     */
    private static class Protocol implements Iterable<String> {

        private final List<String> protocolList = new ArrayList<>();

        private Protocol(String protocols) {
            StringTokenizer st = new StringTokenizer(protocols, ":");
            while (st.hasMoreElements()) {
                protocolList.add(st.nextToken());
            }
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < protocolList.size();
                }

                @Override
                public String next() {
                    String value = protocolList.get(index);
                    index++;
                    return value;
                }

                @Override
                public void remove() {
                    // Iteration is read-only.
                    throw new UnsupportedOperationException("remove");
                }
            };
        }

    }

    /**
     * Rejoins the segments with ":", so "jdbc::x" comes back as "jdbc:x".
     */
    private String getProtocolString() {
        StringBuilder sb = new StringBuilder();
        getProtocolIterator().forEach((t) -> {
            if (!sb.toString().isEmpty()) {
                sb.append(":");
            }
            sb.append(t);
        });
        return sb.toString();
    }

    private String getCredentialString() {
        return username + ":" + password;
    }

    /**
     * Compares the host values of the databaseURL objects and compares them.
     *
     * @param db2 other object
     * @return value smaller for all $1 < $2, 0 for all $1 = $2, value greater
     * for $1 > $2
     */
    public int compareToHost(DatabaseURL db2) {
        try {
            long l1 = InetAddressUtils.getLong(InetAddressUtils.getFromHostAddress(host));
            long l2 = InetAddressUtils.getLong(InetAddressUtils.getFromHostAddress(db2.host));
            // Only the sign of the difference is returned, as -1, 0 or 1.
            long compare = l1 - l2;
            if (compare < 0) {
                return -1;
            } else if (compare <= 0) {
                return 0;
            } else {
                return 1;
            }
        } catch (UnknownHostException ex) {
            // A host that cannot be resolved makes the two URLs compare as equal.
            return 0;
        }
    }

    /**
     * Compares the protocol values of the databaseURL objects and, if they
     * are equal, their host values.
     *
     * @param db2 other object
     * @return value smaller for all $1 < $2, 0 for all $1 = $2, value greater
     * for $1 > $2
     */
    public int compareToProtocolAndHost(DatabaseURL db2) {
        try {

            // Protocols are compared first, as joined strings; the hosts decide only when the
            // protocols match.
            int compareInt = getProtocolString().compareTo(db2.getProtocolString());
            if (compareInt != 0) {
                return compareInt;
            }

            long l1 = InetAddressUtils.getLong(InetAddressUtils.getFromHostAddress(host));
            long l2 = InetAddressUtils.getLong(InetAddressUtils.getFromHostAddress(db2.host));
            long compare = l1 - l2;
            if (compare < 0) {
                return -1;
            } else if (compare <= 0) {
                return 0;
            } else {
                return 1;
            }

        } catch (UnknownHostException ex) {
            return 0;
        }
    }

    /**
     * Create a new object by adding a new query parameter.
     *
     * @param key name of the query parameter
     * @param value value of the query parameter
     * @return a newly created DatabaseURL object
     */
    public DatabaseURL addQuery(String key, String value) {
        // Rebuilds from toString, so this object stays unchanged. The new pair is appended even if
        // the key already exists, and getProperties on the result then returns the new value.
        DatabaseURL clone = new DatabaseURL(this.toString());
        clone.query.add(new String[]{key, value});
        return clone;
    }

}
