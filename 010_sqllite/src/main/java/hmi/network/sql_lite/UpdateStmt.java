/*
 * Models a parsed UPDATE statement as a list of column values plus the statement text, and keeps
 * the two in step as the statement is edited. Construction resolves the table and loads metadata
 * for its namespace. It then converts each SET value to its SQL type, records any WRITE_ACTIVE
 * columns and checks the table. Later calls to set, removeValue and where rewrite only their own
 * part of the text through StatementSplitter. The text is what toString, equals and hashCode use,
 * so two statements are equal exactly when their current texts are.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The UpdateStmt class updates either one entry or all entries in a table. The
 * write active flag can be set to mark the table columns that are written
 * actively.
 *
 */
public class UpdateStmt extends AbstractStmt {

    /**
     * Null means there is no WRITE_ACTIVE clause. An empty list means every column is written
     * actively, which isWriteActiveAll reports.
     */
    private List<String> writeActiveList;
    private final SQLupdate updateNode;
    private final MetaData metaData;
    private String statement;
    /** The condition set by {@link #where}; it replaces the parsed one. */
    private SQLsearch_condition where;

    /**
     * Metadata must be loaded for the table's namespace before SET values are converted, which is
     * why initAndCheck loads it first.
     */
    UpdateStmt(final MetaData metaData, final SQLupdate updateNode, String statement) throws SQLException {
        super(metaData.resolveTableName(updateNode));
        this.updateNode = updateNode;       
        this.metaData = metaData;
        this.statement = statement;
        initAndCheck();
    }

    /**
     * Copies the values one by one through setValues and takes over the statement text unchanged.
     * The metadata, parse tree and where condition are shared with the source.
     */
    public UpdateStmt(UpdateStmt stmtToClone) {
        super(stmtToClone.getTableName());
        for (Value value : stmtToClone.getValues()) {
            this.setValues(value);
        }
        this.metaData = stmtToClone.metaData;
        this.updateNode = stmtToClone.updateNode;
        this.statement = stmtToClone.statement;
        this.where = stmtToClone.where;
    }

    private void initAndCheck() throws SQLException {
        /**
         * UPDATE can contain from 1 to N SET values and one WRITE_ACTIVE
         * statement.
         */
        metaData.load(getTableName().getNamespace());
        // Starts at child 1, so child 0 is never treated as a SET or WRITE_ACTIVE node.
        for (int i = 1; i < updateNode.jjtGetNumChildren(); i++) {
            if (updateNode.jjtGetChild(i) instanceof SQLsetValue) {
                set(evaluateSetValue(getTableName().getNamespace(), (SQLsetValue) updateNode.jjtGetChild(i)));
            }
            if (updateNode.jjtGetChild(i) instanceof SQLwrite_active) {
                        writeActive(evaluateWriteActive((SQLwrite_active) updateNode.jjtGetChild(i)));
                }
            }
            // Runs once, after all children have been processed.
            metaData.checkTableAttribute(getTableName());
        }

    private Value evaluateSetValue(String namespace, SQLsetValue node) throws SQLException {
        ColumnName columnName = getColumnName(node);
        // Child 0 of the SET node is the column name and child 1 is the value. The value is
        // checked against that column's type in the table namespace.
        return new AbstractStmt.Value(columnName, metaData.checkAndConvert2SQLType((SQLasn1Value) node.jjtGetChild(1),
            namespace, columnName.getColumnName()));
    }

    private static ColumnName getColumnName(SQLsetValue node) throws SQLException {
        return SQLUtils.getColumnName((SQLcolumn_name) node.jjtGetChild(0));
    }

    private String[] evaluateWriteActive(SQLwrite_active node) throws SQLException {
        // Without a single column-name-list child the result stays empty, and writeActive stores
        // that as an empty list meaning all columns.
        String[] writeActiveColumns = new String[0];
        if (node.jjtGetNumChildren() == 1 && node.jjtGetChild(0) instanceof SQLcolumn_name_list) {
            SQLcolumn_name_list astColumnList = (SQLcolumn_name_list) node.jjtGetChild(0);
            int columnCount = astColumnList.jjtGetNumChildren();
            writeActiveColumns = new String[columnCount];
            for (int i = 0; i < astColumnList.jjtGetNumChildren(); i++) {
                SQLcolumn_name attribute = (SQLcolumn_name) astColumnList.jjtGetChild(i);
                writeActiveColumns[i] = SQLUtils.getColumnName(attribute).getColumnName();
            }
        }
        return writeActiveColumns;
    }

