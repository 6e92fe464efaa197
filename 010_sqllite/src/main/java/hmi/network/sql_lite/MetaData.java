/*
 * Supplies the metadata hooks that SQL statement handling calls to resolve tables, columns, joins
 * and literal values. Most methods are defaults that either throw SQLFeatureNotSupportedException
 * or UnsupportedOperationException, or do nothing, so a subclass overrides only what its data
 * source supports. Two methods carry real logic: getAttributesFromStarRequest gathers the
 * attributes for a star select through addAllLeafObjects, and checkAndConvert2SQLType turns a
 * parsed literal node into a Java value. addAttributesFromNaturalJoin is the only abstract method
 * and must be implemented.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonValue;

/**
 * This class provide methods related to meta data. Can be implementet by other
 * SNMP related mibs.
 */
abstract class MetaData {

    /**
     * Throws by default, so a subclass must override this before any table name can be resolved.
     */
    NSIdentifier resolveTableName(SimpleNode simpleNode) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    void checkAndInitColumns(SelectStmt selectStmt, ObjectName tableName) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    boolean hasColumn(TableName tableName, ColumnName column, boolean scalar) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Attributes are appended in a fixed order: the FROM table first, then the unqualified joins,
     * then the conditional joins, which sets the column order of a star select. With the empty
     * base addAllLeafObjects the list stays empty unless that method is overridden.
     */
    List<Attribute> getAttributesFromStarRequest(SelectStmt selectStmt) throws SQLException {
        List<Attribute> attributes = new ArrayList<>();
        addAllLeafObjects(selectStmt, selectStmt.getFrom().getObjectName(), attributes);
        // unconditional joins
        for (SQLunqualified_join jNode : selectStmt.getUnqualifiedJoins()) {
            // The join node itself carries no name, so its parent is cast to SQLjoined_table and
            // the statement maps that node to its TableName.
            TableName cjName = selectStmt.getName((SQLjoined_table) jNode.jjtGetParent());
            addAllLeafObjects(selectStmt, cjName.getObjectName(), attributes);
        }
        // conditional joins
        for (TableName tn : selectStmt.getConditionalJoinNames()) {
            addAllLeafObjects(selectStmt, tn.getObjectName(), attributes);
        }
        return attributes;
    }

    /**
     * No-op by default; subclasses that need a MIB loaded before a select can override it.
     */
    void loadRequiredMib(SelectStmt selectStmt) throws SQLException {
    }

    /**
     * Returns the resolved name unchanged and performs no checks unless overridden.
     */
    ObjectName checkAndSetupObjectName(ObjectName resolved, NSIdentifier identifier) throws SQLSyntaxErrorException {
        return resolved;
    }

    abstract void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName cjName, List<Attribute> attrList)
            throws SQLException;

    void checkConditionalJoin(SelectStmt selectStmt, NSIdentifier fqtn, SQLsearch_condition onCondition) throws SQLException {

    }

    NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, String requestString) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    Collection<String> getMethods() {
        // Returns the shared raw immutable empty list, so callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    List<String> getKeys(String request) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    Mib getMib() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empty by default, so nothing is added for any table unless a subclass fills the list.
     */
    void addAllLeafObjects(SelectStmt selectStmt, NSIdentifier tn, List<Attribute> attributes) throws SQLException {
    }

    void addAttributes(TableName cjName, List<Attribute> attrList) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    void addAugmentedAttributes(TableName cjName, List<Attribute> attributeList) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Collection<? extends NSIdentifier> getAllChilds(NSIdentifier normalized) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void add2AttributeListIfChild(TableName tbn, ColumnName column, Set<NSIdentifier> attributeList) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void addAttributes2Map(TableName tn, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void addNaturalJoinAttributes2Map(TableName objectName, TableName baseName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void createExpressionStatement(TableName cjName, StringBuilder augment, SelectStmt selectStmt) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Set<NSIdentifier> getAttributeList(TableName tn, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Column.TypeResult getTypeResult(String table, Column column) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void setupVariable(Column.Variable var, ObjectName targetName) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    void load(String... namespaces) throws SQLException {
    }

    /**
     * Reads only the first child of the node and maps false, true, integer, string and array
     * literals to Boolean, Integer, String or an array. Any other node type throws, with the
     * node's simple class name or "null" as the message.
     */
    Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String objectName) throws SQLException {
        SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
        Object value;
        if (asn1Value instanceof SQLfalse_para) {
            value = Boolean.FALSE;
        } else if (asn1Value instanceof SQLtrue_para) {
            value = Boolean.TRUE;
        } else if (asn1Value instanceof SQLinteger) {
            // Parses the token text, so "42" gives Integer 42, while text outside the int range
            // makes Integer.valueOf throw NumberFormatException.
            value = Integer.valueOf(asn1Value.jjtGetValue().toString());
        } else if (asn1Value instanceof SQLCharString) {
            value = asn1Value.jjtGetValue().toString();
        } else if (asn1Value instanceof SQLarrayValue) {
            SQLarrayValue arrayValue = (SQLarrayValue) asn1Value;
            List<Object> list = new ArrayList<>();
            if (arrayValue.children != null) {
                for (Node child : arrayValue.children) {
                    SQLasn1Value childAsn1Value = (SQLasn1Value) child;
                    // Each element is converted recursively with null namespace and object name,
                    // so nested values get no column-specific handling.
                    list.add(checkAndConvert2SQLType(childAsn1Value, null, null));
                }
                // The array type is chosen from the first element only: ["a","b"] gives String[],
                // [1,2] gives Integer[]. For [1,"a"] the copy into Integer[] fails with
                // ArrayStoreException, which becomes SQLSyntaxErrorException, and a first element
                // that is Boolean or an array throws SQLFeatureNotSupportedException.
                if (!list.isEmpty()) {
                    try {
                        if (list.get(0) instanceof String) {
                            value = list.toArray(new String[]{});
                        } else if (list.get(0) instanceof Integer) {
                            value = list.toArray(new Integer[]{});
                        } else {
                            throw new SQLFeatureNotSupportedException();
                        }
                    } catch (ArrayStoreException e) {
                        throw new SQLSyntaxErrorException(e);
                    }
                } else {
                    // An array node whose child list is present but empty yields an empty
                    // Object[], while a node with no child list yields null.
                    value = list.toArray();
                }
            } else {
                value = null;
            }
        } else {
            throw new SQLFeatureNotSupportedException(asn1Value == null ? "null" : asn1Value.getClass().getSimpleName());
        }
        return value;
    }

    /**
     * Default insert check accepts every table and column list, so validation only happens in an
     * overriding subclass.
     */
    void checkInsert(NSIdentifier fqtn, List<String> columnList) throws SQLException {
    }

    /**
     * Default delete check accepts any table.
     */
    void checkDelete(NSIdentifier table) throws SQLException {
    }

    void checkTableAttribute(NSIdentifier fqtn) throws SQLException {
    }

    /**
     * Leaves the attribute types as they are unless a subclass assigns them.
     */
    void setupTypes(TableName from, List<Attribute> attrList) throws SQLException {
    }

}
