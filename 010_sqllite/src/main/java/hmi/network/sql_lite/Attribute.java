package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Objects;

/**
 * Describes one column of a result: its name, the table (or table alias) and MIB namespace it
 * comes from, an optional alias, its MIB syntax and SQL type, whether it can be written, and its
 * default value. The setters return the attribute itself so that calls can be chained.
 */
public class Attribute {

    private final String columnName;

    private String tableName;

    private String namespace;

    private String alias = "";

    private Syntax syntax;

    private int type = Types.OTHER;

    private ASN1Class defaultValue;

    private boolean writable;

    /**
     * Creates an attribute with a plain column name.
     *
     * @param columnName the column name, taken as it is
     */
    public Attribute(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Creates an attribute from a column label: "t.c" gives column c of table t, "c" a column
     * without table.
     */
    static Attribute createWithName(String label) {
        int dot = label.lastIndexOf('.');
        return dot > 0 ? createWithTableName(label.substring(dot + 1), label.substring(0, dot)) : new Attribute(label);
    }

    static Attribute createWithName(ColumnName name) {
        return createWithTableName(name.getColumnName(), name.getTableName());
    }

    /**
     * Creates an attribute of a table column that appears under an alias; an empty or null alias
     * means none.
     */
    static Attribute createWithAlias(String columnName, String tableName, String alias) {
        return createWithTableName(columnName, tableName).setAlias(alias);
    }

    static Attribute createWithNamespace(String columnName, String namespace, String tableName) {
        return createWithTableName(columnName, tableName).setNamespace(namespace);
    }

    static Attribute createWithTableName(String columnName, String tableName) {
        return new Attribute(columnName).setTableName(tableName);
    }

    /**
     * Creates a computed column known only by its alias.
     */
    static Attribute createFromAlias(String alias) {
        return new Attribute(alias).setAlias(alias);
    }

    Attribute setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * A null type leaves the type as it is.
     */
    Attribute setType(Integer type) {
        if (type != null) {
            this.type = type;
        }
        return this;
    }

    /**
     * Sets the type from its SQL name, e.g. "integer", "text" or "json", in any letter case.
     *
     * @throws SQLFeatureNotSupportedException for an unknown type name
     */
    Attribute setType(String typeName) throws SQLException {
        switch (typeName.toLowerCase()) {
            case "int":
            case "integer":
            case "smallint":
                return setType(Types.INTEGER);
            case "long":
            case "bigint":
                return setType(Types.BIGINT);
            case "numeric":
            case "decimal":
                return setType(Types.NUMERIC);
            case "text":
            case "character":
            case "char":
            case "varchar":
            case "string":
                return setType(Types.VARCHAR);
            case "boolean":
            case "bool":
                return setType(Types.BOOLEAN);
            case "json":
            case "jsonb":
                return setType(Types.JAVA_OBJECT);
            case "timestamp":
                return setType(Types.TIMESTAMP);
            case "date":
                return setType(Types.DATE);
            case "bytea":
                return setType(Types.VARBINARY);
            default:
                throw new SQLFeatureNotSupportedException("Type not supported: " + typeName);
        }
    }

    Attribute setSyntax(Syntax syntax) {
        this.syntax = syntax;
        return this;
    }

    Attribute setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    Attribute setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    /**
     * A null alias means none.
     */
    Attribute setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
        return this;
    }

    Attribute setDefaultValue(ASN1Class defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    Attribute setWritable(boolean writable) {
        this.writable = writable;
        return this;
    }

    void clearAlias() {
        this.alias = "";
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the alias, else "table.column", else the column name.
     */
    public String getColumnLabel() {
        if (!alias.isEmpty()) {
            return alias;
        }
        return tableName == null ? columnName : tableName + "." + columnName;
    }

    /**
     * Returns the alias, or "" when there is none.
     */
    public String getAlias() {
        return alias;
    }

    public String getTableName() {
        return tableName;
    }

    public String getNamespace() {
        return namespace;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    /**
     * Returns the type, one of {@link java.sql.Types}.
     */
    public int getType() {
        return type;
    }

    public ASN1Class getDefaultValue() {
        return defaultValue;
    }

    public boolean isWritable() {
        return writable;
    }

    boolean isTableNameSet() {
        return tableName != null;
    }

    /**
     * Returns the name the column has in a result: the alias when set, else table and column.
     */
    ColumnName getIdentifier() {
        return alias.isEmpty() ? getColumnNameAsClass() : new ColumnName(alias);
    }

    /**
     * Returns table and column, ignoring the alias.
     */
    ColumnName getColumnNameAsClass() {
        return new ColumnName(columnName, tableName);
    }

    /**
     * Returns namespace and column name, e.g. IF-MIB.ifName.
     */
    NSIdentifier getFullyQualifiedName() {
        return new NSIdentifier(namespace, columnName);
    }

    /**
     * Tells whether the column is known under this name: its alias, "table.column" for a
     * qualified name, or the column name for an unqualified one.
     */
    boolean hasLabel(ColumnName name) {
        if (alias.equals(name.getName())) {
            return true;
        }
        if (name.isTableNameSet()) {
            return tableName != null && (tableName + "." + columnName).equals(name.getName());
        }
        return columnName != null && columnName.equals(name.getColumnName());
    }

    /**
     * Tells whether the column is qualified with the table's identifier (its alias, else its name).
     */
    boolean isPartOfTable(TableName table) {
        return table != null && tableName != null && tableName.equals(table.getIdentifier());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Attribute)) {
            return false;
        }
        Attribute other = (Attribute) obj;
        return Objects.equals(columnName, other.columnName) && Objects.equals(tableName, other.tableName)
                && Objects.equals(namespace, other.namespace) && alias.equals(other.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, tableName, namespace, alias);
    }

    @Override
    public String toString() {
        return getColumnLabel();
    }
}
