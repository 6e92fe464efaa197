/*
 * Builds the JDBC exported-keys rows for one MIB table. The constructor looks the table up in
 * every MIB definition. For each index key that is also one of the table's own children, it calls
 * exportForIndexAttribute, which scans every accessible node of every definition and adds one row
 * for each node whose leaf objects contain that key. Rows are maps keyed by the column-name fields
 * and go into the inherited dataList. columnMap is filled afterwards with the 14 positions that
 * the inherited getObject and findColumn resolve against. Any exception raised while building is
 * rethrown as an SQLException.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ExportedKeyResultSet extends MetaDataResultSet {

    /**
     * Each of these strings is both a key in every row map and the label registered in columnMap,
     * so getObject by position only finds a value when the two spellings are identical.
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

    ExportedKeyResultSet(Mib mib, String catalog, String schema, String table)
            throws SQLException {
        try {
            for (MibDefinition mibDef : mib.getMibDefinitionList()) {
                MibAttribute attribute = mibDef.getMibAttribute(table);
                if (attribute instanceof ObjectType) {
                    ObjectType objectType = (ObjectType) attribute;
                    // The sequence starts at 1 for each definition that holds the table and is
                    // passed through exportForIndexAttribute, which returns the next free number.
                    // For example, if key A is found in two nodes and key B in one, the rows get
                    // KEY_SEQ 1, 2 and 3.
                    short seq = 1;
                    for (String key : objectType.getIndexList()) {
                        // Index keys that are not children of this table are skipped and do not
                        // advance the sequence.
                        if (objectType.getChildren().contains(key)) {
                            seq = this.exportForIndexAttribute(key, mib,
                                    catalog, schema, table, seq);
                        }
                    }
                }
            }

            // Columns are registered after the rows in the standard JDBC exported-keys order. The
            // four SMALLINT columns hold the short values written by exportForIndexAttribute.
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
            this.columnMap.put(14, new Description(DEFERRABILITY,
                    Types.SMALLINT));
        } catch (Exception e) {
            // This also catches the MibException and ClassCastException that
            // exportForIndexAttribute declares, so callers only ever see SQLException.
            throw new SQLException(e);
        }
    }

    /**
     * Appends one row for each accessible node, across all definitions, that lists key among its
     * leaf objects, and returns seq plus the number of rows added.
     */
    private short exportForIndexAttribute(String key, Mib mib, String catalog,
            String schema, String table, short seq) throws MibException,
            ClassCastException {
        for (MibDefinition mibDef2 : mib.getMibDefinitionList()) {
            for (MibAttribute node : mibDef2.getAccessibleNodes()) {
                String[] names = node.getAllLeafObjects();
                // binarySearch is only defined on sorted input, so the names are sorted before the
                // lookup; a result of zero or more means the key is present.
                Arrays.sort(names);
                if (Arrays.binarySearch(names, key) >= 0) {
                    HashMap<String, Object> data = new HashMap<>();
                    // The requested table is the primary-key side. The node holding the key is the
                    // foreign-key side, and its schema comes from the namespace of its fully
                    // qualified name rather than from the schema argument.
                    data.put(PKTABLE_CAT, catalog);
                    data.put(PKTABLE_SCHEM, schema);
                    data.put(PKTABLE_NAME, table);
                    data.put(PKCOLUMN_NAME, key);
                    data.put(FKTABLE_CAT, catalog);
                    data.put(FKTABLE_SCHEM,
                            node.getFullyQualifiedName2().getNamespace());
                    data.put(FKTABLE_NAME, node.getName());
                    data.put(FKCOLUMN_NAME, key);
                    data.put(KEY_SEQ, seq);
                    // The key name serves as the column name on both sides and also as both
                    // constraint names.
                    data.put(FK_NAME, key);
                    data.put(PK_NAME, key);
                    // The rule values are fixed for every row and are cast to short so that they
                    // match the SMALLINT column types.
                    data.put(UPDATE_RULE, (short) 3);
                    data.put(DELETE_RULE, (short) 3);
                    data.put(DEFERRABILITY,
                            (short) 7);
                    seq++;

                    this.dataList.add(data);
                }
            }
        }
        return seq;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // The metadata wraps this result set's own columnMap, so it reports the 14 columns
        // registered in the constructor.
        return new ExportedKeyMetaData(this.columnMap);
    }

    private static class ExportedKeyMetaData extends AbstractResultSetMetaData {
        private ExportedKeyMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
