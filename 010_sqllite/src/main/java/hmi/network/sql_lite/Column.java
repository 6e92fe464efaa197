/*
 * Models one item of a SELECT list, held as a SQLderived_column parse node, and answers questions
 * about it for the query engine. Two recursive walks descend the same tree. A static walk collects
 * the column references it reaches into a lazily filled variable list. An instance walk, started
 * by initType, derives a java.sql.Types code, mostly by following the first child at each level.
 * Names, labels, syntax and attributes are read from that variable list, and several of them
 * return null unless exactly one variable was found. getValue evaluates the node for a row, and
 * computeAggregationResult builds a one-row result for string-aggregation and count columns.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

final class Column {

    /**
     * The empty string means "no alias": isAliasSet tests for emptiness, and setAlias rejects
     * null, so this field is never null.
     */
    private String alias = "";

    /**
     * Parse node for this select item; child 0 must be an SQLboolean_primary or an SQLLogical,
     * otherwise both the variable walk and the type walk throw SQLFeatureNotSupportedException.
     */
    final SQLderived_column node;

    /**
     * Used only by getValue, which hands it to a new Expression for each evaluated row.
     */
    private final XmlDocHelper xmlHelper;

    /**
     * Filled once, on the first getVariableList call that finds it empty. isPartOfTable and
     * isWritable read the field directly, so they answer false until something has triggered that
     * call.
     */
    private final List<Variable> variableList = new ArrayList<>();

    /**
     * A java.sql.Types code, or null until setType or initType assigns one.
     */
    private Integer type;

    /**
     * Variables are registered with metaData before the type walk runs, because that walk queries
     * metaData for column types through getTypeResult.
     */
    void initType(MetaData metaData) throws SQLException {
        initSyntax(metaData);
        initSQLType(metaData);
    }

    /**
     * Calling getVariableList here also performs the lazy variable collection. Only variables
     * whose namespace has been set are passed to metaData, each with an ObjectName built from its
     * name and namespace.
     */
    private void initSyntax(MetaData metaData) throws SQLException {
        for (Variable var : getVariableList()) {
            if (var.namespace != null) {
                metaData.setupVariable(var, new ObjectName(var.getName(), var.namespace));
            }
        }
    }

    /**
     * A non-null walk result always replaces the stored type. A null result only fills in OTHER
     * when no type was stored, so a type set earlier survives. Example: a sub-select item yields
     * null, so with setType("text") called before it stays VARCHAR, and without it becomes OTHER.
     */
    private void initSQLType(MetaData metaData) throws SQLException {
        TypeResult result;
        Node childNode = node.jjtGetChild(0);
        if (childNode instanceof SQLboolean_primary) {
            result = evaluateBooleanPrimary(metaData, (SQLboolean_primary) childNode);
        } else if (childNode instanceof SQLLogical) {
            result = evaluateLogical(metaData, (SQLLogical) childNode);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(childNode));
        }
        if (result == null) {
            if (type == null) {
                type = java.sql.Types.OTHER;
            }
        } else {
            type = result.type;
        }
    }

    /**
     * Builds the message text for SQLFeatureNotSupportedException and tolerates a missing child.
     */
    private static String getChildNodeName(Node childNode) {
        return childNode == null ? "Childnode is null" : childNode.getClass().getName();
    }

    Integer getType() {
        return type;
    }

    /**
     * Matching ignores case, so "INT" maps to INTEGER and "Text" to VARCHAR. Any other word throws
     * with that word as the message, and a null argument fails in toLowerCase with a
     * NullPointerException.
     */
    void setType(String type) throws SQLException {
        switch (type.toLowerCase()) {
            case "int":
                setType(Integer.valueOf(java.sql.Types.INTEGER));
                break;
            case "text":
                setType(Integer.valueOf(java.sql.Types.VARCHAR));
                break;
            default:
                throw new SQLFeatureNotSupportedException(type);
        }
    }

    /**
     * Returns a syntax only when the expression holds exactly one variable. For "a + b" there are
     * two variables, so the result is null.
     */
    Syntax getSyntax() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).syntax : null;
    }

    /**
     * One column reference found in the expression, with metadata that is copied into an Attribute
     * by getAttributeList.
     */
    static class Variable {

        private final String name;

        /**
         * Null when the reference in the query was not qualified by a table.
         */
        private String tableName;

        /**
         * Read by getSyntax and getAttributeList; getAttributeList converts it to a SQL type
         * through SQLUtils.getSQLType.
         */
        Syntax syntax;

        /**
         * initSyntax registers a variable with metaData only when this is non-null; getSchemaName
         * also returns it.
         */
        String namespace;

        /**
         * Copied into the attribute, and read by Column.isWritable for the first variable only.
         */
        boolean writable;

        private ASN1Class defaultValue;

        String getTableName() {
            return tableName;
        }

        String getName() {
            return name;
        }

        /**
         * Creates a new ColumnName on every call; changes to it do not affect the variable.
         */
        ColumnName getColumnName() {
            return new ColumnName(name, tableName);
        }

        void setTableName(String tableName) {
            this.tableName = tableName;
        }

        void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        private Variable(String name) {
            this.name = name;
        }

        /**
         * The identifier array is read as [table, name]. Example: {"t", "x"} gives name "x" with
         * table "t", and {null, "x"} gives an unqualified variable.
         */
        private static Variable init(String[] id) {
            Variable obj = new Variable(id[1]);
            obj.setTableName(id[0]);
            return obj;
        }

        @Override
        public String toString() {
            // Example: table "t" and name "x" give "t.x"; with no table the result is just "x".
            return tableName == null ? name : tableName + "." + name;
        }

        private ASN1Class getDefaultValue() {
            return defaultValue;
        }

        void setDefaultValue(ASN1Class defaultValue) {
            this.defaultValue = defaultValue;
        }

    }

    /**
     * Gives "table.column", for example "t.x". hasLabel uses it when the requested name carries a
     * table.
     */
    private String getFullyQualifiedName() throws SQLException {
        return getTableName() + "." + getColumnName();
    }

    /**
     * No tree walking happens here; variables and type are computed later, on first use.
     */
    Column(XmlDocHelper xmlHelper, SQLderived_column selectColumn) throws SQLException {
        this.node = selectColumn;
        this.xmlHelper = xmlHelper;
    }

    /**
     * The alias is checked first, so a column aliased "y" matches a request for "y" whatever its
     * source. Without an alias match, a column with zero or several variables never matches.
     */
    boolean hasLabel(ColumnName name) throws SQLException {
        if (name == null) {
            throw new SQLException("identifier must not be NULL or an empty string");
        } else if (getAlias().equals(name.getName())) {
            return true;
        } else {
            if (getColumnName() == null) {
                return false;
            } else {
                // A qualified request is compared to "table.column" as a whole. An unqualified
                // request compares only the column parts, so "x" matches both "t.x" and "x".
                return name.isTableNameSet() ? getFullyQualifiedName().equals(name.getName()) : getColumnName().equals(name.getColumnName());
            }
        }
    }

    boolean isAliasSet() {
        return !alias.isEmpty();
    }

    /**
     * An empty string is accepted and means the same as having no alias.
     */
    void setAlias(String alias) throws SQLException {
        if (alias == null) {
            throw new SQLException("alias is null");
        } else {
            this.alias = alias;
        }
    }

    /**
     * The alias wins when set. Otherwise, for table "t" and column "x" the label is "t.x", and for
     * an unqualified "x" it is "x". With several variables and no alias, the label is null.
     */
    String getColumnLabel() throws SQLException {
        String name = getAlias();
        if (name.isEmpty()) {
            name = getTableName() == null ? getColumnName() : (getTableName() + "." + getColumnName());
        }
        return name;
    }

    /**
     * An alias produces a ColumnName without any table part, even when the underlying variable is
     * qualified.
     */
    ColumnName getColumnLabelAsColumnName() throws SQLException {
        ColumnName cName;
        if (isAliasSet()) {
            cName = new ColumnName(alias);
        } else if (getTableName() == null) {
            cName = new ColumnName(getColumnName());
        } else {
            cName = new ColumnName(getColumnName(), getTableName());
        }
        return cName;
    }

    /**
     * Returns this column's output name when any of its attributes answers to the label. A column
     * with several variables and no alias returns null even on a match, because getColumnName is
     * null then.
     */
    String lookup(ColumnName columnLabel) throws SQLException {
        for (Attribute attribute : getAttributeList()) {
            if (attribute.hasLabel(columnLabel)) {
                return isAliasSet() ? getAlias() : getColumnName();
            }
        }
        return null;
    }

    /**
     * Only the bare column name is used; the table and alias are left out.
     */
    ColumnName getTableColumnNameAsObject() throws SQLException {
        return new ColumnName(getColumnName());
    }

    String getAlias() {
        return alias;
    }

    /**
     * Example: "x + x" records x twice, so the list has two entries and the result is null.
     */
    String getColumnName() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).getName() : null;
    }

    String getSchemaName() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).namespace : null;
    }

    String getTableName() throws SQLException {
        return getVariableList().size() == 1 ? getVariableList().get(0).getTableName() : null;
    }

    /**
     * An expression without column references leaves the list empty, so every call walks the tree
     * again, but each walk adds nothing.
     */
    List<Variable> getVariableList() throws SQLException {
        if (variableList.isEmpty()) {
            Node childNode = node.jjtGetChild(0);
            if (childNode instanceof SQLboolean_primary) {
                evaluateBooleanPrimary((SQLboolean_primary) childNode, variableList);
            } else if (childNode instanceof SQLLogical) {
                evaluateLogical((SQLLogical) childNode, variableList);
            } else {
                throw new SQLFeatureNotSupportedException(getChildNodeName(childNode));
            }
        }
        return variableList;
    }

    /**
     * These three steps of the collecting walk each follow only child 0 down to the value
     * expression.
     */
    private static void evaluateBooleanPrimary(SQLboolean_primary child, List<Variable> variables) throws SQLException {
        evaluatePredicate((SQLpredicate) child.jjtGetChild(0), variables);
    }

    private static void evaluatePredicate(SQLpredicate child, List<Variable> variables) throws SQLException {
        evaluateComparisonPredicate((SQLcomparison_predicate) child.jjtGetChild(0), variables);
    }

    private static void evaluateComparisonPredicate(SQLcomparison_predicate child, List<Variable> variables) throws SQLException {
        evaluateValueExpression((SQLvalue_expression) child.jjtGetChild(0), variables);
    }

    /**
     * Builds a new list on each call, with one attribute per variable in the order they were
     * found; duplicate references produce duplicate attributes.
     */
    List<Attribute> getAttributeList() throws SQLException {
        List<Attribute> attributeList = new ArrayList<>();
        for (Variable var : getVariableList()) {
            attributeList.add(Attribute.createWithNamespace(var.getName(), var.namespace, var.getTableName())
                    .setSyntax(var.syntax)
                    .setType(SQLUtils.getSQLType(var.syntax))
                    .setWritable(var.writable)
                    .setDefaultValue(var.getDefaultValue())
            );
        }
        return attributeList;
    }

    /**
     * Two results are equal when their type codes match; the coalesce check relies on this
     * equality.
     */
    static class TypeResult {

        int type;

        TypeResult(int sqlType) {
            this.type = sqlType;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof TypeResult) {
                return this.type == ((TypeResult) obj).type;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: INTEGER is 4, so the hash is 97 * 5 + 4 = 489. Equal type codes always give
            // equal hashes, consistent with equals.
            int hash = 5;
            hash = 97 * hash + this.type;
            return hash;
        }

    }

    /**
     * Only the first variable's table is compared with the given identifier.
     */
    boolean isPartOfTable(TableName tableName) {
        return variableList.isEmpty() ? false : tableName.getIdentifier().equals(variableList.get(0).getTableName());
    }

    boolean isWritable() {
        return variableList.isEmpty() ? false : variableList.get(0).writable;
    }

    /**
     * A new Expression is built for every call, so no evaluation state is kept between rows.
     */
    Object getValue(NavigableResultSet.Entry entry) throws SQLException {
        return new Expression(xmlHelper, entry).evaluateDerivedColumn(node);
    }

    /**
     * The result set holds a single row whose only column is this column's value. A string
     * aggregator is handled first, and then a count aggregator; when neither occurs anywhere in
     * the node, the call throws.
     */
    NavigableResultSetImpl computeAggregationResult(NavigableResultSetImpl tempResultSet, SelectStmt select, NavigableResultSet.Entry outerEntry) throws SQLException {
        NavigableResultSetImpl resultSet = null;
        Object result = null;
        List<Attribute> attrList = new ArrayList<>();
        // Only the first string aggregator found in the node is evaluated.
        List<SQLstringAggregator> stringAggregatorNodeList = SQLUtils.getList(node, SQLstringAggregator.class);
        if (!stringAggregatorNodeList.isEmpty()) {
            attrList.add(Attribute.createWithAlias(getColumnName(), getTableName(), getAlias()));
            resultSet = new NavigableResultSetImpl(attrList);
            SQLstringAggregator stringAgg = stringAggregatorNodeList.get(0);
            result = "";
            boolean first = true;
            // The aggregated identifier must be unqualified; a table part makes the call throw.
            String[] varName = SQLUtils.evaluateRegularIdentifier((SQLregular_identifier) stringAgg.jjtGetChild(0));
            if (varName[0] != null) {
                throw new SQLFeatureNotSupportedException("Must not contain a table name");
            }
            // The separator is the value of the aggregator's second child, turned into a string.
            String sep = ((SimpleNode) stringAgg.jjtGetChild(1)).jjtGetValue().toString();
            /*
             use the internal resultSet
             */
            for (NavigableResultSet.Entry internalEntry : tempResultSet.getEntryList(select.getWhere(), outerEntry)) {
                // The separator goes before every value except the first. Example: rows "a", 3 and
                // "b" with separator "," give "a,3,b". When no row passes the filter, the result
                // stays "".
                if (!first) {
                    result = (String) result + sep;
                }
                Object value = internalEntry.getObject(varName[1]);
                // Only String and Number values can be joined; a null or any other type aborts the
                // whole aggregation.
                if (value instanceof String || value instanceof Number) {
                    result = (String) result + value.toString();
                } else {
                    throw new SQLFeatureNotSupportedException("Value type: " + (value == null ? "Value is null" : value.getClass().getName()));
                }
                first = false;
            }
        }
        // Every count node below this column is collected, but they all produce one shared count.
        List<SQLaggregatorCount> aggCountList = new ArrayList<>();
        SQLUtils.getAllChilds(node, SQLaggregatorCount.class, aggCountList, null);
        if (!aggCountList.isEmpty()) {
            attrList.add(Attribute.createWithAlias(getColumnName(), getTableName(), getAlias()));
            resultSet = new NavigableResultSetImpl(attrList);

            // The filter uses the first variable of the first select column, not this column. It
            // replaces the rows of tempResultSet in place, so the caller's temporary set keeps
            // only the filtered rows, and the count below is taken on them.
            if (!select.isStarRequest()) {
                // skip all fields with null
                String name = select.columnList.get(0).variableList.get(0).name;
                List<NavigableResultSet.Entry> le = tempResultSet.getEntryList(name + " <> NULL)");
                tempResultSet.data.clear();
                tempResultSet.data.addAll(le);
            }
            // The count is the number of rows that pass the WHERE clause, evaluated against the
            // outer row.
            result = tempResultSet.getEntryList(select.getWhere(),
                    outerEntry).size();
        }
        if (resultSet == null) {
            // Reached when the node holds neither a string aggregator nor a count.
            throw new SQLException();
        }
        // The value goes into column index 1, which is the only column of the set.
        resultSet.createAndAddEntry().setValue(1, result);
        return resultSet;
    }

    /*
     check, if this column contains a sub-select
     */
    boolean isSubSelect() {
        // True when a SQLselect node appears anywhere that SQLUtils.getList searches below this
        // column.
        return !(SQLUtils.getList(node, SQLselect.class).isEmpty());
    }

    boolean isSubSelectIn() {
        // Only a sub-select whose direct parent is an SQLRelational node with the value "in"
        // counts; sub-selects used in other ways are ignored.
        List<SQLselect> subSelects = SQLUtils.getList(node, SQLselect.class);
        Boolean containsIn = false;
        for (SQLselect select : subSelects) {
            if (select.jjtGetParent() instanceof SQLRelational) {
                if (((SQLRelational) select.jjtGetParent()).jjtGetValue() == "in") {
                    containsIn = true;
                }
            }
        }
        return containsIn;
    }

    boolean isAllAttributesRequest() {
        // A sub-select takes precedence, so an asterisk inside "(select * ...)" does not make this
        // a request for all attributes.
        if (isSubSelect()) {
            return false;
        } else {
            return !(SQLUtils.getList(node, SQLasterisk.class).isEmpty());
        }
    }

    @Override
    public String toString() {
        // The attribute strings are joined by ", ", and " as " plus the alias is appended when an
        // alias is set. Example: two attributes A and B with alias "y" give "A, B as y". A column
        // with no attributes prints just the alias.
        try {
            StringBuilder sb = new StringBuilder();
            for (Attribute attr : getAttributeList()) {
                if (!sb.toString().isEmpty()) {
                    sb.append(", ");
                }
                sb.append(attr.toString());
            }
            if (isAliasSet()) {
                if (!sb.toString().isEmpty()) {
                    sb.append(" as ");
                }
                sb.append(alias);
            }
            return sb.toString();
        } catch (SQLException ex) {
            // toString cannot throw SQLException, so a failure to build the attributes becomes
            // this fixed text.
            return "cannot get string representation of column";
        }
    }

    // handling of derived_columns
    private TypeResult evaluateValueExpression(MetaData metaData, SQLvalue_expression parent) throws SQLException {
        // The type walk looks only at child 0; the other operands of an expression do not affect
        // the derived type.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) node);
        } else if (node instanceof SQLLogicalExpression) {
            return evaluateLogicalExpression(metaData, (SQLLogicalExpression) node);
        } else if (node instanceof SQLRelational) {
            return evaluateRelationExpression(metaData, (SQLRelational) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private TypeResult evaluateLogical(MetaData metaData, SQLLogical parent) throws SQLException {
        // Only a boolean primary is accepted below a logical node in the type walk.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLboolean_primary) {
            return evaluateBooleanPrimary(metaData, (SQLboolean_primary) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private TypeResult evaluateLogicalExpression(MetaData metaData, SQLLogicalExpression parent) throws SQLException {
        // Only an additive or relational first child is accepted here; any other node throws.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) node);
        } else if (node instanceof SQLRelational) {
            return evaluateRelationExpression(metaData, (SQLRelational) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private TypeResult evaluateRelationExpression(MetaData metaData, SQLRelational parent) throws SQLException {
        // The type of a relation is taken from its first operand only, and that operand must be
        // additive.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLAdditiveExpression) {
            return evaluateAdditiveExpression(metaData, (SQLAdditiveExpression) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }

    }

    /**
     * Example: for "a + b" the first child is the multiplicative node of a, so the result is a's
     * type. When the first child is SQLplus the result stays null, and initSQLType then keeps the
     * stored type or uses OTHER.
     */
    private TypeResult evaluateAdditiveExpression(MetaData metaData, SQLAdditiveExpression parent) throws SQLException {
        TypeResult result = null;
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLMultiplicativeExpression) {
            result = evaluateMultiplicateExpression(metaData, (SQLMultiplicativeExpression) node);
        } else if (node instanceof SQLplus) {
            // no idea, if it's an string or a numeric value
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    /**
     * True when SQLUtils.isAssignableFrom accepts any of the given classes for the node's class;
     * with no classes it returns false.
     */
    private static boolean matches(Node node, Class... array) {
        for (Class clazz : array) {
            if (SQLUtils.isAssignableFrom(clazz, node.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Most functions map straight to a fixed type without visiting their arguments. Literals,
     * column references and casts go through numeric primary, and the listed JSON, trunc, http,
     * select and array functions return null, so the stored type decides.
     */
    private TypeResult evaluateMultiplicateExpression(MetaData metaData, SQLMultiplicativeExpression parent) throws SQLException {
        TypeResult result = null;
        Node node = parent.jjtGetChild(0);
        if (matches(node, SQLis_not_function.class, SQLcontains_function.class, SQLis_bit_set_function.class)) {
            result = new TypeResult(java.sql.Types.BOOLEAN);
        } else if (matches(node, SQLtoString_function.class, SQLadd_function.class, SQLjson_pretty_function.class)) {
            result = new TypeResult(java.sql.Types.VARCHAR);
        } else if (matches(node, SQLtoLong_function.class)) {
            result = new TypeResult(java.sql.Types.BIGINT);
        } else if (matches(node, SQLjson_array_length_function.class, SQLposition_function.class)) {
            result = new TypeResult(java.sql.Types.INTEGER);
        } else if (node instanceof SQLnumeric_primary) {
            result = evaluateNumbericPrimary(metaData, (SQLnumeric_primary) node);
        } else if (node instanceof SQLbit_set_count_function) {
            result = evaluateBitSetCountFunction((SQLbit_set_count_function) node);
        } else if (node instanceof SQLbit_set_or_function) {
            result = evaluateBitSetOrFunction((SQLbit_set_or_function) node);
        } else if (node instanceof SQLin_function) {
            result = evaluateInFunction((SQLin_function) node);
        } else if (node instanceof SQLcoalesce_function) {
            // Each argument must yield an equal TypeResult, or the call throws. A null result from
            // an early argument is replaced by the next one, but a null after a typed argument
            // throws, because equals rejects null.
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                // all types must be the same
                TypeResult currentResult = evaluateBooleanPrimary(metaData, (SQLboolean_primary) node.jjtGetChild(i));
                if (result == null) {
                    result = currentResult;
                } else if (!result.equals(currentResult)) {
                    throw new SQLException("types for coalesce does not match");
                }
            }
        } else if (matches(node, SQLjson_array_elements_function.class, SQLjson_object_keys.class, SQLjson_array_elements_text_function.class, SQLtrunc_function.class, SQLhttp.class, SQLselect.class, SQLarray_to_string_function.class)) {
            // no type checking required
        } else if (node instanceof SQLboolean_primary) {
            result = evaluateBooleanPrimary(metaData, (SQLboolean_primary) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    private static TypeResult evaluateBitSetOrFunction(SQLbit_set_or_function child) throws SQLException {
        return new TypeResult(java.sql.Types.BOOLEAN);
    }

    private static TypeResult evaluateInFunction(SQLin_function child) throws SQLException {
        return new TypeResult(java.sql.Types.BOOLEAN);
    }

    private static TypeResult evaluateBitSetCountFunction(SQLbit_set_count_function child) throws SQLException {
        return new TypeResult(java.sql.Types.INTEGER);

    }

    /**
     * When a cast child is present, the type of the cast target replaces the type of the inner
     * value.
     */
    private TypeResult evaluateNumbericPrimary(MetaData metaData, SQLnumeric_primary child) throws SQLException {
        TypeResult result = evaluateValueExpressionPrimary(metaData, (SQLvalue_expression_primary) child.jjtGetChild(0));
        if (child.jjtGetNumChildren() > 1) {
            SQLcast castNode = (SQLcast) child.jjtGetChild(1);
            SQLnewTypeVar newTypeVarNode = (SQLnewTypeVar) castNode.jjtGetChild(0);
            String destType = newTypeVarNode.jjtGetValue().toString();
            // Names are compared case-sensitively, so "macAddr" maps to OTHER while "MACADDR"
            // throws. json, macAddr and inet all map to OTHER.
            switch (destType) {
                case "json":
                    result = new TypeResult(java.sql.Types.OTHER);
                    break;
                case "text":
                    result = new TypeResult(java.sql.Types.VARCHAR);
                    break;
                case "xml":
                    result = new TypeResult(java.sql.Types.SQLXML);
                    break;
                case "macAddr":
                    result = new TypeResult(java.sql.Types.OTHER);
                    break;
                case "inet":
                    result = new TypeResult(java.sql.Types.OTHER);
                    break;
                case "timestamp":
                    result = new TypeResult(java.sql.Types.TIMESTAMP);
                    break;
                case "date":
                    result = new TypeResult(java.sql.Types.DATE);
                    break;
                case "long":
                    result = new TypeResult(java.sql.Types.BIGINT);
                    break;
                default:
                    throw new SQLFeatureNotSupportedException(destType);
            }
        }
        return result;
    }

    /**
     * A column reference is looked up through metaData; literals and set functions get fixed
     * types.
     */
    private TypeResult evaluateValueExpressionPrimary(MetaData metaData, SQLvalue_expression_primary parent) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLcolumn_reference) {
            return evaluateColumnReference(metaData, (SQLcolumn_reference) node);
        } else if (node instanceof SQLasn1Value) {
            return evaluateAsn1Value((SQLasn1Value) node);
        } else if (node instanceof SQLset_function_specification) {
            return evaluateSetFunction((SQLset_function_specification) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * count maps to INTEGER and the string aggregator to VARCHAR; other set functions throw.
     */
    private static TypeResult evaluateSetFunction(SQLset_function_specification parent) throws SQLException {
        TypeResult result;
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLaggregatorCount) {
            result = new TypeResult(java.sql.Types.INTEGER);
        } else if (node instanceof SQLstringAggregator) {
            result = new TypeResult(java.sql.Types.VARCHAR);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    /**
     * Integer literals map to INTEGER, strings to VARCHAR, true and false to BOOLEAN, and null to
     * the NULL type.
     */
    private static TypeResult evaluateAsn1Value(SQLasn1Value parent) throws SQLException {
        TypeResult result;
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLinteger) {
            result = new TypeResult(java.sql.Types.INTEGER);
        } else if (node instanceof SQLCharString) {
            result = new TypeResult(java.sql.Types.VARCHAR);
        } else if (matches(node, SQLtrue_para.class, SQLfalse_para.class)) {
            result = new TypeResult(java.sql.Types.BOOLEAN);
        } else if (node instanceof SQLnullValue) {
            result = new TypeResult(java.sql.Types.NULL);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    /**
     * The three steps below each accept exactly one child kind and pass on down to the regular
     * identifier.
     */
    private TypeResult evaluateColumnReference(MetaData metaData, SQLcolumn_reference parent) throws SQLException {
        TypeResult result;
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLcolumn_name) {
            result = evaluateColumnName(metaData, (SQLcolumn_name) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    private TypeResult evaluateColumnName(MetaData metaData, SQLcolumn_name parent) throws SQLException {
        TypeResult result;
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLactual_identifier) {
            result = evaluateActualIdentifier(metaData, (SQLactual_identifier) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    private TypeResult evaluateActualIdentifier(MetaData metaData, SQLactual_identifier parent) throws SQLException {
        TypeResult result;
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLregular_identifier) {
            result = evaluateRegularIdentifier(metaData, (SQLregular_identifier) node);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
        return result;
    }

    /**
     * metaData is asked for the type of the name part, index 1, while the table part is ignored.
     * The lookup happens first, but the result is returned only when the identifier has a
     * SQLjsonPath child; otherwise the call throws with the child's name, or "Childnode is null".
     */
    private TypeResult evaluateRegularIdentifier(MetaData metaData, SQLregular_identifier parent) throws SQLException {
        TypeResult result;
        Node jsonPathNode = SQLUtils.getDirectChild(parent, SQLjsonPath.class);
        String[] regularIdentifier = (String[]) parent.jjtGetValue();
        result = metaData.getTypeResult(regularIdentifier[1], this);
        if (jsonPathNode instanceof SQLjsonPath) {
            // it is json, no syntax required
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(jsonPathNode));
        }
        return result;
    }

    /**
     * These steps of the type walk each follow child 0 from the boolean primary down to the value
     * expression.
     */
    private TypeResult evaluateBooleanPrimary(MetaData metaData, SQLboolean_primary parent) throws SQLException {
        return evaluatePredicate(metaData, (SQLpredicate) parent.jjtGetChild(0));
    }

    private TypeResult evaluatePredicate(MetaData metaData, SQLpredicate parent) throws SQLException {
        return evaluateComparisonPredicate(metaData, (SQLcomparison_predicate) parent.jjtGetChild(0));

    }

    private TypeResult evaluateComparisonPredicate(MetaData metaData, SQLcomparison_predicate parent) throws SQLException {
        return evaluateValueExpression(metaData, (SQLvalue_expression) parent.jjtGetChild(0));
    }

    /*
     * collect all variables referenced by the derived column
     */
    private static void evaluateValueExpression(SQLvalue_expression parent, List<Variable> variables) throws SQLException {
        // Unlike the type walk, this exception has no message.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLAdditiveExpression) {
            evaluateAdditiveExpression((SQLAdditiveExpression) node, variables);
        } else if (node instanceof SQLLogicalExpression) {
            evaluateLogicalExpression((SQLLogicalExpression) node, variables);
        } else if (node instanceof SQLRelational) {
            evaluateRelationExpression((SQLRelational) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    private static void evaluateLogicalExpression(SQLLogicalExpression parent, List<Variable> variables) throws SQLException {
        // Accepts the same first-child kinds as the type walk and adds the variables found below
        // them.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLAdditiveExpression) {
            evaluateAdditiveExpression((SQLAdditiveExpression) node, variables);
        } else if (node instanceof SQLRelational) {
            evaluateRelationExpression((SQLRelational) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private void evaluateLogical(SQLLogical parent, List<Variable> variables) throws SQLException {
        // Only a boolean primary is accepted below a logical node; anything else throws.
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLboolean_primary) {
            evaluateBooleanPrimary((SQLboolean_primary) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Every operand is visited, not just the first, and children that are not additive are skipped
     * without error.
     */
    private static void evaluateRelationExpression(SQLRelational parent, List<Variable> variables) throws SQLException {
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            Node node = parent.jjtGetChild(i);
            if (node instanceof SQLAdditiveExpression) {
                evaluateAdditiveExpression((SQLAdditiveExpression) node, variables);
            }
        }
    }

    /**
     * Every child is visited, and plus and minus operators are skipped. In the type walk, only
     * SQLplus is tolerated as a first child.
     */
    private static void evaluateAdditiveExpression(SQLAdditiveExpression parent, List<Variable> variables) throws SQLException {
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            Node node = parent.jjtGetChild(i);
            if (node instanceof SQLMultiplicativeExpression) {
                evaluateMultiplicateExpression((SQLMultiplicativeExpression) node, variables);
            } else if (matches(node, SQLplus.class, SQLminus.class)) {
                // no idea, if it's an string or a numeric value
            } else {
                throw new SQLFeatureNotSupportedException(getChildNodeName(node));
            }
        }
    }

    /**
     * The listed functions add no variables, so column references inside their arguments never
     * reach the variable list.
     */
    private static void evaluateMultiplicateExpression(SQLMultiplicativeExpression parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (matches(
                node, SQLjson_array_length_function.class,
                SQLjson_array_elements_function.class,
                SQLjson_array_elements_text_function.class,
                SQLjson_object_keys.class,
                SQLtrunc_function.class,
                SQLselect.class,
                SQLhttp.class,
                SQLarray_to_string_function.class,
                SQLjson_pretty_function.class,
                SQLposition_function.class
        )) {
            // no type, no variable reference
        } else if (node instanceof SQLcoalesce_function) {
            evaluateCoalesceFunction((SQLcoalesce_function) node, variables);
        } else if (node instanceof SQLnumeric_primary) {
            evaluateNumericPrimary((SQLnumeric_primary) node, variables);
        } else if (node instanceof SQLis_bit_set_function) {
            evaluateIsBitSetFunction((SQLis_bit_set_function) node, variables);
        } else if (node instanceof SQLbit_set_or_function) {
            evaluateBitSetOrFunction((SQLbit_set_or_function) node, variables);
        } else if (node instanceof SQLin_function) {
            evaluateInFunction((SQLin_function) node, variables);
        } else if (node instanceof SQLbit_set_count_function) {
            evaluateBitSetCountFunction((SQLbit_set_count_function) node, variables);
        } else if (node instanceof SQLcontains_function) {
            evaluateContainsFunction((SQLcontains_function) node, variables);
        } else if (node instanceof SQLtoString_function) {
            evaluateToStringFunction((SQLtoString_function) node, variables);
        } else if (node instanceof SQLtoLong_function) {
            evaluateToLongFunction((SQLtoLong_function) node, variables);
        } else if (node instanceof SQLis_not_function) {
            evaluateIsNotFunction((SQLis_not_function) node, variables);
        } else if (node instanceof SQLadd_function) {
            evaluateAddFunction((SQLadd_function) node, variables);
        } else if (node instanceof SQLboolean_primary) {
            evaluateBooleanPrimary((SQLboolean_primary) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Every argument must be a value expression, and each is walked in turn.
     */
    private static void evaluateContainsFunction(SQLcontains_function parent, List<Variable> variables) throws SQLException {
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            Node node = parent.jjtGetChild(i);
            if (node instanceof SQLvalue_expression) {
                evaluateValueExpression((SQLvalue_expression) node, variables);
            } else {
                throw new SQLFeatureNotSupportedException(getChildNodeName(node));
            }
        }
    }

    /**
     * All arguments are walked, so "coalesce(a, b)" adds both a and b and leaves the column
     * without a single name.
     */
    private static void evaluateCoalesceFunction(SQLcoalesce_function parent, List<Variable> variables) throws SQLException {
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            Node node = parent.jjtGetChild(i);
            if (node instanceof SQLboolean_primary) {
                evaluateBooleanPrimary((SQLboolean_primary) node, variables);
            } else {
                throw new SQLFeatureNotSupportedException(getChildNodeName(node));
            }
        }
    }

    /**
     * Only an actual identifier is accepted below a column name.
     */
    private static void evaluateColumnName(SQLcolumn_name parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLactual_identifier) {
            evaluateActualIdentifier((SQLactual_identifier) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(node == null ? "Node is null" : node.getClass().getName());
        }
    }

    private static void evaluateActualIdentifier(SQLactual_identifier parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLregular_identifier) {
            evaluateRegularIdentifier((SQLregular_identifier) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Duplicates are not filtered: "x + x" adds x twice.
     */
    private static void evaluateRegularIdentifier(SQLregular_identifier parent, List<Variable> variables) throws SQLException {
        variables.add(Variable.init((String[]) parent.jjtGetValue()));
    }

    /**
     * Any cast child is ignored; only the inner value can add variables.
     */
    private static void evaluateNumericPrimary(SQLnumeric_primary child, List<Variable> variables) throws SQLException {
        evaluateValueExpressionPrimary((SQLvalue_expression_primary) child.jjtGetChild(0), variables);
    }

    /**
     * Literals add nothing, column references add one variable, and set functions add what their
     * argument names.
     */
    private static void evaluateValueExpressionPrimary(SQLvalue_expression_primary parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLcolumn_reference) {
            evaluateColumnReference((SQLcolumn_reference) node, variables);
        } else if (node instanceof SQLasn1Value) {
            // no type, no variable reference
        } else if (node instanceof SQLset_function_specification) {
            evaluateSetFunction((SQLset_function_specification) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Only count and string aggregation are accepted as set functions; any other kind throws.
     */
    private static void evaluateSetFunction(SQLset_function_specification parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLaggregatorCount) {
            evaluateAggregatorCount((SQLaggregatorCount) node, variables);
        } else if (node instanceof SQLstringAggregator) {
            evaluateStringAggregator((SQLstringAggregator) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * The aggregated argument must be a plain regular identifier; any other child throws.
     */
    private static void evaluateStringAggregator(SQLstringAggregator parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLregular_identifier) {
            evaluateRegularIdentifier((SQLregular_identifier) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * The single argument must be a column name; the cast to SQLcolumn_name fails for anything
     * else.
     */
    private static void evaluateToStringFunction(SQLtoString_function parent, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) parent.jjtGetChild(0), variables);
    }

    /**
     * The same rule applies as for toString: child 0 must be a column name.
     */
    private static void evaluateToLongFunction(SQLtoLong_function parent, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) parent.jjtGetChild(0), variables);
    }

    /**
     * Only the first argument is walked, and it must be a value expression.
     */
    private static void evaluateIsNotFunction(SQLis_not_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * The first argument must be a string literal, which adds no variables.
     */
    private static void evaluateAddFunction(SQLadd_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLCharString) {
            evaluateCharString((SQLCharString) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private static void evaluateColumnReference(SQLcolumn_reference parent, List<Variable> variables) throws SQLException {
        evaluateColumnName((SQLcolumn_name) parent.jjtGetChild(0), variables);
    }

    /**
     * The first argument can be a column name, which adds a variable, or an integer literal, which
     * adds nothing.
     */
    private static void evaluateIsBitSetFunction(SQLis_bit_set_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLcolumn_name) {
            evaluateColumnName((SQLcolumn_name) node, variables);
        } else if (node instanceof SQLinteger) {
            evaluateInteger((SQLinteger) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Only the first argument is walked, and it must be a value expression.
     */
    private static void evaluateBitSetOrFunction(SQLbit_set_or_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Only the first argument is walked, and it must be a value expression.
     */
    private static void evaluateBitSetCountFunction(SQLbit_set_count_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    /**
     * Only the first argument is walked, and it must be a value expression.
     */
    private static void evaluateInFunction(SQLin_function parent, List<Variable> variables) throws SQLException {
        SimpleNode node = (SimpleNode) parent.jjtGetChild(0);
        if (node instanceof SQLvalue_expression) {
            evaluateValueExpression((SQLvalue_expression) node, variables);
        } else {
            throw new SQLFeatureNotSupportedException(getChildNodeName(node));
        }
    }

    private static void evaluateInteger(SQLinteger parent, List<Variable> variables) throws SQLException {
        // no type, no reference
    }

    private static void evaluateCharString(SQLCharString parent, List<Variable> variables) throws SQLException {
        // no type, no reference
    }

    /**
     * A column-name argument adds a variable; any other argument is accepted and adds nothing.
     */
    private static void evaluateAggregatorCount(SQLaggregatorCount parent, List<Variable> variables) throws SQLException {
        Node node = parent.jjtGetChild(0);
        if (node instanceof SQLcolumn_name) {
            evaluateColumnName((SQLcolumn_name) node, variables);
        }
    }

    /**
     * Also used by setType(String). A value set here survives initType only when the type walk
     * yields null.
     */
    void setType(Integer type) {
        this.type = type;
    }

}
