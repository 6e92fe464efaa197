package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * The DeleteFromStmt class deletes the rows of a table that match the optional where condition;
 * without a condition every row is deleted.
 */
public class DeleteFromStmt implements DMLStmt {

    private final NSIdentifier tableName;
    private final SQLdelete deleteNode;
    private final String statement;

    DeleteFromStmt(final MetaData metaData, final SQLdelete deleteNode, String statement) throws SQLException {
        this.tableName = metaData.resolveTableName(deleteNode);
        this.deleteNode = deleteNode;
        this.statement = statement;
        metaData.load(tableName.getNamespace());
        metaData.checkDelete(tableName);
    }

    public NSIdentifier getTableName() {
        return tableName;
    }

    public String getFullyQualifiedTableName() {
        return tableName.getNameNS();
    }

    /**
     * The where condition, or null when the statement has none.
     */
    public final SQLsearch_condition getWhere() {
        return SQLUtils.getDirectChild(this.deleteNode, SQLsearch_condition.class);
    }

    @Override
    public String toString() {
        return this.statement;
    }

}
