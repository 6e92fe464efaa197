package hmi.network.snmp;

/**
 * A message cannot be encoded, decoded or authenticated, or an SNMP error is reported.
 */
public class SnmpException extends Exception {

    public SnmpException() {
        super();
    }

    public SnmpException(String message) {
        super(message);
    }

    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
