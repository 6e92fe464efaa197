/*
 * Builds a fixed result set of one row whose TABLE_SCHEM is "MIBs" and whose TABLE_CAT is null,
 * stores it in the inherited dataList, and describes both VARCHAR columns in the inherited
 * columnMap, which getMetaData passes to a metadata object.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a {@link java.sql.ResultSet} that returns the single "MIBs" schema of the current {@link hmi.network.mib.Mib}
 */
class CatalogResultSet extends MetaDataResultSet {

    CatalogResultSet(Mib mib) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("TABLE_SCHEM", "MIBs");
        data.put("TABLE_CAT", null);
        dataList.add(data);

        //Column types
        columnMap.put(1, new Description("TABLE_SCHEM", Types.VARCHAR));
        columnMap.put(2, new Description("TABLE_CAT", Types.VARCHAR));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Each call builds a new metadata object over the same columnMap that the constructor
        // filled.
        return new CatalogMetaData(columnMap);
    }

    private static class CatalogMetaData extends AbstractResultSetMetaData {

        private CatalogMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
