package hmi.network.mib.table;

/**
 * Thrown when a column is read or written that is neither a column nor an index column of the
 * table. It is an IllegalArgumentException, so callers that fall back on any illegal argument
 * (for example to an outer query row) also catch it.
 */
public class AttributeNotDefinedException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public AttributeNotDefinedException(String attributeName, String tableName) {
        super("Attribute " + attributeName + " is not defined in table " + tableName);
    }
}
