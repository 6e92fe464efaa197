package hmi.network.base.asn1;

/**
 * Unchecked error for OID text that does not parse and for INDEX values that cannot be cut.
 */
public class OidException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public OidException(String message) {
        super(message);
    }
}
