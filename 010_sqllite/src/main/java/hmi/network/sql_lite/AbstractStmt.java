package hmi.network.sql_lite;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DML statements that work on one table and carry column values.
 */
public abstract class AbstractStmt implements DMLStmt {

    private final NSIdentifier tableName;
    private final List<Value> values = new ArrayList<>();

    AbstractStmt(NSIdentifier tableName) {
        this.tableName = tableName;
    }

    public NSIdentifier getTableName() {
        return tableName;
    }

    /**
     * For example "SNMPv2_MIB.system", or the bare name when there is no namespace.
     */
    public String getFullyQualifiedTableName() {
        return tableName.getNameNS();
    }

    /**
     * A copy in the order the values were first set, so callers may remove values while they
     * iterate over it.
     */
    public Value[] getValues() {
        return values.toArray(new Value[0]);
    }

    /**
     * A value replaces the one of the same column name in its place; a new column is appended.
     */
    public void setValues(Value... newValues) {
        for (Value value : newValues) {
            int i = indexOf(value.getName());
            if (i < 0) {
                values.add(value);
            } else {
                values.set(i, value);
            }
        }
    }

    public boolean removeValue(Value value) {
        return values.remove(value);
    }

    private int indexOf(String name) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A column with the value to write or to match, e.g. from "a = 5" or an index variable.
     */
    public static class Value {

        private final ColumnName columnName;
        private final Object value;

        Value(ColumnName columnName, Object value) {
            this.columnName = columnName;
            this.value = value;
        }

        /**
         * The column name without its table, e.g. "c" for t.c.
         */
        public String getName() {
            return columnName.getColumnName();
        }

        public Object getValue() {
            return value;
        }
    }

}
