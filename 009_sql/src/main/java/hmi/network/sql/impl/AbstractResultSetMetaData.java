/*
 * Answers JDBC column metadata for an in-memory result set from a map of column index to
 * Description. Each per-column read goes through description(), which throws SQLException for an
 * unknown index or a null map. Answers that depend on the type (class name, precision, display
 * size, signedness, type name) branch on that column's sqlType. The remaining answers are fixed
 * values that do not look at the index at all.
 */
package hmi.network.sql.impl;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Metadata of an in-memory result set, read from a map of 1-based column index to
 * {@link Description}. A subclass that answers from elsewhere passes null and overrides the reads.
 */
public class AbstractResultSetMetaData implements ResultSetMetaData {

    /**
     * Name and SQL type of one column; the type defaults to VARCHAR.
     */
    public static class Description {

        /** The column's name, also its label and the key of its value in a row. */
        public final String name;

        /**
         * A java.sql.Types code; it is package-private, so code outside this package reads it only
         * through getColumnType.
         */
        final int sqlType;

        public Description(final String name) {
            // A column built this way is VARCHAR, so it reports class String, precision and
            // display size 255, and is not signed.
            this(name, Types.VARCHAR);
        }

        public Description(final String name, final int sqlType) {
            this.name = name;
            this.sqlType = sqlType;
        }
    }

    /**
     * Keys are meant to run 1..n, because getColumnCount counts entries rather than checking keys.
     * With keys {1, 3} the count is 2, yet column 2 throws.
     */
    private final Map<Integer, Description> columnMap;

    public AbstractResultSetMetaData(final Map<Integer, Description> columnMap) {
        this.columnMap = columnMap;
    }

    private Description description(final int column) throws SQLException {
        // A null map counts as a missing entry, so every per-column read fails with SQLException
        // rather than NullPointerException.
        final Description description = this.columnMap == null ? null : this.columnMap.get(column);
        if (description == null) {
            throw new SQLException("No column " + column);
        }
        return description;
    }

    @Override
    public int getColumnCount() throws SQLException {
        // With a null map the count is 0, which matches description() rejecting every index.
        return this.columnMap == null ? 0 : this.columnMap.size();
    }

    @Override
    public String getColumnName(final int column) throws SQLException {
        return description(column).name;
    }

    @Override
    public String getColumnLabel(final int column) throws SQLException {
        // No aliases are kept, so the label is always the column name.
        return getColumnName(column);
    }

    @Override
    public int getColumnType(final int column) throws SQLException {
        return description(column).sqlType;
    }

    @Override
    public String getColumnTypeName(final int column) throws SQLException {
        // JDBCType.valueOf throws IllegalArgumentException, not SQLException, for a code that is
        // not a JDBCType constant; Types.INTEGER yields "INTEGER".
        return JDBCType.valueOf(getColumnType(column)).getName();
    }

    @Override
    public String getColumnClassName(final int column) throws SQLException {
        // Only these three integer types map to a boxed class; every other code, including other
        // numeric and date codes, reports String.
        switch (getColumnType(column)) {
        case Types.SMALLINT:
            return Short.class.getName();
        case Types.INTEGER:
            return Integer.class.getName();
        case Types.BIGINT:
            return Long.class.getName();
        default:
            return String.class.getName();
        }
    }

    @Override
    public int getColumnDisplaySize(final int column) throws SQLException {
        // Display size follows precision, so a VARCHAR column shows 255 and an INTEGER column
        // shows 10.
        return getPrecision(column);
    }

    @Override
    public int getPrecision(final int column) throws SQLException {
        // These are the decimal digits of each type's largest value: 32767 has 5 digits,
        // 2147483647 has 10 and 9223372036854775807 has 19.
        switch (getColumnType(column)) {
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        default:
            return 255;
        }
    }

    @Override
    public int getScale(final int column) throws SQLException {
        // This and the other fixed answers below skip description(), so an index that makes
        // getColumnName throw still gets a value here.
        return 0;
    }

    @Override
    public String getSchemaName(final int column) throws SQLException {
        return "";
    }

    @Override
    public String getTableName(final int column) throws SQLException {
        return "";
    }

    @Override
    public String getCatalogName(final int column) throws SQLException {
        return "";
    }

    @Override
    public boolean isAutoIncrement(final int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(final int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isSearchable(final int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isCurrency(final int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(final int column) throws SQLException {
        // Nullability is never tracked per column, so every column reports unknown.
        return ResultSetMetaData.columnNullableUnknown;
    }

    @Override
    public boolean isSigned(final int column) throws SQLException {
        // Only the three integer types count as signed; every other type, VARCHAR included,
        // reports false.
        final int type = getColumnType(column);
        return type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
    }

    @Override
    public boolean isReadOnly(final int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isWritable(final int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(final int column) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // There is no wrapped delegate: this returns the object itself when it implements iface,
        // and otherwise throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
