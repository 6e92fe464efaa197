package hmi.network.sql_lite;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * The result of one query: rows in memory, walked with a JDBC-like cursor, or read as a list of
 * {@link Entry} rows. Column indexes are 1-based.
 */
@JsType(namespace = "sql", name = "ResultSet")
public interface NavigableResultSet {

    /**
     * Moves the cursor to the next row.
     *
     * @return false when there is no further row
     */
    boolean next() throws SQLException;

    /**
     * Moves the cursor to the first row.
     *
     * @return false when the result is empty
     */
    boolean first() throws SQLException;

    /**
     * Moves the cursor to the last row.
     *
     * @return false when the result is empty
     */
    boolean last() throws SQLException;

    /**
     * Moves the cursor to the given row.
     *
     * @param row the 1-based row number
     * @return true if the cursor stands on a row
     */
    boolean absolute(int row) throws SQLException;

    /** Moves the cursor before the first row. */
    void beforeFirst() throws SQLException;

    /**
     * Returns the current row number (1-based), 0 before the first row.
     */
    int getRow() throws SQLException;

    /**
     * Returns the 0-based position of the row in this result, or -1.
     */
    @JsIgnore
    int getRow(Entry entry);

    /**
     * Returns the 1-based index of the column with this label.
     */
    int findColumn(String columnLabel) throws SQLException;

    /** Returns the value of a column of the current row. */
    @JsIgnore
    <T> T getObject(int columnIndex, Class<T> type) throws SQLException;

    /** Returns the value of a column of the current row. */
    @JsIgnore
    <T> T getObject(String columnLabel, Class<T> type) throws SQLException;

    String getString(String columnLabel) throws SQLException;

    Integer getInt(String columnLabel) throws SQLException;

    Long getLong(String columnLabel) throws SQLException;

    Timestamp getTimestamp(String columnLabel) throws SQLException;

    Date getDate(String columnLabel) throws SQLException;

    byte[] getBytes(String columnLabel) throws SQLException;

    Boolean getBoolean(String columnLabel) throws SQLException;

    /** Returns the column descriptions. */
    ResultMetaData getMetaData();

    /** Returns all rows. */
    List<Entry> getEntryList();

    /**
     * Returns the rows that fulfil a search condition.
     *
     * @param where an SQL search condition, e.g. {@code ifIndex = 3}; null returns all rows
     */
    @JsIgnore
    List<Entry> getEntryList(String where) throws SQLException;

    /** Returns the first row, or null when the result is empty. */
    Entry getFirstEntry();

    /** Returns the first row that fulfils the search condition, or null. */
    @JsIgnore
    Entry getFirstEntry(String where);

    /** Returns the first row that fulfils the parsed search condition, or null. */
    @JsIgnore
    Entry getFirstEntry(SQLsearch_condition where) throws SQLException;

    /**
     * One row: a map from column label to value.
     */
    interface Entry extends Map<String, Object> {

        /** Tells whether the row has a column with this label. */
        boolean hasName(String columnName);

        /** Tells whether the row has this column. */
        boolean hasName(ColumnName columnName);

        /** Returns the 1-based index of the column with this label. */
        int findColumn(String columnLabel) throws SQLException;

        /** Returns the value of the column with this 1-based index. */
        Object getObject(int columnIndex);

        /** Returns the value of the column with this label. */
        Object getObject(String columnLabel) throws SQLException;

        /** Returns the value of the column with this label. */
        <T> T getObject(String columnLabel, Class<T> type) throws SQLException;

        /** Returns the value of this column. */
        Object getObject(ColumnName columnName) throws SQLException;

        /** Returns the value as text: byte arrays are read as UTF-8. */
        String getString(String columnLabel) throws SQLException;

        /** Returns the value as bytes: text is encoded as UTF-8. */
        byte[] getBytes(String columnLabel) throws SQLException;
    }

    /**
     * Base of the rows: a subclass gives {@link #size()} and
     * {@link #getObject(String, Class)}, the rest reads through them. Rows are equal only to
     * themselves unless a subclass says otherwise.
     */
    abstract class AbstractEntry extends AbstractMap<String, Object> implements Entry {

        /**
         * Like {@link #getObject(String, Class)}, but throws an unchecked exception, for lambdas.
         *
         * @throws IllegalArgumentException wrapping the SQLException
         */
        public <T> T getUCObject(String columnLabel, Class<T> type) {
            try {
                return getObject(columnLabel, type);
            } catch (SQLException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public boolean hasName(String columnName) {
            try {
                getObject(columnName, Object.class);
                return true;
            } catch (SQLException | RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean hasName(ColumnName columnName) {
            return hasName(columnName.getColumnName());
        }

        @Override
        public int findColumn(String columnLabel) throws SQLException {
            throw new SQLFeatureNotSupportedException("findColumn");
        }

        @Override
        public Object getObject(int columnIndex) {
            throw new UnsupportedOperationException("Columns of this row are read by name");
        }

        @Override
        public Object getObject(String columnLabel) throws SQLException {
            return getObject(columnLabel, Object.class);
        }

        @Override
        public Object getObject(ColumnName columnName) throws SQLException {
            return getObject(columnName.getColumnName(), Object.class);
        }

        @Override
        public String getString(String columnLabel) throws SQLException {
            Object value = getObject(columnLabel, Object.class);
            if (value == null || value instanceof String) {
                return (String) value;
            }
            return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
        }

        @Override
        public byte[] getBytes(String columnLabel) throws SQLException {
            Object value = getObject(columnLabel, Object.class);
            if (value == null || value instanceof byte[]) {
                return (byte[]) value;
            }
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Object get(Object key) {
            return key == null ? null : getUCObject(key.toString(), Object.class);
        }

        @Override
        public boolean containsKey(Object key) {
            return key != null && hasName(key.toString());
        }

        /**
         * Rows that do not know their column labels have no entries to list.
         */
        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            return Collections.emptySet();
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
