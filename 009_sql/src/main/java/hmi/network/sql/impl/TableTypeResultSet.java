/*
 * A fixed single-row result set with one TABLE_TYPE column whose only value is the mixed-case
 * "Table". TableResultSet writes "TABLE" in its rows, so an exact string comparison between the
 * two does not match.
 */
package hmi.network.sql.impl;

import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class TableTypeResultSet extends MetaDataResultSet {

    public TableTypeResultSet() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("TABLE_TYPE", "Table");

        this.dataList.add(data);

        this.columnMap.put(1, new Description("TABLE_TYPE"));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new TableTypeMetaData(this.columnMap);
    }

    private static class TableTypeMetaData extends AbstractResultSetMetaData {

        private TableTypeMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
