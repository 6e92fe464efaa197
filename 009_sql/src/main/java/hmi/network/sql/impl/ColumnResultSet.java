/*
 * Lists MIB table columns as rows shaped like the result of a JDBC column query, one row per leaf
 * object of each chosen table. The constructor picks the tables: a single attribute looked up by
 * tableNamePattern, or every accessible node when that argument is null. For each table, init
 * appends one row map per leaf to the inherited dataList. The constructor then fills columnMap
 * with 26 column descriptions, which getMetaData wraps.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Ranges;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;
import hmi.network.sql_lite.SQLUtils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a {@link java.sql.ResultSet} that returns the columns of the tables (mib attributes) within the MIB. Returns the columns of all
 * accessible tables by default. Restricts the result to the table named by {@code tableNamePattern} if it is not null.
 */
class ColumnResultSet extends MetaDataResultSet {

    private static final String COLUMN_SYNTAX = "Syntax";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String IS_GENERATEDCOLUMN = "IS_GENERATEDCOLUMN";
    private static final String IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
    private static final String IS_NULLABLE = "IS_NULLABLE";
    private static final String ORDINAL_POSITION = "ORDINAL_POSITION";
    private static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
    private static final String NULLABLE = "NULLABLE";
    private static final String NUM_PREC_RADIX = "NUM_PREC_RADIX";
    private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";
    /**
     * Used as COLUMN_SIZE when the column's syntax gives no maximum size.
     */
    private static final int DEFAULT_COLUMN_SIZE = 10;

    ColumnResultSet(Mib mib,
                    String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) {

        if (tableNamePattern != null) {
            MibAttribute attr = null;
            ObjectName objectName = new ObjectName(tableNamePattern);
            if (!objectName.isNamespaceSet()) {
                //no namespace, so search all namespaces
                for (MibDefinition mibDef : mib.getMibDefinitionList()) {
                    // Definitions are searched in list order and the first one holding an
                    // attribute of that name wins, so a name found in several namespaces yields
                    // only the first one's columns.
                    MibAttribute attribute = mibDef.getMibAttribute(objectName.getName());
                    if (attribute != null) {
                        attr = attribute;
                        break;
                    }
                }
            } else {
                //namespace given, so only accept the table from that namespace ('-' and '_' are equivalent)
                attr = mib.getMibAttribute(objectName);
            }
            // If no attribute matches, no rows are added and the result set is empty, but it still
            // has the column descriptions set up below.
            if (attr != null) {
                //call init with the attribute
                init(mib, attr);
            }
        } else {
            //initialize for every table
            mib.getAccessibleNodes().forEach(a->init(mib, a));
        }

        // Indexes 1 to 26 fix the column order, and rows hold their values by label, so a label
        // here reads a value only if init writes the same key. Labels such as BUFFER_LENGTH,
        // COLUMN_DEF and the SCOPE columns are never written by init.
        columnMap.put(1, new Description("TABLE_CAT", Types.VARCHAR));
        columnMap.put(2, new Description("TABLE_SCHEM", Types.VARCHAR));
        columnMap.put(3, new Description("TABLE_NAME", Types.VARCHAR));
        columnMap.put(4, new Description("COLUMN_NAME", Types.VARCHAR));
        columnMap.put(5, new Description(DATA_TYPE, Types.INTEGER));
        columnMap.put(6, new Description("TYPE_NAME", Types.VARCHAR));
        columnMap.put(7, new Description("COLUMN_SIZE", Types.INTEGER));
        columnMap.put(8, new Description("BUFFER_LENGTH", Types.VARCHAR));
        columnMap.put(9, new Description(DECIMAL_DIGITS, Types.INTEGER));
        columnMap.put(10, new Description(NUM_PREC_RADIX, Types.INTEGER));
        columnMap.put(11, new Description(NULLABLE, Types.INTEGER));
        columnMap.put(12, new Description("REMARKS", Types.VARCHAR));
        columnMap.put(13, new Description("COLUMN_DEF", Types.VARCHAR));
        columnMap.put(14, new Description("SQL_DATA_TYPE", Types.VARCHAR));
        columnMap.put(15, new Description("SQL_DATETIME_SUB", Types.VARCHAR));
        columnMap.put(16, new Description(CHAR_OCTET_LENGTH, Types.INTEGER));
        columnMap.put(17, new Description(ORDINAL_POSITION, Types.INTEGER));
        columnMap.put(18, new Description(IS_NULLABLE, Types.VARCHAR));
        columnMap.put(19, new Description("SCOPE_CATALOG", Types.VARCHAR));
        columnMap.put(20, new Description("SCOPE_SCHEMA", Types.VARCHAR));
        columnMap.put(21, new Description("SCOPE_TABLE", Types.VARCHAR));
        columnMap.put(22, new Description("SOURCE_DATA_TYPE", Types.VARCHAR));
        columnMap.put(23, new Description(IS_AUTOINCREMENT, Types.VARCHAR));
        columnMap.put(24, new Description(IS_GENERATEDCOLUMN, Types.VARCHAR));
        columnMap.put(25, new Description("ObjectId", Types.VARCHAR));
        columnMap.put(26, new Description(COLUMN_SYNTAX, Types.VARCHAR));
    }

