package hmi.network.mib.table;

/**
 * Thrown when a table has no entry with the requested index, or already has an entry with the
 * index of an entry being added.
 */
public class MibTableEntryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MibTableEntryException(String message) {
        super(message);
    }
}
