package hmi.network.mib.table;

import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;

/**
 * Builds an empty {@link MibTable} for a row or scalar group and a choice of columns.
 */
public class CreateTableStmt {

    private final String parentName;
    private String[] attributes;

    /**
     * @param parentName the conceptual row or scalar group: "name", "NS.name" or "[NS].name"
     */
    public CreateTableStmt(String parentName) {
        this.parentName = parentName;
    }

    /**
     * @param attributes the column names; null or empty means every leaf column of the parent
     * @return this statement
     */
    public CreateTableStmt attributes(String[] attributes) {
        this.attributes = attributes;
        return this;
    }

    /**
     * @see MibTable#MibTable(Mib, ObjectName, String[])
     */
    public MibTable buildTable(Mib mib) {
        return new MibTable(mib, new ObjectName(parentName), attributes);
    }
}
