/*
 * Builds the JDBC imported-keys rows for one MIB table, which is always the foreign-key side. For
 * each MIB definition where the table name resolves to an ObjectType, the primary-key table is one
 * of two things. If the table augments another, it is the augmented table, with keys taken from
 * the augmented index list. Otherwise it is the table that owns each index key, as resolved
 * through the definition. Rows go into the inherited dataList, and columnMap then registers the 14
 * columns in standard JDBC order. A MibException raised while resolving a key is rethrown as an
 * SQLException.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.ObjectType;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

class ImportedKeyResultSet extends MetaDataResultSet {

    /**
     * These strings are both row-map keys and column labels; positional reads rely on the two
     * matching exactly.
     */
    private final String PKTABLE_CAT = "PKTABLE_CAT";

    private final String PKTABLE_SCHEM = "PKTABLE_SCHEM";

    private final String PKTABLE_NAME = "PKTABLE_NAME";

    private final String PKCOLUMN_NAME = "PKCOLUMN_NAME";

    private final String FKTABLE_CAT = "FKTABLE_CAT";

    private final String FKTABLE_SCHEM = "FKTABLE_SCHEM";

    private final String FKTABLE_NAME = "FKTABLE_NAME";

    private final String FKCOLUMN_NAME = "FKCOLUMN_NAME";

    private final String KEY_SEQ = "KEY_SEQ";

    private String UPDATE_RULE = "UPDATE_RULE";

    private String DELETE_RULE = "DELETE_RULE";

    private String FK_NAME = "FK_NAME";

    private String PK_NAME = "PK_NAME";

    private String DEFERRABILITY = "DEFERRABILITY";

    ImportedKeyResultSet(Mib mib, String catalog, String schema, String table) throws SQLException {
        for (MibDefinition mibDef : mib.getMibDefinitionList()) {
            MibAttribute attribute = mibDef.getMibAttribute(table);
            if (attribute instanceof ObjectType) {
                ObjectType objectType = (ObjectType) attribute;

                String augmentedTableName = objectType.getAugments();

                // A non-null augments name selects the augmented index list and makes that table
                // the PK table of every row.
                if (augmentedTableName != null) {
                    // Every augmented index key yields a row, numbered from 1. For example, an
                    // augmented index list [a, b] gives two rows with KEY_SEQ 1 and 2, both naming
                    // the augmented table as the primary-key table.
                    short seq = 1;
                    for (String key : objectType.getAugmentedIndexList()) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put(PKTABLE_CAT, catalog);
                        data.put(PKTABLE_SCHEM, schema);
                        data.put(PKTABLE_NAME, augmentedTableName);
                        data.put(PKCOLUMN_NAME, key);
                        data.put(FKTABLE_CAT, catalog);
                        // Both sides use the schema argument here, unlike the exported-keys rows,
                        // which take the node's namespace.
                        data.put(FKTABLE_SCHEM, schema);
                        data.put(FKTABLE_NAME, table);
                        data.put(FKCOLUMN_NAME, key);
                        data.put(KEY_SEQ, seq);
                        data.put(FK_NAME, key);
                        data.put(PK_NAME, key);
                        data.put(UPDATE_RULE, (short) 3);
                        data.put(DELETE_RULE, (short) 3);
                        data.put(DEFERRABILITY,
                                (short) 7);
                        seq++;

                        this.dataList.add(data);
                    }
                } else {

                    // In this branch seq counts only the rows actually added, not the keys
                    // visited.
                    short seq = 1;
                    for (String key : objectType.getIndexList()) {
                        try {
                            // The key is resolved to its object type, and the name of that
                            // object's parent is taken as the table that owns the key.
                            String tableNameOfKey = mibDef
                                    .resolveObjectType(key).getParent()
                                    .getName();

                            // Keys owned by the table itself are skipped without advancing seq.
                            // For example, with index list [x, y] where x belongs to this table
                            // and y to table T, the result is one row with PKTABLE_NAME T and
                            // KEY_SEQ 1.
                            if (!tableNameOfKey.equals(objectType.getName())) {
                                HashMap<String, Object> data = new HashMap<>();
                                data.put(PKTABLE_CAT, catalog);
                                data.put(PKTABLE_SCHEM, schema);
                                data.put(PKTABLE_NAME, tableNameOfKey);
                                data.put(PKCOLUMN_NAME, key);
                                data.put(FKTABLE_CAT, catalog);
                                data.put(FKTABLE_SCHEM, schema);
                                data.put(FKTABLE_NAME, table);
                                data.put(FKCOLUMN_NAME, key);
                                data.put(KEY_SEQ, seq);
                                data.put(FK_NAME, key);
                                data.put(PK_NAME, key);
                                data.put(UPDATE_RULE,
                                        (short) 3);
                                data.put(DELETE_RULE,
                                        (short) 3);
                                data.put(DEFERRABILITY,
                                        (short) 7);
                                seq++;

                                this.dataList.add(data);
                            }

                        } catch (MibException ex) {
                            // Only MibException is wrapped here; runtime exceptions from resolving
                            // a key propagate unchanged.
                            throw new SQLException(ex);
                        }
                    }
                }
            }
        }

        // Columns are registered after the rows; positions 9, 10, 11 and 14 are SMALLINT and hold
        // short values.
        this.columnMap.put(1, new Description(PKTABLE_CAT));
        this.columnMap.put(2, new Description(PKTABLE_SCHEM));
        this.columnMap.put(3, new Description(PKTABLE_NAME));
        this.columnMap.put(4, new Description(PKCOLUMN_NAME));
        this.columnMap.put(5, new Description(FKTABLE_CAT));
        this.columnMap.put(6, new Description(FKTABLE_SCHEM));
        this.columnMap.put(7, new Description(FKTABLE_NAME));
        this.columnMap.put(8, new Description(FKCOLUMN_NAME));
        this.columnMap.put(9, new Description(KEY_SEQ, Types.SMALLINT));
        this.columnMap.put(10, new Description(UPDATE_RULE, Types.SMALLINT));
        this.columnMap.put(11, new Description(DELETE_RULE, Types.SMALLINT));
        this.columnMap.put(12, new Description(FK_NAME));
        this.columnMap.put(13, new Description(PK_NAME));
        this.columnMap.put(14, new Description(DEFERRABILITY, Types.SMALLINT));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // The metadata is built over the same columnMap filled in the constructor.
        return new ImportedKeyMetaData(this.columnMap);
    }

    private static class ImportedKeyMetaData extends AbstractResultSetMetaData {
        private ImportedKeyMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
