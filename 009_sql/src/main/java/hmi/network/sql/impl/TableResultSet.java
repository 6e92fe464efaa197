/*
 * Lists MIB accessible nodes as tables. Nodes are filtered by an exact namespace match and by a
 * JDBC name pattern that likePattern turns into a regular expression. Each matching node becomes a
 * row of type "TABLE", with its formatted description as REMARKS and its object id string in an
 * extra ObjectId column. The column positions follow the standard getTables layout, with ObjectId
 * appended as column 11.
 */
package hmi.network.sql.impl;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.sql.impl.AbstractResultSetMetaData.Description;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class TableResultSet extends MetaDataResultSet {

    TableResultSet(Mib mib, String catalog, String schemaPattern, String tableNamePattern) {
        // A null name pattern means no name filter; otherwise the pattern is compiled once, before
        // the loop.
        final Pattern namePattern = tableNamePattern == null ? null : likePattern(tableNamePattern);
        for (MibAttribute attr : mib.getAccessibleNodes()) {
            // The schema argument is compared with equals, so wildcard characters in it match only
            // literally, and null accepts every namespace. With a name pattern, nodes with null
            // names are dropped and the whole name must match. For example, "if%" accepts
            // "ifTable" but not "myifTable".
            if ((schemaPattern == null || schemaPattern.equals(attr.getNamespace()))
                    && (namePattern == null || attr.getName() != null && namePattern.matcher(attr.getName()).matches())) {
                final HashMap<String, Object> data = new HashMap<>();
                data.put(MetaDataConstants.TABLE_CAT, null);
                data.put(MetaDataConstants.TABLE_SCHEM, attr.getNamespace());
                data.put(MetaDataConstants.TABLE_NAME, attr.getName());
                data.put(MetaDataConstants.TABLE_TYPE, "TABLE");
                data.put(MetaDataConstants.REMARKS, attr.getFormatedDescription());
                data.put(MetaDataConstants.TYPE_CAT, null);
                data.put(MetaDataConstants.TYPE_SCHEM, null);
                data.put(MetaDataConstants.TYPE_NAME, null);
                data.put(MetaDataConstants.SELF_REFERENCING_COL_NAME, null);
                data.put(MetaDataConstants.REF_GENERATION, null);
                // Every matching node must have an object id; a null id makes toString throw and
                // stops the constructor.
                data.put(MetaDataConstants.COLUMN_OBJECT_ID, attr.getObjectId().toString());

                this.dataList.add(data);
            }
        }

        // Columns 1 to 10 hold the standard getTables columns in order, and the ObjectId column is
        // appended as 11.
        this.columnMap.put(1, new Description(MetaDataConstants.TABLE_CAT));
        this.columnMap.put(2, new Description(MetaDataConstants.TABLE_SCHEM));
        this.columnMap.put(3, new Description(MetaDataConstants.TABLE_NAME));
        this.columnMap.put(4, new Description(MetaDataConstants.TABLE_TYPE));
        this.columnMap.put(5, new Description(MetaDataConstants.REMARKS));
        this.columnMap.put(6, new Description(MetaDataConstants.TYPE_CAT));
        this.columnMap.put(7, new Description(MetaDataConstants.TYPE_SCHEM));
        this.columnMap.put(8, new Description(MetaDataConstants.TYPE_NAME));
        this.columnMap.put(9, new Description(MetaDataConstants.SELF_REFERENCING_COL_NAME));
        this.columnMap.put(10, new Description(MetaDataConstants.REF_GENERATION));
        this.columnMap.put(11, new Description(MetaDataConstants.COLUMN_OBJECT_ID));
    }

    /**
     * The JDBC name pattern as a regular expression: '%' matches any text, '_' one character.
     */
    private static Pattern likePattern(String pattern) {
        final StringBuilder regex = new StringBuilder();
        // Each character is translated on its own. For example, "a_b%" becomes a quoted "a", then
        // '.', then a quoted "b", then ".*".
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Every other character, including backslash, is quoted, so regex metacharacters
                // such as '.' or '[' match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new TableMetaData(this.columnMap);
    }

    private static class TableMetaData extends AbstractResultSetMetaData {

        TableMetaData(Map<Integer, Description> columnMap) {
            super(columnMap);
        }
    }
}
