package hmi.network.mib;

/**
 * A name was qualified with a MIB module (namespace) that is not loaded.
 */
public class MissingNamespaceException extends RuntimeException {

    public MissingNamespaceException(String namespace) {
        super("MIB module not loaded: " + namespace);
    }
}
