/*
 * Maps well-known port numbers to their service aliases and back again. The port constants key a
 * LinkedHashMap filled in an instance initializer, so iteration follows the order of the put
 * calls. getAliasList looks up by port, and getPort scans every entry for a matching alias.
 */
package hmi.network.base.constants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constants of ports.
 */
public final class PortConstants {

    public static final int ECHO_PORT = 7;
    public static final int DISCARD_PORT = 9;
    public static final int FTPDATA_PORT = 20;
    public static final int FTP_PORT = 21;
    public static final int SSH_PORT = 22;
    public static final int TELNET_PORT = 23;
    public static final int DOMAIN_PORT = 53; // DNS
    public static final int BOOTP_SOURCE_PORT = 67; //BOOTP or DHCP
    public static final int BOOTP_DEST_PORT = 68; //BOOTP or DHCP
    public static final int TFTP_PORT = 69;
    public static final int HTTP_PORT = 80;
    public static final int KERBEROS_PORT = 88;
    public static final int SFTP_PORT = 115;
    public static final int NTP_PORT = 123;
    public static final int SNMP_PORT = 161;
    public static final int SNMP_TRAP_PORT = 162;
    public static final int BGP_PORT = 179;
    public static final int LDAP_PORT = 389;
    public static final int HTTPS_PORT = 443;

    /**
     * The constructor is private because the class offers only static members.
     */
    private PortConstants() {
    }

    /**
     * All aliases for each port.
     */
    public static final Map<Integer, String[]> aliasAssignments = new LinkedHashMap<Integer, String[]>() {

        {
            put(ECHO_PORT, new String[]{"echo"});
            // A port may carry several aliases, but each alias appears under only one port, so the
            // reverse lookup in getPort gives a single answer.
            put(DISCARD_PORT, new String[]{"discard", "sink", "null"});
            put(FTPDATA_PORT, new String[]{"ftp-data"});
            put(FTP_PORT, new String[]{"ftp"});
            put(SSH_PORT, new String[]{"ssh"});
            put(TELNET_PORT, new String[]{"telnet"});
            put(DOMAIN_PORT, new String[]{"domain", "nameserver"});
            put(BOOTP_SOURCE_PORT, new String[]{"bootps"});
            put(BOOTP_DEST_PORT, new String[]{"bootpc"});
            put(TFTP_PORT, new String[]{"tftp"});
            put(HTTP_PORT, new String[]{"http", "www"});
            put(KERBEROS_PORT, new String[]{"kerberos", "krb5"});
            put(SFTP_PORT, new String[]{"sftp"});
            put(NTP_PORT, new String[]{"ntp"});
            put(SNMP_PORT, new String[]{"snmp"});
            put(SNMP_TRAP_PORT, new String[]{"snmptrap", "snmp-trap"});
            put(BGP_PORT, new String[]{"bgp"});
            put(LDAP_PORT, new String[]{"ldap"});
            put(HTTPS_PORT, new String[]{"https"});
        }
    };

    /**
     * Return the alias list for a port.
     *
     * @param port
     * @return the aliases or null if the port is unknown
     */
    public static List<String> getAliasList(int port) {
        String[] aliases = aliasAssignments.get(port);
        if (aliases != null) {
            // The list from Arrays.asList is fixed-size and backed by the stored array, so add and
            // remove throw UnsupportedOperationException.
            return Arrays.asList(aliases);
        }

        return null;
    }

    /**
     * Get the port value for an alias.
     *
     * @param aliasName
     * @return a port value or null if no port was found with the alias
     */
    public static Integer getPort(String aliasName) {
        // A null alias returns null here, before toLowerCase would be called on it.
        if (aliasName == null) {
            return null;
        }

        for (Map.Entry<Integer, String[]> entry : aliasAssignments.entrySet()) {
            List<String> aliasList = Arrays.asList(entry.getValue());
            // The alias is lowercased before matching, and every stored alias is already
            // lowercase, so "HTTP" and "Www" both give 80. toLowerCase uses the default locale.
            if (aliasList.contains(aliasName.toLowerCase())) {
                return entry.getKey();
            }
        }

        // This is reached only when no alias matched, for example "smtp".
        return null;
    }

}