    @Override
    public boolean equals(Object anotherObject) {
        if (anotherObject instanceof UpdateStmt) {
            UpdateStmt anotherUpdate = (UpdateStmt) anotherObject;
            return this.toString().equals(anotherUpdate.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.statement);
        return hash;
    }

    /**
     * Sets the given values and rebuilds the SET clause of the statement.
     *
     * @param value elements to set in the update stmt
     * @return the own class to chain calls
     */
    public UpdateStmt set(Value... value) {
        // Rebuilding the SET clause after storing the values keeps the text in step with them. The
        // constructor's set calls therefore also rewrite the text it was given.
        super.setValues(value);
        this.statement = this.updateSetClause();
        return this;
    }

    public final SQLsearch_condition getWhere() {
        // A condition given through where takes precedence over the one in the parse tree.
        return where != null ? where : SQLUtils.getDirectChild(this.updateNode, SQLsearch_condition.class);
    }

    /**
     * The expression is parsed before anything is assigned. A parse failure, rethrown as a
     * SQLException, therefore leaves both the condition and the text unchanged.
     */
    public void where(MibConnection connection, String expression) throws SQLException {
        try {
            where = connection.getSQLProcessor().parseSearchCondition(expression);
            this.statement = updateWhereClause(expression);

        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    public UpdateStmt writeActive(String... columnNames) {
        this.writeActiveList = Arrays.asList(columnNames);
        return this;
    }

    boolean isWriteActiveAll() {
        return this.writeActiveList != null && this.writeActiveList.isEmpty();
    }

    List<String> getActveList() {
        return this.writeActiveList == null ? Collections.emptyList() : writeActiveList;
    }

    public boolean isValueUpdated(String colName) {
        for (Value nameValue : this.getValues()) {
            if (nameValue.getName().equals(colName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the stored value with equals, so the given value must have the same Java type as
     * the converted value to match.
     */
    public boolean isValueUpdated(String colName, Object value) {
        for (Value nameValue : this.getValues()) {
            if (nameValue.getName().equals(colName)) {
                if (nameValue.getValue().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first value with that column name is removed. The SET clause is rebuilt only when a
     * match was found.
     */
    public boolean removeValue(String colName) {
        Boolean isRemoved = false;
        for (Value nameValue : this.getValues()) {
            if (nameValue.getName().equals(colName)) {
                isRemoved = removeValue(nameValue);
                this.statement = updateSetClause();
                break;
            }
        }
        return isRemoved;
    }

    @Override
    public String toString(){
        return this.statement;
    }

    /**
     * StatementSplitter is a helper class to split the single parts of the
     * statement
     */
    static class StatementSplitter {

        /**
         * Needs whitespace on both sides of SET and ignores case, so a column name that merely
         * contains set does not match.
         */
        private static final Pattern SET = Pattern.compile("\\sSET\\s", Pattern.CASE_INSENSITIVE);

        /**
         * Keeps the text up to and including the whitespace before SET. For UPDATE t SET a = 1
         * WHERE b = 2 the match starts at index 8, and this returns "UPDATE t ".
         */
        static String getUpdateClause(String stmt) {
            Matcher setMatcher = SET.matcher(stmt);
            if (setMatcher.find()) {
                return stmt.substring(0, setMatcher.start() + 1);
            }
            return stmt;
        }

        static String getSetClause(String stmt) {
            Matcher setMatcher = SET.matcher(stmt);
            if (setMatcher.find()) {
                // The search for " WHERE" starts at the SET match. In the same example it is found
                // at index 18, giving SET a = 1.
                int where = stmt.toUpperCase().indexOf(" WHERE", setMatcher.start());
                return where < 0 ? stmt.substring(setMatcher.start() + 1) : stmt.substring(setMatcher.start() + 1, where);
            }
            return "";
        }

        static String getWhereClause(String stmt) {
            if (stmt.toUpperCase().contains(" WHERE")) {
                // Returns the rest of the text from the first " WHERE", leading space included,
                // which here is " WHERE b = 2".
                return stmt.substring(stmt.toUpperCase().indexOf(" WHERE"));
            }
            return "";
        }
    }

    /**
     * Keeps the UPDATE and SET parts and replaces any previous WHERE part with the expression as
     * written.
     */
    private String updateWhereClause(String whereCondition) {
        String updateClause = StatementSplitter.getUpdateClause(this.statement);
        String whereClause = " WHERE " + whereCondition; // prevents upper case conversion aso.
        String setClause = StatementSplitter.getSetClause(this.statement);
        return updateClause + setClause + whereClause;
    }

    /**
     * Writes each value as name = "value" in double quotes and joins them with commas. With values
     * a=1 and b=x, the example becomes UPDATE t SET a = "1", b = "x" WHERE b = 2.
     */
    private String updateSetClause() {
        String updateClause = StatementSplitter.getUpdateClause(this.statement);
        String whereClause = StatementSplitter.getWhereClause(this.statement);
        String setClause = "SET ";
        setClause = "SET ";
        ArrayList<String> setValues = new ArrayList<>();
        for (Value value : this.getValues()) {
            setValues.add(value.getName() + " = \"" + value.getValue() + "\"");
        }
        setClause += String.join(", ", setValues);
        return updateClause + setClause + whereClause;
    }

}
