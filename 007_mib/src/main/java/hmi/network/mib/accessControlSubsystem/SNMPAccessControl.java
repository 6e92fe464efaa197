package hmi.network.mib.accessControlSubsystem;

/**
 * An SNMP access control model (RFC 3411 access control subsystem) that works on MIB tables read
 * through SQL. The implementation first hands out the queries for the tables it needs, receives
 * their results, and then answers access questions from them.
 * <p>
 * The data and decision methods of an implementation, setData(List of result sets) and
 * isAccessAllowed(securityModel, securityName, securityLevel, viewType, contextName,
 * variableName), take the SQL engine's result set, view type and access control exception
 * types. Those types live in the SQL module, which depends on this one, so they cannot appear
 * here; the implementation declares those methods itself.
 */
public interface SNMPAccessControl {

    /**
     * Returns the SQL select statements, separated by ";", that read the tables this model needs.
     * The results are expected in the same order.
     */
    String getTables();
}
