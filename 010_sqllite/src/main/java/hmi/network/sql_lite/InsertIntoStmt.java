package hmi.network.sql_lite;

import hmi.network.mib.constants.SNMPv2_TC;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The InsertIntoStmt class creates one row per value list, e.g.
 * insert into t (a, b) values (1, "x"), (2, "y"). The column list is required. The rows are
 * created active, or with INACTIVE created and left waiting. The values are kept per row in
 * getValueList(); getValues() of the base class stays empty.
 */
public class InsertIntoStmt extends AbstractStmt {

    private final List<HashMap<String, Value>> valueList = new ArrayList<>();
    private final String statement;
    private Integer rowStatusValue = SNMPv2_TC.RowStatus.CREATE_AND_GO.getValue();

    InsertIntoStmt(final MetaData metaData, final SQLinsert insertNode, String statement) throws SQLException {
        super(metaData.resolveTableName(insertNode));
        this.statement = statement;
        metaData.load(getTableName().getNamespace());
        // [table_name, insert_column_list?, valueList+, inactive?]
        List<ColumnName> columns = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        SQLinsert_column_list columnList = SQLUtils.getDirectChild(insertNode, SQLinsert_column_list.class);
        if (columnList == null) {
            throw new SQLSyntaxErrorException("Insert needs a column list: " + statement);
        }
        for (int i = 0; i < columnList.jjtGetNumChildren(); i++) {
            ColumnName column = SQLUtils.getColumnName(columnList.jjtGetChild(i));
            if (columnNames.contains(column.getColumnName())) {
                throw new SQLSyntaxErrorException("Column given twice: " + column.getColumnName());
            }
            columns.add(column);
            columnNames.add(column.getColumnName());
        }
        metaData.checkInsert(getTableName(), columnNames);
        for (int i = 1; i < insertNode.jjtGetNumChildren(); i++) {
            Node child = insertNode.jjtGetChild(i);
            if (child instanceof SQLvalueList) {
                valueList.add(evaluateValueList(metaData, columns, (SQLvalueList) child));
            } else if (child instanceof SQLinactive) {
                rowStatusValue = SNMPv2_TC.RowStatus.CREATE_AND_WAIT.getValue();
            }
        }
    }

    /**
     * One row: the column name maps to its value, in the order of the column list.
     */
    private HashMap<String, Value> evaluateValueList(MetaData metaData, List<ColumnName> columns, SQLvalueList node)
            throws SQLException {
        if (node.jjtGetNumChildren() != columns.size()) {
            throw new SQLSyntaxErrorException(columns.size() + " columns but " + node.jjtGetNumChildren() + " values: " + statement);
        }
        HashMap<String, Value> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            ColumnName column = columns.get(i);
            Object value = metaData.checkAndConvert2SQLType((SQLasn1Value) node.jjtGetChild(i),
                    getTableName().getNamespace(), column.getColumnName());
            row.put(column.getColumnName(), new Value(column, value));
        }
        return row;
    }

    /**
     * One map per value list, in statement order.
     */
    public List<HashMap<String, Value>> getValueList() {
        return valueList;
    }

    /**
     * The RowStatus of the new rows: createAndGo(4), or createAndWait(5) with INACTIVE.
     */
    public Integer getRowStatusValue() {
        return rowStatusValue;
    }

    @Override
    public String toString() {
        return this.statement;
    }

}
