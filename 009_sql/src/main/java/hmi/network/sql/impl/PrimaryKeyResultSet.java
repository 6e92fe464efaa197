/*
 * Lists the primary-key columns of one MIB table. In each definition where the table name resolves
 * to an ObjectType, the augmented index list is used if the table augments another, and its own
 * index list otherwise. Each index becomes one row, numbered by its position in that list. Six
 * columns are registered after the rows.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.ObjectType;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PrimaryKeyResultSet extends MetaDataResultSet {

    private final static String KEY_SEQ = "KEY_SEQ";

    private final static String PK_NAME = "PK_NAME";

    PrimaryKeyResultSet(Mib mib, String catalog, String schema, String table) {

        for (MibDefinition mibDef : mib.getMibDefinitionList()) {
            MibAttribute attribute = mibDef.getMibAttribute(table);
            // pos is reset for each definition. A table found in two definitions with two indexes
            // each yields KEY_SEQ 1, 2, 1, 2.
            int pos = 1;
            if (attribute instanceof ObjectType) {
                ObjectType objectType = (ObjectType) attribute;

                final List<String> indexList;

                // An augmenting table takes its key columns from the augmented index list.
                if (objectType.getAugments() != null) {
                    indexList = objectType.getAugmentedIndexList();
                }
                else {
                    indexList = objectType.getIndexList();
                }

                for (String index : indexList) {
                    final HashMap<String, Object> data = new HashMap<>();
                    data.put(MetaDataConstants.TABLE_CAT, catalog);
                    data.put(MetaDataConstants.TABLE_SCHEM, schema);
                    data.put(MetaDataConstants.TABLE_NAME, table);
                    data.put(MetaDataConstants.COLUMN_NAME, index);
                    data.put(PrimaryKeyResultSet.PK_NAME, index);
                    // pos is boxed as an Integer even though the column is declared SMALLINT.
                    // getObject applies type.cast, so reading with Short.class throws
                    // ClassCastException, while Integer or Object works.
                    data.put(PrimaryKeyResultSet.KEY_SEQ, pos);
                    pos++;

                    this.dataList.add(data);
                }
            }
        }

        // The columns follow the standard JDBC primary-keys order.
        this.columnMap.put(1, new Description(MetaDataConstants.TABLE_CAT));
        this.columnMap.put(2, new Description(MetaDataConstants.TABLE_SCHEM));
        this.columnMap.put(3, new Description(MetaDataConstants.TABLE_NAME));
        this.columnMap.put(4, new Description(MetaDataConstants.COLUMN_NAME));
        this.columnMap.put(5, new Description(PrimaryKeyResultSet.KEY_SEQ, Types.SMALLINT));
        this.columnMap.put(6, new Description(PrimaryKeyResultSet.PK_NAME));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new PrimayKeyMetaData(this.columnMap);
    }

    private static class PrimayKeyMetaData extends AbstractResultSetMetaData {
        private PrimayKeyMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
