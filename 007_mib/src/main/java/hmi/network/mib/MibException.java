package hmi.network.mib;

/**
 * A MIB module could not be found, read or resolved. Unchecked: MibDefinition.resolveObjectType
 * is called inside a Consumer lambda (010 MIBConfigWriter:144) and its MibException is also caught
 * around a lone call (009 ImportedKeyResultSet:124); only an unchecked exception fits both.
 */
public class MibException extends RuntimeException {

    public MibException(String message) {
        super(message);
    }

    public MibException(Throwable cause) {
        super(cause);
    }

    public MibException(String message, Throwable cause) {
        super(message, cause);
    }
}
