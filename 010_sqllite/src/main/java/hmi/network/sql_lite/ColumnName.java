package hmi.network.sql_lite;

import java.util.Objects;

/**
 * The name of a column, optionally qualified by a table name or table alias, e.g. "t.c".
 */
public class ColumnName {

    private final String columnName;
    /**
     * Null when the name is unqualified.
     */
    private final String tableName;

    ColumnName(String columnName) {
        this(columnName, null);
    }

    ColumnName(String columnName, String tableName) {
        this.columnName = columnName;
        this.tableName = tableName;
    }

    /**
     * The identifier's namespace is taken as the table name, as the parser gives "t.c" as
     * namespace t and name c.
     */
    ColumnName(NSIdentifier identifier) {
        this(identifier.getName(), identifier.getNamespace());
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableName() {
        return tableName;
    }

    boolean isTableNameSet() {
        return tableName != null;
    }

    /**
     * For example, table "t" and column "c" give "t.c"; without a table the result is just "c".
     */
    public String getName() {
        return tableName == null ? columnName : tableName + "." + columnName;
    }

    /**
     * True if the label is the column name or the qualified name: "c" and "t.c" both match the
     * column t.c, while the unqualified column c matches only "c".
     */
    boolean equalsOptionalTablename(String columnLabel) {
        return Objects.equals(columnLabel, columnName) || Objects.equals(columnLabel, getName());
    }

    /**
     * True if the column names are equal and the other name is either unqualified or qualified by
     * the same table, so an unqualified name also matches a table-qualified column.
     */
    boolean equalsOptionalTablename(ColumnName other) {
        return Objects.equals(other.columnName, columnName)
                && (other.tableName == null || other.tableName.equals(tableName));
    }

    /**
     * Parts containing "." or "-" are wrapped in square brackets, e.g. "[my-table].c".
     */
    String toSQLIdentifier() {
        return new NSIdentifier(tableName, columnName).toSQLIdentifier();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ColumnName) {
            ColumnName other = (ColumnName) obj;
            return Objects.equals(other.columnName, columnName) && Objects.equals(other.tableName, tableName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, tableName);
    }

    @Override
    public String toString() {
        return getName();
    }

}
