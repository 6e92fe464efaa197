/*
 * Base class for in-memory metadata result sets. Subclass constructors fill dataList with one map
 * per row and columnMap with position-to-label descriptions. next advances the cursor, and
 * getObject reads the current row either by label or by position translated through columnMap.
 */
package hmi.network.sql.impl;

import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class MetaDataResultSet extends AbstractResultSet {

    final List<HashMap<String, Object>> dataList = new ArrayList<>();

    /**
     * The cursor starts before the first row. Reading before the first next, or after next has
     * returned false, makes dataList.get throw IndexOutOfBoundsException.
     */
    int cursor = -1;

    final Map<Integer, Description> columnMap = new HashMap<>();

    @Override
    public boolean next() throws SQLException {
        // The cursor keeps growing on each call past the end, and every such call returns false.
        this.cursor++;

        return this.cursor < this.dataList.size();
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        final Description description = this.columnMap.get(columnIndex);

        if (description == null) {
            final StringBuilder message = new StringBuilder();
            message.append("Cannot find columnName for index: ").append(columnIndex).append(" in table: ")
                    .append(this.getClass().getName());

            throw new SQLException(message.toString());
        }

        // A position is turned into its label and read from the current row. A label missing from
        // the row yields null, and a value of another class fails in type.cast.
        return type.cast(this.getObject(this.columnMap.get(columnIndex).name, type));
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        final Object value = this.dataList.get(this.cursor).get(columnLabel);

        return type.cast(value);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        for (Map.Entry<Integer, Description> entry : this.columnMap.entrySet()) {
            // A linear scan over columnMap that returns the first position whose label matches
            // exactly, case included.
            if (entry.getValue().name.equals(columnLabel)) { return entry.getKey(); }
        }
        throw new SQLException("Column not found: " + columnLabel);
    }
}