    /**
     * Each leaf object name of attr is resolved through the mib to get the syntax, description and
     * object id for its row. ORDINAL_POSITION counts from 1 within one table and restarts for each
     * table, so with two tables of three leaves each, the positions run 1, 2, 3, 1, 2, 3.
     */
    private void init(Mib mib, MibAttribute attr) throws ClassCastException {

        int pos = 1;
        for (ObjectName childName : attr.getAllLeafObjectNames()) {
            ObjectType child = mib.resolveObjectType(childName);
            HashMap<String, Object> data = new HashMap<>();
            data.put("TABLE_CAT", null);
            data.put("TABLE_SCHEM", attr.getNamespace());
            data.put("TABLE_NAME", attr.getName());
            data.put("COLUMN_NAME", child.getName());
            data.put(DATA_TYPE, SQLUtils.getSQLType(child.getSyntax()));
            data.put("TABLE_TYPE", "TABLE");
            data.put("REMARKS", child.getFormatedDescription());
            data.put("TYPECAT", null);
            data.put("TYPE_SCHEM", null);
            data.put("TYPE_NAME", SQLUtils.getColumnTypeName(child.getSyntax()));
            data.put("SELF_REFERNCING_COL_NAME", null);
            data.put("REF_GENERATION", null);
            data.put("ObjectId", child.getObjectId().toString());
            data.put(COLUMN_SYNTAX, child.getSyntax().getName());
            data.put(DECIMAL_DIGITS, 0);

            //column size defaults unless the syntax has a maximum size
            long defColumnSize = DEFAULT_COLUMN_SIZE;
            long charOctetLength = 0L;
            // When the syntax's size ranges have a maximum, it becomes both COLUMN_SIZE and
            // CHAR_OCTET_LENGTH; for example, a maximum of 255 gives 255 and 255, while no ranges
            // or no maximum gives 10 and 0.
            Ranges ranges = child.getSyntax().getSize(true);
            if (ranges != null) {
                Long max = ranges.getMax();
                if (max != null) {
                    defColumnSize = max;
                    charOctetLength = max;
                }
            }
            // Narrowed to int to match the INTEGER type that columnMap gives this column.
            data.put(COLUMN_SIZE, (int) defColumnSize);
            data.put(NUM_PREC_RADIX, 10);
            data.put(NULLABLE, ResultSetMetaData.columnNullable);
            data.put(ORDINAL_POSITION, pos);
            data.put(CHAR_OCTET_LENGTH, (int) charOctetLength);
            // An empty string is the JDBC convention for unknown nullability, even though NULLABLE
            // above reports the column as nullable.
            data.put(IS_NULLABLE, "");
            data.put(IS_AUTOINCREMENT, "");
            data.put(IS_GENERATEDCOLUMN, "no");
            dataList.add(data);

            pos++;

        }
    }

    /**
     * Each call returns a new metadata object that shares this result set's columnMap.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        //return the metadata
        return new ColumnMetaData(columnMap);
    }

    private class ColumnMetaData extends AbstractResultSetMetaData {
        public ColumnMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
