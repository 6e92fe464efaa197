package hmi.network.sql.impl;

import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.ResultMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HexFormat;

import javax.json.JsonStructure;

/**
 * A {@link java.sql.ResultSet} that passes through to a
 * {@link hmi.network.sql_lite.NavigableResultSet}, with matching
 * {@link java.sql.ResultSetMetaData}.
 */
public class DataResultSet extends AbstractResultSet {
   
    private final DataMetaData metaData;
    private final NavigableResultSet source;
    private final Statement statement;

    /**
     * Create an ResultSet with the base JSON result set.
     *
     * @param rs {@link hmi.network.sql_lite.NavigableResultSet}.
     * @throws SQLException if there is a problem creating the meta data for the
     * JSON result set.
     */
    public DataResultSet(NavigableResultSet rs, Statement statement) throws SQLException {
        this.source = rs;
        // The metadata is wrapped once here and every getMetaData call reuses it.
        this.metaData = new DataMetaData(rs.getMetaData());
        this.statement = statement;
    }

    /**
     * Passthrough to the underlying ResultSet.
     *
     * @return did an element get consumed from the underlying ResultSet
     * @throws SQLException On error
     */
    @Override
    public boolean next()
            throws SQLException {
        // All cursor movement, here and in beforeFirst, first, last and absolute, acts on the
        // source. This class keeps no row position of its own.
        return this.source.next();
    }

    /**
     * Passthrough to the underlying ResultSet.
     *
     * @param <T> the return type to cast to
     * @param columnIndex index of the field to return (1-based)
     * @param type {@link java.lang.Class}
     * @return casted object value or {@code null} if table cell containing a
     * {@code null} value.
     * @throws SQLException On error
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type)
            throws SQLException {
        T value = this.source.getObject(columnIndex, type);
        this.wasNull = value == null;
        return value;
    }

    /**
     * Passthrough to the underlying ResultSet.
     *
     * @return current row
     * @throws SQLException On error
     */
    @Override
    public int getRow()
            throws SQLException {
        return this.source.getRow();
    }

    /**
     * Passthrough to the underlying ResultSet.
     *
     * @param columnLabel column label (case sensitive, must match)
     * @return column index (1-based)
     * @throws SQLException On error
     */
    @Override
    public int findColumn(String columnLabel)
            throws SQLException {
        return this.source.findColumn(columnLabel);
    }

    @Override
    public Statement getStatement() throws SQLException {
        return this.statement;
    }

    /**
     * Passthrough to the underlying ResultSet.
     *
     * @param <T> the casted type
     * @param columnLabel column label (case sensitive, must match)
     * @param type The class type
     * @return the result, or {@code null}
     * @throws SQLException On error
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type)
            throws SQLException {
        // wasNull is set from the raw value before the cast, so a later wasNull() reports this
        // read. type.cast throws ClassCastException when the value is not of the requested type.
        T value = this.source.getObject(columnLabel, type);
        this.wasNull = value == null;
        return type.cast(value);
    }

    @Override
    public final String getString(String columnLabel) throws SQLException {
        final String value = this.source.getString(columnLabel);
        this.wasNull = value == null;
        return value;
    }

    /**
     * {@inheritDoc}
     *
     * @return the String at the column index, or "".
     * @throws SQLFeatureNotSupportedException if the contained Object is not a
     * String or a {@link javax.json.JsonStructure}.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        // Null cells come back as "" rather than null. JSON arrays and objects are rendered
        // through toString. Anything else, numbers included, is refused with its class name as the
        // message.
        Object o = this.getObject(columnIndex, Object.class);

        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof JsonStructure) {
            return o.toString();
        } else if (o == null) {
            return "";
        } else {
            throw new SQLFeatureNotSupportedException(o.getClass().getName());
        }
    }

    /**
     * Returns the meta data of this {@link java.sql.ResultSet}
     *
     * @return The meta data. Not {@code null}.
     */
    @Override
    public ResultSetMetaData getMetaData()
            throws SQLException {
        return this.metaData;
    }

    @Override
    public void beforeFirst() throws SQLException {
        this.source.beforeFirst();
    }

    @Override
    public boolean last() throws SQLException {
        return this.source.last();
    }

