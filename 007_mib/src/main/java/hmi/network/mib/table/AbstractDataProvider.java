package hmi.network.mib.table;

/**
 * Connects a {@link MibTable} to the place its data lives, for example an SNMP agent. A table
 * delegates {@link MibTable#refresh(TableAsyncCallback)} and {@link MibTableEntry#write} to its
 * provider. Both calls are asynchronous and report through the callback exactly once.
 */
public abstract class AbstractDataProvider {

    /**
     * Reads the rows of the table and adds or updates its entries, then reports to the callback.
     */
    public abstract void refresh(TableAsyncCallback callback);

    /**
     * Writes the values of one entry of the table, then reports to the callback.
     */
    public abstract void write(MibTableEntry entry, TableAsyncCallback callback);
}
