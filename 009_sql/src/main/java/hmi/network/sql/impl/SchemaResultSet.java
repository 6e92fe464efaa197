/*
 * Produces one schema row for each MIB definition, named after the definition and with a null
 * catalog. The columns are registered as TABLE_SCHEM first and TABLE_CAT second.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.mib.MibDefinition;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class SchemaResultSet extends MetaDataResultSet {

    SchemaResultSet(Mib mib) {
        for (MibDefinition mibDef : mib.getMibDefinitionList()) {
            HashMap<String, Object> data = new HashMap<>();
            // These literal keys must equal the MetaDataConstants values registered in columnMap
            // below, or reads by position return null.
            data.put("TABLE_SCHEM", mibDef.getName());
            data.put("TABLE_CAT", null);

            this.dataList.add(data);
        }

        // The schema comes before the catalog, matching the JDBC getSchemas column order.
        this.columnMap.put(1, new Description(MetaDataConstants.TABLE_SCHEM));
        this.columnMap.put(2, new Description(MetaDataConstants.TABLE_CAT));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new SchemaMetaData(this.columnMap);
    }

    private static class SchemaMetaData extends AbstractResultSetMetaData {

        private SchemaMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }

}