    @Override
    public boolean first() throws SQLException {
        return this.source.first();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        return this.source.absolute(row);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            // Rewinds before building and again afterwards, so the cursor always ends before the
            // first row, whatever position it held on entry. The first line lists the column
            // labels, then there is one line per row, with nulls printed as <Null> and octet
            // strings as x and two hex digits per byte.
            beforeFirst();
            for (int column = 1; column <= getMetaData().getColumnCount(); ++column) {
                sb.append(getMetaData().getColumnLabel(column));
                if (column < getMetaData().getColumnCount()) {
                    sb.append(" ");
                }
            }
            while (next()) {
                sb.append("\n");
                for (int column = 1; column <= getMetaData().getColumnCount(); ++column) {
                    Object value = getObject(column);
                    String sValue = value == null ? "<Null>" : value instanceof byte[] ? "x" + HexFormat.of().formatHex((byte[]) value) : value.toString();
                    sb.append(sValue);
                    if (column < getMetaData().getColumnCount()) {
                        sb.append(" ");
                    }
                }
            }
            beforeFirst();
        } catch (SQLException ex) {
            // toString cannot throw checked exceptions, so SQL errors are rethrown unchecked.
            throw new RuntimeException(ex);
        }
        return sb.toString();
    }

    private static class DataMetaData extends AbstractResultSetMetaData {

        private final ResultMetaData source;

        DataMetaData(ResultMetaData source) {
            // No column map is passed; the overrides below answer from the source metadata
            // instead.
            super(null);
            this.source = source;
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public String getSchemaName(int column) throws SQLException {
            return source.getSchemaName(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public String getTableName(int column) throws SQLException {
            return source.getTableName(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public int getColumnCount() throws SQLException {
            return source.getColumnCount();
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public int getColumnDisplaySize(int column) throws SQLException {
            return source.getColumnDisplaySize(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public String getColumnName(int column) throws SQLException {
            return source.getColumnName(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public String getColumnTypeName(int column) throws SQLException {
            return source.getColumnTypeName(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public int getColumnType(int column) throws SQLException {
            return source.getColumnType(column);
        }

        /**
         * {@inheritDoc}
         *
         * @return the result of the source ResultSet
         */
        @Override
        public String getColumnClassName(int column) throws SQLException {
            return source.getColumnClassName(column);
        }

        @Override
        public String getColumnLabel(int column) throws SQLException {
            return source.getColumnLabel(column);
        }

        @Override
        public int getPrecision(int column) throws SQLException {
            return source.getPrecision(column);
        }        

        @Override
        public int getScale(int column) throws SQLException {
            // Scale is always reported as 0, and every column as case sensitive, searchable,
            // unsigned and non-currency, regardless of the source.
            return 0;
        }

        @Override
        public boolean isCaseSensitive(int column) throws SQLException {
            return true;
        }


        /**
         * {@inheritDoc}
         *
         * @return false
         */
        @Override
        public boolean isCurrency(int column) throws SQLException {
            return false;
        }

        /**
         * {@inheritDoc}
         *
         * @return {@code true} if the source reports the column as writable
         */
        @Override
        public boolean isWritable(int column) throws SQLException {
            // The source decides writability by column name, so the index is first mapped through
            // getColumnName. isDefinitelyWritable gives the same answer and isReadOnly gives its
            // negation.
            return source.isWritable(this.getColumnName(column));
        }

        /**
         * {@inheritDoc}
         *
         * @return {@code true} if the source reports the column as writable
         */
        @Override
        public boolean isDefinitelyWritable(int column) throws SQLException {
            return source.isWritable(this.getColumnName(column));
        }

        /**
         * {@inheritDoc}
         *
         * @return {@code true} if the source reports the column as not writable
         */
        @Override
        public boolean isReadOnly(int column) throws SQLException {
            return !source.isWritable(this.getColumnName(column));
        }

        /**
         * {@inheritDoc}
         *
         * @return TRUE
         */
        @Override
        public boolean isSearchable(int column) throws SQLException {
            return true;
        }

        /**
         * {@inheritDoc}
         *
         * @return false
         */
        @Override
        public boolean isSigned(int column) throws SQLException {
            return false;
        }       
    }
}
