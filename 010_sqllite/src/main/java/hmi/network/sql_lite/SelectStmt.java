/*
 * Wraps one parsed SELECT tree and works out its output columns, the tables it reads, its joins,
 * its WHERE condition and the attribute lists that later stages use. The constructor stores its
 * inputs and hands itself to the metadata so the needed MIB is loaded. It then runs initAndCheck
 * to build and type the columns, and rebuilds text from the tree when no statement text was given.
 * Most lookups walk one fixed path: query expression, table expression, from clause, table
 * reference list, table reference, then the primary-or-joined node. On that last node child 0 is
 * the main table and each child from index 1 is a joined table. Subselects, derived tables, unions
 * and views are handled by building further SelectStmt objects, and each of those runs the same
 * validation again.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.RPNEvaluator;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SelectStmt implements Statement {

	/**
	 * Bit flags for getTables that can be combined with OR; for example FROM_TABLE | JOINED_TABLE
	 * gives 3 and selects the FROM table plus the joins.
	 */
	public static final int FROM_TABLE = 1;
	public static final int JOINED_TABLE = 1<<1;
	public static final int UNION_TABLE = 1<<2;
	public static final int COLUMN_SELECT_TABLE = 1<<3;

	/**
	 * Label given to a column that ends up with neither an alias nor a column name, and to a
	 * newTypeVar column whose JSON path has children.
	 */
	private static final String UNNAMED_COLUMN = "?column?";
	/**
	 * Default labels for a column that contains a count aggregator or a string aggregator and has
	 * no alias of its own.
	 */
	private static final String COL_AGGREATION_COUNT_NAME = "COUNT";
	private static final String COL_AGGREATION_STRING_NAME = "AGGREGATION";
	/**
	 * Output columns in select-list order; an asterisk select leaves this empty, which
	 * isStarRequest depends on. setColumns, removeColumns and setColumnList change it after
	 * construction.
	 */
	List<Column> columnList = new ArrayList<>();
	private final SQLselect selectNode;
	private MetaData metaData;
	private String statement;
	/**
	 * Maps a view name to its parsed definition; initAndCheck looks up the bare name of the FROM
	 * table here, and it stays an empty map when the constructor receives null.
	 */
	Map<String, SQLselect> viewMap = Collections.emptyMap();
	final SQLTransformer sqlTransformer;

	/**
	 * Set only when the FROM table name matched an entry in viewMap; getViewSelect builds a new
	 * statement from it on each call.
	 */
	private SQLselect viewSelect;
	final XmlDocHelper xmlHelper;

	/**
	 * Passes a null view map, so a statement built this way never resolves its FROM table as a
	 * view.
	 */
	SelectStmt(MetaData metaData, XmlDocHelper xmlHelper, SQLTransformer sqlTransformer, SQLselect selectNode, String statement) throws
			SQLException {
		this(metaData, xmlHelper, sqlTransformer, null, selectNode, statement);
	}

	/**
	 * Fields are assigned before loadRequiredMib and initAndCheck because both read them. Passing
	 * text such as "N/A" skips the rebuild of the text at the end, while null makes the
	 * constructor print the tree instead.
	 */
	SelectStmt(MetaData metaData, XmlDocHelper xmlHelper, SQLTransformer sqlTransformer, Map<String, SQLselect> viewMap, SQLselect selectNode,
				 String statement)
			throws
			SQLException {
		this.selectNode = selectNode;
		this.metaData = metaData;
		if (viewMap != null) {
			this.viewMap = viewMap;
		}
		this.statement = statement;
		this.sqlTransformer = sqlTransformer;
		this.xmlHelper = xmlHelper;
		// The metadata receives this object while columnList is still empty; the columns are only
		// filled by initAndCheck on the next line.
		metaData.loadRequiredMib(this);
		initAndCheck();
		// A null text is replaced by a rebuild from the tree, so toString, equals and hashCode
		// have text to work with even for nested statements created with null.
		if (this.statement == null) {
			StringBuilder sb = new StringBuilder();
			printRecursiveNode(selectNode, sb);
			this.statement = sb.toString();
		}
	}

	/**
	 * Pre-order walk that prints a node and then each child from left to right, so the text
	 * follows the order of the tree.
	 */
	private void printRecursiveNode(Node node, StringBuilder output) {

		printNode(node, output);
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			printRecursiveNode(node.jjtGetChild(i), output);
		}
	}

	/**
	 * Only the node types tested here add text, and all others add nothing, so separators such as
	 * commas do not appear in the output. An identifier whose value array is {"t", "a"} prints
	 * "t.a", and one with a null first entry prints only "a". Integers and relational operators
	 * are padded with a space on each side.
	 */
	private void printNode(Node childNode, StringBuilder sb) {
		if (childNode instanceof SQLregular_identifier) {
			String[] s = (String[]) ((SimpleNode) childNode).jjtGetValue();
			if (s[0] != null) {
				sb.append(s[0]).append(".");
			}
			sb.append(s[1]);
		} else if (childNode instanceof SQLinteger) {
			String s = ((SimpleNode) childNode).jjtGetValue().toString();
			sb.append(" ").append(s).append(" ");
		} else if (childNode instanceof SQLRelational) {
			String s = ((SimpleNode) childNode).jjtGetValue().toString();
			sb.append(" ").append(s).append(" ");
		} else if (childNode instanceof SQLas_clause) {
			sb.append(" as ");
		} else if (childNode instanceof SQLselect) {
			sb.append("select ");
		} else if (childNode instanceof SQLfrom_clause) {
			sb.append(" from ");
		} else if (childNode instanceof SQLwhere_clause) {
			sb.append(" where ");
		} else if (childNode instanceof SQLCharString) {
			sb.append("'").append(((SimpleNode) childNode).jjtGetValue().toString()).append("'");
		}
	}

	/**
	 * Validation runs in three stages. First the select list becomes Column objects. Next a
	 * derived table in FROM is checked for an alias. Finally the FROM table is resolved through
	 * the metadata or through a view; with no FROM table, the column types come from the command
	 * line, HTTP or XML-column rules.
	 */
	final void initAndCheck() throws SQLException {
		SQLquery_expression queryExpressionNode = (SQLquery_expression) selectNode.jjtGetChild(0);
		List<Column> colList = new ArrayList<>();
		SQLselect_list selectList = (SQLselect_list) queryExpressionNode.jjtGetChild(0);
		SimpleNode node = (SimpleNode) selectList.jjtGetChild(0);
		// An asterisk adds no Column, and the empty list is what later marks the statement as a
		// star request.
		if (node instanceof SQLasterisk) {
			// do nothing
		} else if (node instanceof SQLselect_sublist) {
			// Each child of the select list is a sublist whose first child is the derived column
			// that holds the expression and any AS clause.
			for (int i = 0; i < selectList.jjtGetNumChildren(); i++) {
				SimpleNode subList = (SimpleNode) selectList.jjtGetChild(i);
				SQLderived_column derivedColumnNode = (SQLderived_column) subList.jjtGetChild(0);
				Column column = new Column(xmlHelper, derivedColumnNode);
				// For a newTypeVar column, the JSON path node sits at child 1 of the newTypeVar's
				// parent. With no path children the newTypeVar value becomes the alias; with a
				// path the column becomes ?column?.
				List<SQLnewTypeVar> newTypeVarNodeList = SQLUtils.getList(column.node, SQLnewTypeVar.class);
				if (!newTypeVarNodeList.isEmpty()) {
					SQLnewTypeVar newTypeVarNode = newTypeVarNodeList.get(0);
					SQLjsonPath jsonPathNode = (SQLjsonPath) newTypeVarNode.jjtGetParent().jjtGetChild(1);
					if (jsonPathNode.jjtGetNumChildren() == 0) {
						column.setAlias(newTypeVarNodeList.get(0).jjtGetValue().toString());
					} else {
						column.setAlias(UNNAMED_COLUMN);
					}
				}
				SQLUtils.initAlias(derivedColumnNode, column);

				// Default aggregate labels apply only when nothing has set an alias yet. Both
				// searches stop at nested SQLselect nodes, so aggregates inside a subselect do not
				// count. When both kinds are present, the string label is set last.
				if (!column.isAliasSet()) {
					List<SQLaggregatorCount> aggregatorCountList = new ArrayList<>();
					SQLUtils.getAllChilds(column.node, SQLaggregatorCount.class, aggregatorCountList, SQLselect.class);
					if (!aggregatorCountList.isEmpty()) {
						column.setAlias(COL_AGGREATION_COUNT_NAME);
					}
					List<SQLstringAggregator> stringAggregatorList = new ArrayList<>();
					SQLUtils.getAllChilds(column.node, SQLstringAggregator.class, stringAggregatorList, SQLselect.class);
					if (!stringAggregatorList.isEmpty()) {
						column.setAlias(COL_AGGREATION_STRING_NAME);
					}
				}

				// A column that has no alias and no plain column name, such as a literal or a
				// computed expression, gets ?column?.
				if (!column.isAliasSet() && column.getColumnName() == null) {
					column.setAlias(UNNAMED_COLUMN);
				}

				// The nested SQLselect node gets this statement as its value; getOuterSelect in
				// the nested statement reads it, and checkColumns then tolerates names it cannot
				// resolve. The outer column takes the alias and type of the subselect's first
				// column, so the subselect needs at least one explicit column.
				if (column.isSubSelect()) {
					List<SQLselect> subSelectNodeList = SQLUtils.getList(derivedColumnNode, SQLselect.class);
					subSelectNodeList.get(0).jjtSetValue(this);
					SelectStmt s = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, subSelectNodeList.get(0), null);
					column.setAlias(s.getColumns().get(0).getAlias());
					column.setType(s.getColumns().get(0).getType());
				}
				colList.add(column);
			}
		} else {
			throw new SQLFeatureNotSupportedException("Node not supported: " + node);
		}
		// columnList is filled only after the whole select list has been processed, so an
		// exception in the loop leaves it unchanged.
		columnList.addAll(colList);

		// getDerivedTableName builds and validates the inner statement. A derived table without a
		// correlation name is rejected with ALIAS_MISSING, and columns are checked against the
		// inner FROM table only when that table has a non-empty name.
		SQLderived_table derivedTable = getDerivedTable();
		if (derivedTable != null) {
			TableName derivedTableName = getDerivedTableName(derivedTable);
			if (!derivedTableName.isAliasSet()) {
				throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.ALIAS_MISSING.getCode());
			}
			if (!derivedTableName.getFullyQualifiedName().isEmpty()) {
				metaData.checkAndInitColumns(this, SQLUtils.convert2ObjectName(derivedTableName.getNameNS()));
			}
		}

		// The FROM name is read from the syntax without resolving it through the metadata, so a
		// view name can be looked up in viewMap before the metadata sees it.
		if (getFromWithoutCheck() != null) {
			NSIdentifier fullyQualifiedName = getFromWithoutCheck().getNameNS();
			SQLselect view = viewMap.get(fullyQualifiedName.getName());
			if (view == null) {
				// Ordinary table: resolve the name, initialise columns, check joins, ORDER BY and
				// WHERE, and only then derive each column's type. The checks see the columns
				// before their types are set.
				ObjectName objectName = SQLUtils.convert2ObjectName(fullyQualifiedName);
				objectName = metaData.checkAndSetupObjectName(objectName, fullyQualifiedName);
				metaData.checkAndInitColumns(this, objectName);
				checkConditionalJoin();
				checkOrderBy();
				checkWhere();
				for (Column column : columnList) {
					column.initType(metaData);
				}
			} else {
				// View table: the view definition is validated as its own statement with
				// placeholder text, and its column types are copied by label; the join, ORDER BY
				// and WHERE checks of the other branch are not run here.
				viewSelect = view;
				SelectStmt viewSelectStmt = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, view, "N/A");
				checkAndInitColumnsForViewTable(viewSelectStmt);
			}
		} else {
			// No FROM table. A command-line source must select exactly one column, which becomes
			// VARCHAR. An HTTP source keeps SQLXML columns and turns every other type into
			// VARCHAR. Otherwise the first xml_columns list, if present, supplies the types by
			// position.
			if (isCommandLine()) {
				if (columnList.size() != 1) {
					throw new SQLFeatureNotSupportedException();
				}
				columnList.get(0).setType(Types.VARCHAR);
			} else if (isHTTP()) {
				for (Column column : columnList) {
					column.initType(metaData);
					if (column.getType() != Types.SQLXML) {
						column.setType(Types.VARCHAR);
					}
				}
			} else {
				List<SQLxml_columns> xmlColumnList = SQLUtils.getList(getRootNode(), SQLxml_columns.class);
				if (xmlColumnList.isEmpty()) {
					for (Column column : columnList) {
						column.initType(metaData);
					}
				} else {
					init(xmlColumnList.get(0));
				}
			}
		}
	}

	/**
	 * Replaces the column list and sets the text to "N/A", so toString no longer shows the
	 * original SQL, and two statements changed this way are equal under equals.
	 */
	void setColumns(List<Column> newColumns) {
		columnList.clear();
		columnList.addAll(newColumns);
		statement = "N/A";
	}

	/**
	 * Child 0 is the query expression, so the search starts at 1; later children may be unions or
	 * other clauses such as ORDER BY. On a match the matched union and every union after it are
	 * dropped, while other clauses are kept.
	 */
	void removeUnion(SQLunionTable u) {
		for (int j = 1; j < selectNode.jjtGetNumChildren(); j++) {
			Node n = selectNode.jjtGetChild(j);
			// The match uses Node.equals, and once a union is found the children array is rebuilt
			// without it.
			if (n.equals(u)) {
				List<Node> kept = new ArrayList<>(Arrays.asList(selectNode.children).subList(0, j));
				for (int k = j + 1; k < selectNode.children.length; k++) {
					if (!(selectNode.children[k] instanceof SQLunionTable)) {
						kept.add(selectNode.children[k]);
					}
				}
				selectNode.children = kept.toArray(new Node[0]);
			}
		}
	}

	/**
	 * The type text of the i-th XML column, in lower case, is applied to the i-th select column.
	 * XML columns beyond the number of select columns are ignored, and select columns without a
	 * matching XML column keep their current type.
	 */
	private void init(SQLxml_columns xmlColumnsNode) throws SQLException {
		for (int i = 0; i < xmlColumnsNode.jjtGetNumChildren(); i++) {
			SQLxml_column columnNode = (SQLxml_column) xmlColumnsNode.jjtGetChild(i);
			String type = columnNode.jjtGetValue().toString().toLowerCase();
			if (columnList.size() > i) {
				columnList.get(i).setType(type);
			}
		}
	}

	/**
	 * Varargs form that searches the whole query expression under the root, subselects included,
	 * and returns true on the first class that occurs. A call with a single class argument binds
	 * to the fixed-arity contains(Class) below, which searches only the column nodes.
	 */
	boolean contains(Class... clazzArray) {
		for (Class clazz : clazzArray) {
			if (containsOneOrMoreElement(clazz)) {
				return true;
			}
		}
		return false;
	}

	boolean containsJsonOrXMLProcessing() {
		return contains(SQLjson_each.class, SQLjson_typeof.class, SQLjson_object_keys.class, SQLxmldata.class);
	}

	boolean isJsonArrayFunction() {
		return isJsonArrayElementsRequest() || isJsonArrayElementsTextRequest();
	}

	/**
	 * True when at least one node of the class occurs anywhere below the root query expression.
	 */
	private <T> boolean containsOneOrMoreElement(Class<T> clazz) {
		List<T> l = SQLUtils.getList(getRootNode(), clazz);
		return l.size() >= 1;
	}

	/**
	 * For each outer column, the type comes from the first base column whose table column name
	 * matches the outer label; unmatched columns keep their type. Star requests are skipped
	 * because they have no explicit columns.
	 */
	private void checkAndInitColumnsForViewTable(SelectStmt baseSelect) throws SQLException {
		if (!isStarRequest()) {
			for (Column column : getColumns()) {
				for (Column baseColumn : baseSelect.columnList) {
					if (column.hasLabel(baseColumn.getTableColumnNameAsObject())) {
						column.setType(baseColumn.getType());
						break;
					}
				}
			}
		}
	}

	/**
	 * Every sort key must name a column label of the select list, otherwise
	 * ORDER_BY_COLUMN_MISSING is raised. With a star request the output columns are not known
	 * here, so the check is skipped. Each sort key is expected to hold a column_name child.
	 */
	private void checkOrderBy() throws SQLException {
		SQLorder_by_clause orderByClause = getOrderBy();
		if (orderByClause != null) {
			SQLsort_specification_list sortSpecList = SQLUtils.getDirectChild(orderByClause, SQLsort_specification_list.class);
			if (!isStarRequest()) {
				for (int i = 0; i < sortSpecList.jjtGetNumChildren(); i++) {
					SQLsort_specification sortSpec = (SQLsort_specification) sortSpecList.jjtGetChild(i);
					SQLsort_key sortKey = SQLUtils.getDirectChild(sortSpec, SQLsort_key.class);
					SQLcolumn_name columnName = SQLUtils.getDirectChild(sortKey, SQLcolumn_name.class);
					ColumnName colName = SQLUtils.getColumnName(columnName);
					boolean found = false;
					for (Column col : getColumns()) {
						if (col.hasLabel(colName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						throw new SQLSyntaxErrorException("Unknown column '" + colName + "' in order clause", "",
								VendorCodeError.Error.ORDER_BY_COLUMN_MISSING.getCode());
					}
				}
			}
		}
	}

	/**
	 * Each conditional join must resolve through the metadata, otherwise a syntax error carrying
	 * the statement text is raised. The ON condition passed on is null for joins that are not left
	 * or inner qualified joins.
	 */
	private void checkConditionalJoin() throws SQLException {
		for (SQLjoined_table j : getConditionalJoins()) {
			TableName jName = getName(j);
			if (jName == null) {
				throw new SQLSyntaxErrorException("Unknown join table, Statement: " + statement);
			}
			SQLsearch_condition onCondition = getOnCondition(j);
			metaData.checkConditionalJoin(this, jName.getNameNS(), onCondition);
		}
	}

	/**
	 * Only the bare column name is compared with the aliases, so a table qualifier on the
	 * reference is ignored.
	 */
	private boolean hasColumnAlias(ColumnName cn) throws SQLException {
		for (Column c : getColumns()) {
			if (c.isAliasSet()) {
				if (cn.getColumnName().equals(c.getAlias())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * WHERE variables are checked twice: first that each resolves to exactly one source, then that
	 * no variable matches more than one select column label.
	 */
	private void checkWhere() throws SQLException {
		Collection<ColumnName> variables = SQLUtils.getVariables(getWhere());
		checkColumns(variables);
		checkDuplicateColumns(getColumns(), variables);
		checkExpression(getWhere());
	}

	// no expression checks are performed yet
	private void checkExpression(SQLsearch_condition expression) throws SQLException {

	}

	/**
	 * For each WHERE variable, this counts the select columns whose label matches it; for example,
	 * two select columns both labelled x and a WHERE clause on x give a count of 2 and raise
	 * AMBIGOUS_COLUMN.
	 */
	private void checkDuplicateColumns(Collection<Column> columns, Collection<ColumnName> variables) throws SQLException {
		for (ColumnName var : variables) {
			int counter = 0;
			for (Column c : columns) {
				if (c.hasLabel(var)) {
					counter++;
				}
			}
			if (counter > 1) {
				throw new SQLSyntaxErrorException(var.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
			}
		}
	}

	/**
	 * Each name is counted against the FROM table (an unqualified name may match there), the
	 * select aliases, and each join (matched strictly). A count of 0 raises
	 * COLUMN_CANNOT_BE_RESOLVED, and a count above 1 raises AMBIGOUS_COLUMN. For example, id found
	 * in both FROM and one join gives 2. In a subselect the count is forced to 1, so both errors
	 * are suppressed there.
	 */
	void checkColumns(Collection<ColumnName> columns) throws SQLException {
		for (ColumnName cn : columns) {
			int counter = 0;
			counter = metaData.hasColumn(getFrom(), cn, !cn.isTableNameSet()) ? counter + 1 : counter;
			counter = hasColumnAlias(cn) ? counter + 1 : counter;

			for (TableName j : getJoins()) {
				counter = metaData.hasColumn(j, cn, false) ? counter + 1 : counter;
			}
			// is subselect? if yes in some cases we cant check if columns are valid
			if (counter != 1) {
				if (getOuterSelect() != null) {
					counter = 1;
				}
			}
			if (counter == 0) {
				throw new SQLSyntaxErrorException(cn.getColumnName() + ", Statement: " + statement, "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
			}
			if (counter > 1) {
				throw new SQLSyntaxErrorException(cn.getColumnName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
			}
		}
	}

	/**
	 * The value the enclosing statement stored on this select node during its own initAndCheck;
	 * null for a top-level statement.
	 */
	private Object getOuterSelect() {
		return this.selectNode.jjtGetValue();
	}

	/**
	 * Two statements are equal when their statement texts match, and hashCode uses the same text,
	 * so the two methods stay consistent.
	 */
	@Override
	public boolean equals(Object anotherObject) {
		if (anotherObject instanceof SelectStmt) {
			SelectStmt anotherSelect = (SelectStmt) anotherObject;
			return toString().equals(anotherSelect.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 47 * hash + Objects.hashCode(this.statement);
		return hash;
	}

	/**
	 * Adds each attribute not already present according to Attribute.equals, keeping the order of
	 * both lists; duplicates inside additionalList are also dropped.
	 */
	static void addAllIfAbsent(List<Attribute> baseList, List<Attribute> additionalList) {
		for (Attribute newObject : additionalList) {
			if (!baseList.contains(newObject)) {
				baseList.add(newObject);
			}
		}
	}

	/**
	 * Same dedupe as above, but each newly added attribute first takes its type from the result
	 * metadata column of the same name, when one exists.
	 */
	private void addAllIfAbsent(ResultMetaData metaData, List<Attribute> baseList, List<Attribute> additionalList) throws SQLException {
		for (Attribute newObject : additionalList) {
			if (!baseList.contains(newObject)) {
				String columnName = newObject.getColumnName();
				if (metaData.hasColumnName(columnName)) {
					newObject.setType(metaData.getColumnType(metaData.getColumnIndex(columnName)));
				}
				baseList.add(newObject);
			}
		}
	}

	/**
	 * Collects only direct children of the select node, in order; unions nested deeper are not
	 * included.
	 */
	List<SQLunionTable> getUnionList() {
		List<SQLunionTable> l = new ArrayList<>();
		for (int j = 0; j < selectNode.jjtGetNumChildren(); j++) {
			Node n = selectNode.jjtGetChild(j);
			if (n instanceof SQLunionTable) {
				SQLunionTable unionTable = (SQLunionTable) n;
				l.add(unionTable);
			}
		}
		return l;
	}

	/**
	 * Each call builds and validates the inner statement again. When the inner query has no FROM
	 * table, an empty TableName carries the derived table's correlation name as its alias.
	 */
	TableName getDerivedTableName() throws SQLException {
		SQLderived_table derivedTable = getDerivedTable();
		if (derivedTable != null) {
			SelectStmt select = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, SQLUtils.getDirectChild(derivedTable, SQLselect.class), null);
			TableName name = select.getFrom();
			if (name == null) {
				name = new TableName();
			}
			name.setAlias(stringValue(SQLUtils.getDirectChild(derivedTable, SQLcorrelation_name.class)));
			return name;
		}
		return null;
	}

	/**
	 * Same result as the public variant, but works on a derived table node that the caller has
	 * already found.
	 */
	private TableName getDerivedTableName(SQLderived_table derivedTableNode) throws SQLException {
		if (derivedTableNode != null) {
			SelectStmt select = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, SQLUtils.getDirectChild(derivedTableNode, SQLselect.class), null);
			TableName name = select.getFrom();
			if (name == null) {
				name = new TableName();
			}
			name.setAlias(stringValue(SQLUtils.getDirectChild(derivedTableNode, SQLcorrelation_name.class)));
			return name;
		}
		return null;
	}

	/**
	 * Follows the from-clause path and returns the derived table directly under the
	 * primary-or-joined node. It returns null when there is no table expression or no table
	 * reference list.
	 */
	SQLderived_table getDerivedTable() throws SQLException {
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClauseNode = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(fromClauseNode, SQLtable_reference_list.class);
			if (tableReferenceListNode != null) {
				SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
				SQLderived_table derivedTableNode = SQLUtils.getDirectChild(tablePrimaryOrJoinedTableNode, SQLderived_table.class);
				return derivedTableNode;
			}
		}
		return null;
	}

	/**
	 * Builds a new, fully validated statement on each call; isDerivedTableSelectStmt therefore
	 * costs a whole construction, while isDerivedTableQuery only inspects the tree.
	 */
	SelectStmt getDerivedTableSelectStmt() throws SQLException {
		SQLderived_table derivedTable = getDerivedTable();
		return derivedTable != null ? new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, SQLUtils.getDirectChild(derivedTable, SQLselect.class), null) : null;
	}

	boolean isDerivedTableSelectStmt() throws SQLException {
		return getDerivedTableSelectStmt() != null;
	}

	boolean isDerivedTableQuery() throws SQLException {
		return getDerivedTable() != null;
	}

	/**
	 * A pivot is looked for as a direct child of the from clause.
	 */
	private SQLpivot getPivotNode() throws SQLException {
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			return SQLUtils.getDirectChild(fromClause, SQLpivot.class);
		}
		return null;
	}

	/**
	 * The pivot table node holds statement text, which the transformer compiles into a separate
	 * SelectStmt; getPivot2Select reads a second pivot table at child 1, when there is one.
	 */
	SelectStmt getPivotSelect() throws SQLException {
		SQLpivot pivotNode = getPivotNode();
		return pivotNode != null ? sqlTransformer.computeSingle2(SQLUtils.getDirectChild(pivotNode, SQLpivotTable.class).jjtGetValue().toString(), SelectStmt.class) : null;
	}

	SelectStmt getPivot2Select() throws SQLException {
		SQLpivot pivotNode = getPivotNode();
		return pivotNode != null && pivotNode.jjtGetNumChildren() > 1 ? sqlTransformer.computeSingle2(((SQLpivotTable) pivotNode.jjtGetChild(1)).jjtGetValue().toString(), SelectStmt.class) : null;
	}

	boolean isPivotQuery() throws SQLException {
		return getPivotNode() != null;
	}

	/**
	 * Searches the pivot statement's FROM first, then this FROM, then each join; the first hasName
	 * match wins and null means no match.
	 */
	NSIdentifier resolveToTableName(String tableName) throws SQLException {
		SelectStmt pivot = getPivotSelect();
		if (pivot != null) {
			TableName from = pivot.getFrom();
			if (from != null && from.hasName(tableName)) {
				return from.getObjectName();
			}
		}
		TableName from = getFrom();
		if (from != null && from.hasName(tableName)) {
			return from.getObjectName();
		}
		for (TableName j : getJoins()) {
			if (j.hasName(tableName)) {
				return j.getObjectName();
			}
		}
		return null;
	}

	/**
	 * A natural join is recognised by its first child being an unqualified join.
	 */
	static boolean isNaturalJoin(SQLjoined_table joinedTableNode) {
		return joinedTableNode.jjtGetChild(0) instanceof SQLunqualified_join;
	}

	/**
	 * Compares the argument with the alias when one is set and with the bare name otherwise. The
	 * lambda wraps SQLException in RuntimeException because a stream predicate cannot throw
	 * checked exceptions.
	 */
	public boolean isNaturalJoin(String tableName) throws SQLException {
		List<SQLunqualified_join> l = getUnqualifiedJoins();
		return l.stream().filter(t -> {
			try {
				TableName tn = getName(t);
				if (tn.isAliasSet()) {
					return tn.getAlias().equals(tableName);
				} else {
					return tn.getName().equals(tableName);
				}
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
		}).findFirst().isPresent();
	}

	public boolean isNaturalJoin(NSIdentifier tableName) throws SQLException {
		List<SQLunqualified_join> l = getUnqualifiedJoins();
		return l.stream().filter(t -> {
			try {
				return getName(t).hasNsName(tableName);
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
		}).findFirst().isPresent();
	}

	/**
	 * Adds one attribute per column, in order. When the result metadata has the column's label,
	 * its type, syntax and default value replace those taken from the column.
	 */
	void getAttributeList(List<Attribute> destList, ResultMetaData resultMetaData) throws SQLException {
		for (Column column : columnList) {
			Attribute attr = Attribute.createWithAlias(column.getColumnName(), column.getTableName(), column.getAlias());
			attr.setType(column.getType()).setSyntax(column.getSyntax());
			String columnLabel = attr.getColumnLabel();
			if (resultMetaData.hasColumnName(columnLabel)) {
				int colIndex = resultMetaData.getColumnIndex(columnLabel);
				attr.setType(resultMetaData.getColumnType(colIndex));
				attr.setSyntax(resultMetaData.getSyntax(colIndex));
				attr.setDefaultValue(resultMetaData.getDefaultValue(columnLabel));
			}
			attr.setWritable(column.isWritable()).setNamespace(column.getSchemaName());
			destList.add(attr);
		}
	}

	/**
	 * There are three sources, tried in order. A single record structure supplies name and type
	 * from each column node's value array, index 0 and index 1. Otherwise a FROM table supplies
	 * its metadata attributes, the inner-select WHERE attributes and each join's attributes.
	 * Otherwise every result-metadata column from 1 to the column count is used, which needs
	 * resultMetaData to be non-null.
	 */
	void getAttributeListForStarRequest(List<Attribute> destList, ResultMetaData resultMetaData) throws SQLException {
		if (!isStarRequest()) {
			throw new SQLException();
		}
		List<SQLrecord_structure> recordStructureNodeList = SQLUtils.getList(selectNode, SQLrecord_structure.class);
		if (recordStructureNodeList.size() == 1) {
			for (int i = 0; i < ((SimpleNode) recordStructureNodeList.get(0)).jjtGetNumChildren(); i++) {
				SQLcolumn columnNode = (SQLcolumn) recordStructureNodeList.get(0).jjtGetChild(i);
				String[] colInfo = (String[]) columnNode.jjtGetValue();
				Attribute attr = Attribute.createWithName(colInfo[0]);
				attr.setType(colInfo[1]);
				destList.add(attr);
			}
		} else if (getFrom() != null) {
			metaData.addAttributes(getFrom(), destList);
			addAttributesForInnerSelectWhere(destList);
			for (TableName j : getJoins()) {
				metaData.addAttributes(j, destList);
			}
		} else {
			if (resultMetaData == null) {
				throw new SQLFeatureNotSupportedException();
			}
			for (int column = 1; column <= resultMetaData.getColumnCount(); column++) {
				destList.add(Attribute.createFromAlias(resultMetaData.getColumnLabel(column)).setType(resultMetaData.getColumnType(column)));
			}
		}
	}

	/**
	 * Searches the entire select tree, including subselects, for either kind of HTTP node.
	 */
	boolean isHTTP() {
		return !SQLUtils.getList(selectNode, SQLhttp.class).isEmpty() || !SQLUtils.getList(selectNode, SQLhttppost.class).isEmpty();
	}

	/**
	 * Looks only in the first from clause, and the search stops at nested selects, so a
	 * command-line source inside a subselect does not count.
	 */
	boolean isCommandLine() {
		boolean isCommandLine = false;
		SimpleNode fromNode = (SimpleNode) SQLUtils.getFirstChild(selectNode, SQLfrom_clause.class);
		if (fromNode != null) {
			List<SQLcommandline> l = new ArrayList<>();
			SQLUtils.getAllChilds(fromNode, SQLcommandline.class, l, SQLselect.class);
			isCommandLine = !l.isEmpty();
		}
		return isCommandLine;
	}

	boolean isJsonArrayElementsRequest() {
		return !SQLUtils.getList(getRootNode(), SQLjson_array_elements_function.class).isEmpty();
	}

	boolean isJsonArrayElementsTextRequest() {
		return !SQLUtils.getList(getRootNode(), SQLjson_array_elements_text_function.class).isEmpty();
	}

	/**
	 * True only for exactly one occurrence; two json_to_recordset calls give false.
	 */
	boolean containsJsonToRecordset() {
		return SQLUtils.getList(getRootNode(), SQLjson_to_recordset_function.class).size() == 1;
	}

	/**
	 * Builds a new, validated statement from the stored view definition on each call; null unless
	 * initAndCheck took the view branch.
	 */
	SelectStmt getViewSelect() throws SQLException {
		return viewSelect == null ? null : new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, viewSelect, null);
	}

	boolean isViewSelect() throws SQLException {
		return getViewSelect() != null;
	}

	/**
	 * Needs a resolvable FROM table.
	 */
	public String getMethodName() throws SQLException {
		return getFrom().getMethodName();
	}

	/**
	 * Composite key of a column name and an identifier; equals needs both fields to match.
	 * hashCode hashes the concatenation, so ("ab","c") and ("a","bc") share a hash but are not
	 * equal.
	 */
	static class Key {

		String colName;
		String colIdentifier;

		Key(String columnName, String columnIdentifier) {
			this.colName = columnName;
			this.colIdentifier = columnIdentifier;
		}

		@Override
		public int hashCode() {
			return (colName + colIdentifier).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Key) {
				Key compare = (Key) obj;
				return compare.colName.equals(colName) && compare.colIdentifier.equals(colIdentifier);
			}
			return false;
		}
	}

	/**
	 * True for a plain asterisk, shown by an empty column list, or when any column requests all
	 * attributes of a table.
	 */
	boolean isStarRequest() throws SQLException {
		if (columnList.isEmpty()) { // an asterisk select leaves the column list empty
			return true;
		}
		for (Column column : columnList) {
			if (column.isAllAttributesRequest()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsFullOuterJoin() throws SQLException {
		return !getFullOuterJoin().isEmpty();
	}

	/**
	 * Keeps the flattened select attributes that belong to the given table, without duplicates.
	 */
	private List<Attribute> getAttributeList(TableName tableName) throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		for (Attribute s : getAttributeList()) {
			if (s.isPartOfTable(tableName) && !attrList.contains(s)) {
				attrList.add(s);
			}
		}
		return attrList;
	}

	/**
	 * For a column with exactly one attribute, the column's alias and type are set on that
	 * attribute; columns with several attributes add them unchanged, and duplicates are kept.
	 */
	List<Attribute> getAttributeList() throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		for (Column col : this.columnList) {
			List<Attribute> a = col.getAttributeList();
			if (a.size() == 1) {
				a.get(0).setAlias(col.getAlias()).setType(col.getType());
			}
			attrList.addAll(a);
		}
		return attrList;
	}

	List<Column> getColumns() {
		return columnList;
	}

	/**
	 * Drops subselect columns and any column with a variable missing from the result metadata; a
	 * column with no variables is kept. The metadata is cast to ResultMetaDataImpl, so any other
	 * implementation raises ClassCastException.
	 */
	List<Column> getColumnsForBaseAndFullJoin(ResultMetaData metaData) throws SQLException {
		List<Column> colList = new ArrayList<>();
		for (Column col : this.columnList) {
			if (col.isSubSelect()) {
				continue;
			}
			boolean include = true;
			for (Column.Variable var : col.getVariableList()) {
				if (!((ResultMetaDataImpl) metaData).hasColumnName(var.getColumnName())) {
					include = false;
					break;
				}
			}
			if (include) {
				colList.add(col);
			}
		}
		return colList;
	}

	/**
	 * One attribute per column, with its type taken from the column. Syntax, writability and
	 * default value are copied only when the column maps to exactly one underlying attribute.
	 */
	List<Attribute> getColumnsAsAttributes() throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		for (Column column : this.columnList) {
			Attribute attr = Attribute.createWithAlias(column.getColumnName(), column.getTableName(), column.getAlias());
			if (column.getAttributeList().size() == 1) {
				Attribute attribute = column.getAttributeList().get(0);
				attr.setSyntax(attribute.getSyntax()).setWritable(attribute.isWritable()).setDefaultValue(attribute.getDefaultValue());
			}
			attr.setType(column.getType());
			attrList.add(attr);
		}
		return attrList;
	}

	List<Attribute> getAttributes() throws SQLException {
		return this.isStarRequest() ? metaData.getAttributesFromStarRequest(this) : getColumnsAsAttributes();
	}

	/**
	 * Appends to the current columns without clearing them and leaves the statement text
	 * unchanged, unlike setColumns.
	 */
	void setColumnList(Column... column) {
		columnList.addAll(Arrays.asList(column));
	}

	List<Attribute> getAttributesForBaseTable() throws SQLException {
		TableName tableName = getFrom();
		List<Attribute> a = new ArrayList<>();
		for (Attribute s : this.getAttributeList()) {
			if (s.isPartOfTable(tableName)) {
				a.add(s);
			}
		}
		return a;
	}

	/**
	 * For a non-star query, WHERE attributes come first, then the column attributes, then the
	 * subselect WHERE attributes.
	 */
	List<Attribute> getForLeftJoin(ResultMetaData metaData) throws SQLException {
		List<Attribute> attributeList = new ArrayList<>();
		if (isStarRequest()) {
			getAttributeListForStarRequest(attributeList, null);
		} else {
			addAttributesForWhereExpression(attributeList);
			addAttributesForColumnsFromMetaData(attributeList, metaData);
			addAttributesForInnerSelectWhere(attributeList);
		}
		return attributeList;
	}

	List<Attribute> getAfterLeftJoin(ResultMetaData metaData) throws SQLException {
		List<Attribute> attributeList = new ArrayList<>();
		if (isStarRequest()) {
			getAttributeListForStarRequest(attributeList, null);
		} else {
			addAttributesForWhereExpression(attributeList);
			addAttributesFromColumns(metaData, attributeList);
			addAttributesForInnerSelectWhere(attributeList);
		}
		return attributeList;
	}

	/**
	 * WHERE attributes are kept only if the result metadata has them. Natural-join, left-join and
	 * column attributes follow, all resolved against the FROM table or, failing that, the derived
	 * table.
	 */
	List<Attribute> getAfterFullAndUnion(ResultMetaData metaData) throws SQLException {
		List<Attribute> attributeList = new ArrayList<>();
		if (isStarRequest()) {
			getAttributeListForStarRequest(attributeList, null);
		} else {
			TableName tableName = this.getExtendedTableName();
			addAttributesForWhereExpression(metaData, attributeList);
			this.metaData.addAttributesFromNaturalJoin(this, tableName, attributeList);
			addAttributesFromLeftJoin(tableName, attributeList);
			addAttributesFromColumnsWithoutLeftJoin(metaData, attributeList);
		}
		return attributeList;
	}

	/**
	 * Falls back to the derived table, which builds and validates its inner statement, and returns
	 * null when neither exists.
	 */
	private TableName getExtendedTableName() throws SQLException {
		TableName tableName = getFrom();
		if (tableName == null) {
			tableName = getDerivedTableName();
		}
		return tableName;
	}

	/**
	 * For each subselect column, gathers the attributes that the subselect's WHERE references.
	 * They are resolved against this FROM table, or against the subselect's own FROM table when
	 * this query has none.
	 */
	private List<Attribute> getInnerSelectWhereAttributes() throws SQLException {
		List<Attribute> a = new ArrayList<>();
		for (Column col : this.columnList) {
			if (col.isSubSelect()) {
				List<SQLselect> subSelectNodeList = SQLUtils.getList(col.node, SQLselect.class);
				SelectStmt s = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, subSelectNodeList.get(0), null);
				addAllIfAbsent(a, s.getAttributeListForExpression(getFrom() == null ? s.getFrom() : this.getFrom(), s.getWhere()));
			}
		}
		return a;
	}

	/**
	 * An attribute is kept when it belongs to the table, and it then takes the table's namespace.
	 * An unqualified attribute is kept only when the table is this query's FROM table and the name
	 * is not a select alias. It is then bound to that table, and its type comes from the MIB when
	 * one is loaded. Attributes qualified with another table are dropped.
	 */
	private List<Attribute> getAttributeListForExpression(TableName tableName, SQLsearch_condition where) throws SQLException {
		List<Attribute> a = new ArrayList<>();
		for (ColumnName var : SQLUtils.getVariables(where)) {
			Attribute attr = Attribute.createWithName(var);
			if (attr.isPartOfTable(tableName)) {
				attr.setNamespace(tableName.getObjectName().getNamespace());
				a.add(attr);
			} else if (!attr.isTableNameSet()) {
				if (tableName.equals(getFrom()) && !isAliasColumn(var)) {
					attr.setTableName(tableName.getIdentifier());
					attr.setNamespace(findTableNamespace(attr));
					if (metaData.getMib() != null) {
						Syntax syntax = metaData.getMib().getObjectType(attr.getNamespace(), attr.getColumnName()).getSyntax();
						attr.setType(SQLUtils.getSQLType(syntax));
						attr.setSyntax(syntax);
					}
					a.add(attr);
				}
			}
		}
		return a;
	}

	/**
	 * Skips names that are select aliases. Unqualified names are bound to the FROM table, so this
	 * needs a FROM table whenever an unqualified variable occurs. Syntax and type are taken from
	 * the MIB when one is loaded.
	 */
	List<Attribute> getAttributeListForExpression(SQLsearch_condition where) throws SQLException {
		List<Attribute> a = new ArrayList<>();
		for (ColumnName var : SQLUtils.getVariables(where)) {
			Attribute attr = Attribute.createWithName(var);
			if (isAliasColumn(var)) {
				continue;

			}
			String tableNamespace = findTableNamespace(attr);
			if (tableNamespace != null) {
				attr.setNamespace(tableNamespace);
			}
			if (!attr.isTableNameSet()) {
				attr.setTableName(this.getFrom().getName());
			}
			if (metaData.getMib() != null) {
				Syntax syntax = metaData.getMib().getObjectType(attr.getNamespace(), attr.getColumnName()).getSyntax();
				attr.setSyntax(syntax).setType(SQLUtils.getSQLType(syntax));
			}
			a.add(attr);
		}
		return a;
	}

	/**
	 * The table name may be null, in which case only the column and subselect attributes are
	 * collected; the order is columns, WHERE, subselect WHERE, left-join ON conditions, then
	 * natural joins.
	 */
	List<Attribute> getForBaseTable(ResultMetaDataImpl metaData) throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		TableName tableName = this.getExtendedTableName(); // can be null
		addAttributesForColumns(tableName, attrList, metaData);
		if (tableName != null) {
			addAttributesForWhereExpression(tableName, attrList);
		}
		addAttributesForInnerSelectWhere(attrList);
		if (tableName != null) {
			addAttributesFromLeftJoin(tableName, attrList);
			this.metaData.addAttributesFromNaturalJoin(this, tableName, attrList);
		}

		return attrList;
	}

	void addAttributesForInnerSelectWhere(List<Attribute> attrList) throws SQLException {
		addAllIfAbsent(attrList, getInnerSelectWhereAttributes());
	}

	/**
	 * An aliased column whose alias is a result column becomes one alias attribute; every other
	 * column adds its underlying attributes.
	 */
	private void addAttributesForColumnsFromMetaData(List<Attribute> attributeList, ResultMetaData metaData) throws SQLException {

		for (Column col : this.columnList) {
			if (col.isAliasSet() && metaData.hasColumnName(col.getAlias())) {
				attributeList.add(Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias()).setSyntax(col.getSyntax()).setType(col.getType()));
			} else {
				attributeList.addAll(col.getAttributeList());
			}
		}
	}

	/**
	 * A subselect column is represented only by its alias and type, because its own attributes
	 * belong to another query.
	 */
	private void addAttributesForColumns(List<Attribute> attrList) throws SQLException {
		for (Column col : this.columnList) {
			if (col.isSubSelect()) {
				attrList.add(Attribute.createFromAlias(col.getAlias()).setType(col.getType()));
				continue;
			}
			if (col.isAliasSet()) {
				attrList.add(Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias()).setType(col.getType()));
			} else {
				attrList.addAll(col.getAttributeList());
			}
		}
	}

	/**
	 * A column whose variables all exist in the metadata becomes one attribute, named by table and
	 * column when the alias is empty and by its label otherwise. The given table supplies its
	 * namespace when not null. Any other column adds only its attributes that belong to the given
	 * table.
	 */
	private void addAttributesForColumns(TableName tableName, List<Attribute> attrList, ResultMetaDataImpl metaData) throws SQLException {
		for (Column col : this.columnList) {
			if (col.isSubSelect()) {
				continue;
			}
			List<Column.Variable> varList = col.getVariableList();
			boolean included = true;
			for (Column.Variable var : varList) {
				if (!metaData.hasColumnName(var.getColumnName())) {
					included = false;
					break;
				}
			}
			if (included) {
				Attribute attr;
				if (col.getAlias().isEmpty()) {
					attr = Attribute.createWithTableName(col.getColumnName(), col.getTableName());
				} else {
					attr = Attribute.createFromAlias(col.getColumnLabelAsColumnName().getColumnName());
				}
				if (tableName != null) {
					attr.setNamespace(tableName.getObjectName().getNamespace());
				}
				attr.setType(col.getType()).setSyntax(col.getSyntax());
				attrList.add(attr);
			} else {
				List<Attribute> a = col.getAttributeList();
				for (Attribute at : a) {
					if (at.isPartOfTable(tableName)) {
						attrList.add(at);
					}
				}
			}
		}
	}

	/**
	 * An aliased column takes its type and syntax from the result metadata by label. An unaliased
	 * column's attributes take their type by column name and are added only once.
	 */
	private void addAttributesFromColumns(ResultMetaData metaData, List<Attribute> attributeList) throws SQLException {
		for (Column col : this.columnList) {
			if (col.isAliasSet()) {
				Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
				attribute.setSyntax(col.getSyntax());
				String columnLabel = attribute.getColumnLabel();
				if (metaData.hasColumnName(columnLabel)) {
					int index = metaData.getColumnIndex(columnLabel);
					attribute.setType(metaData.getColumnType(index)).setSyntax(metaData.getSyntax(index));
				}
				attributeList.add(attribute);
			} else {
				if (!col.getAttributeList().isEmpty()) {
					for (Attribute newObject : col.getAttributeList()) {
						String columnName = newObject.getColumnName();
						if (metaData.hasColumnName(columnName)) {
							newObject.setType(metaData.getColumnType(metaData.getColumnIndex(columnName)));
						}
						if (!attributeList.contains(newObject)) {
							attributeList.add(newObject);
						}
					}
				}
			}
		}
	}

	/**
	 * colIndex counts only the kept columns, because skipped ones do not advance it. For example,
	 * if column a belongs to a conditional join and column b has an alias, b reads its syntax from
	 * result column 1.
	 */
	private void addAttributesFromColumnsWithoutLeftJoin(ResultMetaData metaData, List<Attribute> attributeList) throws SQLException {
		int colIndex = 1;
		for (Column col : this.columnList) {
			if (containedInConditionalJoin(col)) {
				continue;
			}
			if (col.isAliasSet()) {
				Attribute attribute = Attribute.createWithAlias(col.getColumnName(), col.getTableName(), col.getAlias());
				attribute.setSyntax(col.getSyntax()).setType(col.getType());
				if (metaData.getColumnCount() >= colIndex) {
					attribute.setSyntax(((ResultMetaDataImpl) metaData).getSyntax(colIndex));
				}
				attributeList.add(attribute);
			} else if (!col.getAttributeList().isEmpty()) {
				addAllIfAbsent(metaData, attributeList, col.getAttributeList());
			}
			colIndex++;
		}
	}

	/**
	 * Keeps a WHERE attribute only when the result metadata has its identifier.
	 */
	private void addAttributesForWhereExpression(ResultMetaData metaData, List<Attribute> attributeList) throws SQLException {
		for (Attribute attr : getAttributeListForExpression(getWhere())) {
			if (metaData.hasColumnName(attr.getIdentifier())) {
				attributeList.add(attr);
			}
		}
	}

	private void addAttributesForWhereExpression(TableName tableName, List<Attribute> attrList) throws SQLException {
		addAllIfAbsent(attrList, getAttributeListForExpression(tableName, getWhere()));
	}

	private void addAttributesForWhereExpression(List<Attribute> attributeList) throws SQLException {
		addAllIfAbsent(attributeList, getAttributeListForExpression(getWhere()));
	}

	/**
	 * Adds the attributes referenced in each join's ON condition, resolved against the given
	 * table.
	 */
	private void addAttributesFromLeftJoin(TableName tableName, List<Attribute> attrList) throws SQLException {
		for (SQLsearch_condition j : getConditionalJoinCondition()) {
			addAllIfAbsent(attrList, getAttributeListForExpression(tableName, j));
		}
	}

	/**
	 * Collects attributes in order: the FROM table's select attributes, its WHERE references, the
	 * subselect WHERE references, the join ON references, and then the natural-join attributes
	 * from the metadata.
	 */
	List<Attribute> getAllAttributeList() throws SQLException {
		List<Attribute> attributeList = new ArrayList<>();
		TableName tableName = getFrom();
		addAttributesForTable(tableName, attributeList);
		addAttributesForWhereExpression(tableName, attributeList);
		addAttributesForInnerSelectWhere(attributeList);
		addAttributesFromLeftJoin(tableName, attributeList);
		metaData.addAttributesFromNaturalJoin(this, tableName, attributeList);
		return attributeList;
	}

	private void addAttributesForTable(TableName tableName, List<Attribute> a) throws SQLException {
		addAllIfAbsent(a, this.getAttributeList(tableName));
	}

	/**
	 * Starts from the columns outside conditional joins, then adds the full-outer-join tables'
	 * select attributes and the WHERE attributes.
	 */
	List<Attribute> getAttributesWithoutConditionalJoins() throws SQLException {
		List<Attribute> attrList = new ArrayList<>(getNonConditionalJoinAttributeList());
		addAttributesForFullOuterJoin(attrList);
		addAttributesForWhereExpression(attrList);
		return attrList;
	}

	private void addAttributesForFullOuterJoin(List<Attribute> attrList) throws SQLException {
		for (TableName foj : getFullOuterJoinNameList()) {
			addAttributesForTable(foj, attrList);
		}
	}

	/**
	 * Like getColumnsForBaseAndFullJoin, except that the variables are checked before the
	 * subselect test and the metadata type is taken directly.
	 */
	List<Column> getAllColumnsExceptSubSelects(ResultMetaDataImpl metaData) throws SQLException {
		List<Column> colList = new ArrayList<>();
		for (Column col : this.columnList) {

			List<Column.Variable> varList = col.getVariableList();
			boolean skip = false;
			for (Column.Variable var : varList) {
				if (!metaData.hasColumnName(var.getColumnName())) {
					skip = true;
					break;
				}
			}
			if (!col.isSubSelect() && !skip) {
				colList.add(col);
			}
		}
		return colList;
	}

	private boolean containedInConditionalJoin(Column col) throws SQLException {
		for (TableName j : getConditionalJoinNames()) {
			if (contains(j, col)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(TableName name, Column col) {
		return col.isPartOfTable(name);
	}

	/**
	 * Single-attribute columns pass their alias on to that attribute before the dedupe.
	 */
	private List<Attribute> getNonConditionalJoinAttributeList() throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		for (Column col : columnList) {
			if (!containedInConditionalJoin(col)) {
				List<Attribute> l = col.getAttributeList();
				if (l.size() == 1) {
					l.get(0).setAlias(col.getAlias());
				}
				addAllIfAbsent(attrList, l);
			}
		}
		return attrList;

	}

	/**
	 * Exact, case-sensitive comparison of the bare column name with each set alias.
	 */
	boolean isAliasColumn(ColumnName name) throws SQLException {
		for (Column c : getColumns()) {
			if (c.isAliasSet() && c.getAlias().equals(name.getColumnName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The table's select attributes first, then the attributes referenced by each given
	 * expression, with duplicates removed.
	 */
	List<Attribute> getAttributeList(TableName tableName, SQLsearch_condition... expressions) throws SQLException {
		List<Attribute> attrList = new ArrayList<>();
		addAttributesForTable(tableName, attrList);
		for (SQLsearch_condition expression : expressions) {
			addAllIfAbsent(attrList, getAttributeListForExpression(tableName, expression));
		}
		return attrList;
	}

	/**
	 * Needs a node that is non-null and carries a value.
	 */
	private static String stringValue(SimpleNode node) {
		return node.jjtGetValue().toString();
	}

	/**
	 * The table expression of the top-level query expression; the other lookups return null or
	 * empty when it is missing.
	 */
	private SQLtable_expression getTableExpressionNode() {
		return SQLUtils.getDirectChild(SQLUtils.getDirectChild(selectNode, SQLquery_expression.class), SQLtable_expression.class);
	}

	/**
	 * One entry per joined child, starting at 1 because child 0 is the main table; an entry is
	 * null for any join that is not a left or inner qualified join.
	 */
	private List<SQLsearch_condition> getConditionalJoinCondition() throws SQLException {
		List<SQLsearch_condition> l = new ArrayList<>();

		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
			if (tableReferenceList != null) {
				SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
				for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
					l.add(getOnCondition(tablePrimaryOrJoinedTable, i));
				}
			}
		}
		return l;
	}

	/**
	 * Names of full outer joins only, in join order.
	 */
	private List<TableName> getFullOuterJoinNameList() throws SQLException {
		List<TableName> l = new ArrayList<>();
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
			if (tableReferenceList != null) {
				SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
				for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
					TableName n = getFullOuterJoinName(tablePrimaryOrJoinedTable, i);
					if (n != null) {
						l.add(n);
					}
				}
			}
		}
		return l;
	}

	/**
	 * Unlike getConditionalJoinTables, this keeps null entries for joins whose table the metadata
	 * cannot resolve.
	 */
	List<TableName> getConditionalJoinNames() throws SQLException {
		List<TableName> l = new ArrayList<>();
		for (SQLjoined_table joinedTableNode : getConditionalJoins()) {
			l.add(getName(joinedTableNode));
		}
		return l;
	}

	/**
	 * Returns the first lateral cross join, or null. Every child from index 1 is cast to a joined
	 * table.
	 */
	SQLcross_join_lateral getCrossJoinLateral() {
		List<SQLcross_join_lateral> l = new ArrayList<>();

		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
			if (tableReferenceListNode != null) {
				SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
				for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
					SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
					SQLcross_join_lateral crossJoinLateralNode = SQLUtils.getDirectChild(joinedTableNode, SQLcross_join_lateral.class);
					if (crossJoinLateralNode != null) {
						l.add(crossJoinLateralNode);
					}
				}
			}
		}
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Conditional joins are the joined tables that are neither full outer joins nor lateral cross
	 * joins, so natural joins count as conditional here.
	 */
	List<SQLjoined_table> getConditionalJoins() throws SQLException {
		List<SQLjoined_table> l = new ArrayList<>();

		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);

			if (tableReferenceListNode != null) {
				SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
				for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
					SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
					SQLfullOuterJoin fullOuterJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
					SQLcross_join_lateral crossJoinLateralNode = SQLUtils.getDirectChild(joinedTableNode, SQLcross_join_lateral.class);
					if (fullOuterJoinNode == null && crossJoinLateralNode == null) {
						l.add(joinedTableNode);
					}
				}
			}
		}
		return l;
	}

	/**
	 * Natural joins in join order.
	 */
	List<SQLunqualified_join> getUnqualifiedJoins() throws SQLException {
		List<SQLunqualified_join> l = new ArrayList<>();
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
			if (tableReferenceList != null) {
				SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
				for (int i = 1; i < tablePrimaryOrJoinedTable.jjtGetNumChildren(); i++) {
					SQLunqualified_join j = getUnqualifiedJoin(tablePrimaryOrJoinedTable, i);
					if (j != null) {
						l.add(j);
					}
				}
			}
		}

		return l;
	}

	boolean hasUnions() throws SQLException {
		return !getUnionList().isEmpty();
	}

	boolean hasFullOuterJoins() throws SQLException {
		return !getFullOuterJoin().isEmpty();
	}

	boolean hasConditionalJoins() throws SQLException {
		return !getConditionalJoins().isEmpty();
	}

	boolean canContainExpressionColumns() throws
			SQLException {
		return !isStarRequest() && !isAggregatorQuery();
	}

	/**
	 * Same walk as the other join lookups, but it also checks that the from clause exists and
	 * starts from the root node.
	 */
	List<SQLfullOuterJoin> getFullOuterJoin() throws SQLException {
		List<SQLfullOuterJoin> l = new ArrayList<>();

		SQLquery_expression queryExpressionNode = getRootNode();
		SQLtable_expression tableExpressionNode = SQLUtils.getDirectChild(queryExpressionNode, SQLtable_expression.class);
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClauseNode = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			if (fromClauseNode != null) {
				SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(fromClauseNode, SQLtable_reference_list.class);
				if (tableReferenceListNode != null) {
					SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class), SQLtable_primary_or_joined_table.class);
					for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
						SQLfullOuterJoin qj = getFullOuterJoinTables(tablePrimaryOrJoinedTableNode, i);
						if (qj != null) {
							l.add(qj);
						}
					}
				}
			}
		}
		return l;
	}

	/**
	 * A column is dropped when its first attribute, identified by namespace and column name, is
	 * removed under the capability map; a column with no attributes is kept. The statement text
	 * becomes "N/A" through setColumns.
	 */
	void removeColumns(Map<String, ObjectName[]> capabilityMap, RPNEvaluator evaluator) throws SQLException {
		List<Column> newColumns = new ArrayList<>();
		for (Column column : getColumns()) {
			if (!column.getAttributeList().isEmpty()) {
				if (!SQLUtils.isRemoved(capabilityMap, new NSIdentifier(column.getAttributeList().get(0).getNamespace(), column.getAttributeList().get(0).getColumnName()), evaluator)) {
					newColumns.add(column);
				}
			} else {
				newColumns.add(column);
			}
		}
		setColumns(newColumns);
	}

	/**
	 * A join is first matched by TableName equality, and then its node is found by reference among
	 * the children. It is cut out by shifting the later children left; for example, [main, J1, J2]
	 * without J1 becomes [main, J2]. The outer loop works on the join list read before the
	 * removal.
	 */
	void removeJoin(TableName name) throws SQLException {
		for (SQLjoined_table qj : getConditionalJoins()) {
			if (getName(qj).equals(name)) {
				SQLtable_expression tableExpressionNode = getTableExpressionNode();
				if (tableExpressionNode != null) {
					SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
					if (tableReferenceListNode != null) {
						SQLtable_reference tableReferenceNode = SQLUtils.getDirectChild(tableReferenceListNode, SQLtable_reference.class);
						SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = SQLUtils.getDirectChild(tableReferenceNode, SQLtable_primary_or_joined_table.class);
						for (int i = 1; i < tablePrimaryOrJoinedTableNode.jjtGetNumChildren(); i++) {
							SQLjoined_table joinedTableNode = (SQLjoined_table) tablePrimaryOrJoinedTableNode.jjtGetChild(i);
							if (qj == joinedTableNode) {
								Node[] n = new Node[tablePrimaryOrJoinedTableNode.children.length - 1];
								System.arraycopy(tablePrimaryOrJoinedTableNode.children, 0, n, 0, i);
								for (int j = i; j < tablePrimaryOrJoinedTableNode.children.length - 1; j++) {
									n[j] = tablePrimaryOrJoinedTableNode.children[j + 1];
								}
								tablePrimaryOrJoinedTableNode.children = n;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resolvable conditional joins first, followed by the full outer joins.
	 */
	List<TableName> getJoins() throws SQLException {
		List<TableName> l = getConditionalJoinTables();
		l.addAll(getFullOuterJoinNameList());
		return l;
	}

	List<TableName> getConditionalJoinTables() throws SQLException {
		List<TableName> l = new ArrayList<>();
		for (SQLjoined_table qj : getConditionalJoins()) {
			TableName name = getName(qj);
			if (name != null) {
				l.add(name);
			}
		}
		return l;
	}

	private SQLunqualified_join getUnqualifiedJoin(SQLtable_primary_or_joined_table root, int i) throws SQLException {
		SQLjoined_table joinedTable = (SQLjoined_table) root.jjtGetChild(i);
		return SQLUtils.getDirectChild(joinedTable, SQLunqualified_join.class);
	}

	private TableName getFullOuterJoinName(SQLtable_primary_or_joined_table root, int i) throws SQLException {
		SQLjoined_table joinedTable = (SQLjoined_table) root.jjtGetChild(i);
		SQLfullOuterJoin fullOuterJoinName = SQLUtils.getDirectChild(joinedTable, SQLfullOuterJoin.class);
		if (fullOuterJoinName != null) {
			return getName(fullOuterJoinName);
		}
		return null;
	}

	private SQLfullOuterJoin getFullOuterJoinTables(SQLtable_primary_or_joined_table root, int i) throws SQLException {
		SQLjoined_table joinedTableNode = (SQLjoined_table) root.jjtGetChild(i);
		return SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
	}

	private SQLsearch_condition getOnCondition(SQLtable_primary_or_joined_table root, int i) throws SQLException {

		SQLjoined_table joinedTableNode = (SQLjoined_table) root.jjtGetChild(i);
		return joinedTableNode != null ? getOnCondition(joinedTableNode) : null;
	}

	/**
	 * The join type text is compared exactly with "inner", so only that lower-case value counts.
	 */
	static boolean isInnerJoin(SQLjoined_table joinedTableNode) {
		SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
		return qualifiedJoinNode == null ? false : stringValue(SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_type.class)).equals("inner");
	}

	static boolean isFullOuterJoin(SQLqualified_join qualifiedJoin) {
		SQLjoin_type joinType = SQLUtils.getDirectChild(qualifiedJoin, SQLjoin_type.class);
		return stringValue(joinType).equals("full");
	}

	/**
	 * Returns the ON condition only for a left or inner qualified join that has a join
	 * specification; any other join gives null.
	 */
	static SQLsearch_condition getOnCondition(SQLjoined_table joinedTableNode) throws SQLException {
		SQLsearch_condition searchConditionNode = null;
		SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
		if (qualifiedJoinNode != null) {
			SQLjoin_type joinType = SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_type.class);
			SQLjoin_specification joinSpecification = SQLUtils.getDirectChild(qualifiedJoinNode, SQLjoin_specification.class);

			switch (stringValue(joinType)) {
			case "left":
			case "inner":
				if (joinSpecification != null) {
					SQLjoin_condition joinCondition = SQLUtils.getDirectChild(joinSpecification, SQLjoin_condition.class);
					searchConditionNode = SQLUtils.getDirectChild(joinCondition, SQLsearch_condition.class);
				}
				break;
			default: // nothing
			}
		}
		return searchConditionNode;
	}

	/**
	 * The joined table primary is expected as child 0.
	 */
	TableName getName(SQLqualified_join qualifiedJoinNode) throws SQLException {
		return getName((SQLtable_primary) qualifiedJoinNode.jjtGetChild(0));
	}

	TableName getName(SQLfullOuterJoin fullOuterJoinNode) throws SQLException {
		return getName((SQLtable_primary) fullOuterJoinNode.jjtGetChild(0));
	}

	/**
	 * The union's statement is built with no view map and placeholder text, and its FROM name is
	 * returned as written, not resolved through the metadata.
	 */
	TableName getName(SQLunionTable unionTableNode) throws SQLException {
		return new SelectStmt(metaData, xmlHelper, sqlTransformer, (SQLselect) unionTableNode.jjtGetChild(0), "N/A").getFromWithoutCheck();
	}

	TableName getName(SQLunqualified_join unqualifiedJoin) throws SQLException {
		if (unqualifiedJoin.jjtGetNumChildren() > 0) {
			return getName((SQLtable_primary) unqualifiedJoin.children[0]);
		}
		return null;
	}

	/**
	 * Child 0 holds the name, and an optional child 1 holds the correlation name; null is returned
	 * when the metadata cannot resolve the name.
	 */
	TableName getName(SQLtable_primary tablePrimaryNode) throws SQLException {
		SQLcorrelation_name correlationNameNode = null;
		if (tablePrimaryNode.jjtGetNumChildren() > 1) {
			correlationNameNode = (SQLcorrelation_name) tablePrimaryNode.jjtGetChild(1);
		}
		SQLtable_or_query_name tableOrQueryNameNode = (SQLtable_or_query_name) tablePrimaryNode.jjtGetChild(0);
		return resolveTableNameWithAlias(tableOrQueryNameNode, correlationNameNode);
	}

	/**
	 * Checks unqualified, then qualified, then full outer joins; any other join shape, such as a
	 * lateral cross join, raises SQLFeatureNotSupportedException.
	 */
	TableName getName(SQLjoined_table joinedTableNode) throws SQLException {
		SQLtable_primary tablePrimaryNode;
		SQLunqualified_join unqualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLunqualified_join.class);
		SQLqualified_join qualifiedJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLqualified_join.class);
		SQLfullOuterJoin fullOuterJoinNode = SQLUtils.getDirectChild(joinedTableNode, SQLfullOuterJoin.class);
		if (unqualifiedJoinNode != null) {
			tablePrimaryNode = SQLUtils.getDirectChild(unqualifiedJoinNode, SQLtable_primary.class);
		} else if (qualifiedJoinNode != null) {
			tablePrimaryNode = SQLUtils.getDirectChild(qualifiedJoinNode, SQLtable_primary.class);
		} else if (fullOuterJoinNode != null) {
			tablePrimaryNode = SQLUtils.getDirectChild(fullOuterJoinNode, SQLtable_primary.class);
		} else {
			throw new SQLFeatureNotSupportedException();
		}
		return getName(tablePrimaryNode);
	}

	/**
	 * The alias is applied only when the metadata resolves the name; otherwise null is returned
	 * and the alias is lost.
	 */
	private TableName resolveTableNameWithAlias(SQLtable_or_query_name tableOrQueryName, SQLcorrelation_name correlation_name) throws SQLException {

		NSIdentifier objectName = metaData.resolveTableName(tableOrQueryName);
		TableName tn = null;
		if (objectName != null) {
			tn = new TableName(objectName);
			if (correlation_name != null) {
				tn.setAlias(stringValue(correlation_name));
			}
		}
		return tn;
	}

	/**
	 * Builds the name from the syntax alone, with no metadata lookup; null when the node has no
	 * table_name child.
	 */
	private TableName getTableNameWithAlias(SQLtable_or_query_name tableOrQueryName, SQLcorrelation_name correlation_name) throws SQLException {
		TableName tn = null;
		SQLtable_name tableNameNode = SQLUtils.getDirectChild(tableOrQueryName, SQLtable_name.class);
		if (tableNameNode != null) {
			tn = new TableName(SQLUtils.getNSIdentifier(tableNameNode));
			if (correlation_name != null) {
				tn.setAlias(stringValue(correlation_name));
			}
		}
		return tn;
	}

	/**
	 * Both branches return the search condition of the WHERE clause, so the result does not depend
	 * on whether a table reference list exists.
	 */
	SQLsearch_condition getWhere() {
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLwhere_clause whereNode = SQLUtils.getDirectChild(tableExpressionNode, SQLwhere_clause.class);
			SQLtable_reference_list tableReferenceListNode = SQLUtils.getDirectChild(SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class), SQLtable_reference_list.class);
			if (tableReferenceListNode != null) {
				SQLwhere_clause whereClauseNode = SQLUtils.getDirectChild(tableExpressionNode, SQLwhere_clause.class);
				if (whereClauseNode != null) {
					return SQLUtils.getDirectChild(whereClauseNode, SQLsearch_condition.class);
				}
			} else if (whereNode != null) {
				return SQLUtils.getDirectChild(whereNode, SQLsearch_condition.class);
			}
		}
		return null;
	}

	/**
	 * ORDER BY is looked up directly under the select node, the same level as the unions, not
	 * inside the query expression.
	 */
	SQLorder_by_clause getOrderBy() {
		return SQLUtils.getDirectChild(selectNode, SQLorder_by_clause.class);
	}

	public List<TableName> getTables() throws SQLException {
		return getTables(FROM_TABLE | JOINED_TABLE | UNION_TABLE | COLUMN_SELECT_TABLE);
	}

	/**
	 * Each flag is tested on its own. Tables of unions and column subselects come from nested
	 * statements that always report all of their tables. For example, a bit field of 4
	 * (UNION_TABLE) still returns the FROM and join tables of every union branch.
	 */
	public List<TableName> getTables(int tableBitField) throws SQLException {
		List<TableName> tableNames = new ArrayList<>();
		if ((tableBitField & FROM_TABLE) > 0) {
			TableName fromName = getFrom();
			if (fromName != null) {
				tableNames.add(fromName);
			}
		}
		if ((tableBitField & JOINED_TABLE) > 0) {
			for (TableName j : getJoins()) {
				tableNames.add(j);
			}
		}
		if ((tableBitField & UNION_TABLE) > 0) {
			for (SQLunionTable union : getUnionList()) {
				SelectStmt selectStmt = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, (SQLselect) union.jjtGetChild(0), null);
				tableNames.addAll(selectStmt.getTables());
			}
		}
		if ((tableBitField & COLUMN_SELECT_TABLE) > 0) {
			for (Column col : this.columnList) {
				if (col.isSubSelect()) {
					List<SQLselect> subSelectNodeList = SQLUtils.getList(col.node, SQLselect.class);
					SelectStmt s = new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, subSelectNodeList.get(0), "n/a");
					tableNames.addAll(s.getTables());
				}
			}
		}
		return tableNames;
	}

	/**
	 * Either the text passed in, the text rebuilt from the tree, or "N/A" after setColumns.
	 */
	@Override
	public String toString() {
		return statement;
	}

	/**
	 * Only a table_primary directly under the primary-or-joined node counts, so a derived table in
	 * FROM gives null here.
	 */
	private SQLtable_primary getTablePrimary() {
		SQLtable_expression tableExpressionNode = getTableExpressionNode();
		if (tableExpressionNode != null) {
			SQLfrom_clause fromClause = SQLUtils.getDirectChild(tableExpressionNode, SQLfrom_clause.class);
			SQLtable_reference_list tableReferenceList = SQLUtils.getDirectChild(fromClause, SQLtable_reference_list.class);
			if (tableReferenceList != null) {
				SQLtable_reference tableReference = SQLUtils.getDirectChild(tableReferenceList, SQLtable_reference.class);
				SQLtable_primary_or_joined_table tablePrimaryOrJoinedTable = SQLUtils.getDirectChild(tableReference, SQLtable_primary_or_joined_table.class);
				SQLtable_primary tablePrimary = SQLUtils.getDirectChild(tablePrimaryOrJoinedTable, SQLtable_primary.class);
				return tablePrimary;
			}
		}
		return null;
	}

	/**
	 * Resolved through the metadata; null when there is no main table or its name cannot be
	 * resolved.
	 */
	public TableName getFrom() throws SQLException {

		SQLtable_primary tablePrimary = getTablePrimary();
		if (tablePrimary != null) {
			SQLtable_or_query_name tableOrQueryName = SQLUtils.getDirectChild(tablePrimary, SQLtable_or_query_name.class);
			SQLcorrelation_name correlationName = SQLUtils.getDirectChild(tablePrimary, SQLcorrelation_name.class);
			return resolveTableNameWithAlias(tableOrQueryName, correlationName);
		}
		return null;
	}

	TableName getFromWithoutCheck() throws SQLException {
		SQLtable_primary tablePrimary = getTablePrimary();
		if (tablePrimary != null) {
			SQLtable_or_query_name tableOrQueryName = SQLUtils.getDirectChild(tablePrimary, SQLtable_or_query_name.class);
			SQLcorrelation_name correlationName = SQLUtils.getDirectChild(tablePrimary, SQLcorrelation_name.class);
			return getTableNameWithAlias(tableOrQueryName, correlationName);
		}
		return null;
	}

	/**
	 * Matches the FROM table by bare name, then each join by hasName. The last step returns null
	 * only when the attribute has a table name that the FROM table does not match; an unqualified
	 * attribute falls back to the FROM table's namespace.
	 */
	private String findTableNamespace(Attribute columnName) throws SQLException {
		String tableName = columnName.getTableName();
		TableName fromName = getFrom();
		if (fromName != null && fromName.getName().equals(tableName)) {
			return fromName.getNamespace();
		}
		for (TableName lf : getJoins()) {
			if (lf.hasName(tableName)) {
				return lf.getNamespace();
			}
		}
		return !getFrom().hasName(tableName) && tableName != null ? null : fromName.getNamespace();
	}

	boolean isAggregatorQuery() throws SQLException {
		return getAggregator() != null;
	}

	/**
	 * Takes the first variable of the column matched by alias or column name; null when no column
	 * matches.
	 */
	public String getVariableName(String aliasOrColumnName) throws SQLException {
		Optional<Column> var = getColumn(aliasOrColumnName);
		return var.isPresent() ? var.get().getVariableList().get(0).getName() : null;
	}

	public String getTableName(String aliasOrColumnName) throws SQLException {
		Optional<Column> var = getColumn(aliasOrColumnName);
		return var.isPresent() ? var.get().getVariableList().get(0).getTableName() : null;
	}

	/**
	 * The stream is parallel, but findFirst keeps encounter order, so the first matching column in
	 * list order is returned. Checked exceptions are wrapped in RuntimeException inside the
	 * lambda.
	 */
	private Optional<Column> getColumn(String aliasOrColumnName) {
		Optional<Column> var = columnList.parallelStream().filter(t -> {
			try {
				return (t.isAliasSet() && t.getAlias().equals(aliasOrColumnName)) || (t.getColumnName() != null && t.getColumnName().equals(aliasOrColumnName));
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
		}).findFirst();
		return var;
	}

	/**
	 * Returns the first column that holds a count or string aggregator outside nested selects, or
	 * null.
	 */
	Column getAggregator() throws SQLException {
		for (Column column : columnList) {
			List<SQLaggregatorCount> aggregatorCountList = new ArrayList<>();
			SQLUtils.getAllChilds(column.node, SQLaggregatorCount.class, aggregatorCountList, SQLselect.class);
			if (!aggregatorCountList.isEmpty()) {
				return column;
			}
			List<SQLstringAggregator> stringAggregatorList = new ArrayList<>();

			SQLUtils.getAllChilds(column.node, SQLstringAggregator.class, stringAggregatorList, SQLselect.class);
			if (!stringAggregatorList.isEmpty()) {
				return column;
			}
		}
		return null;
	}

	boolean containsColumnSelect() {
		return !getColummSelectWrapperList().isEmpty();
	}

	boolean containsCoalesceColumns() {
		return contains(SQLcoalesce_function.class);
	}

	boolean containsIsBitSetColumns() {
		return contains(SQLis_bit_set_function.class);
	}

	boolean containsContainsColumns() {
		return contains(SQLcontains_function.class);
	}

	/**
	 * Fixed-arity overload chosen for the single-class calls above. It searches only the column
	 * expressions, with a null stop class, unlike the aggregator searches that stop at SQLselect.
	 */
	private <T> boolean contains(Class<T> clazz) {
		List<T> l = new ArrayList<>();
		for (Column col : columnList) {
			SQLUtils.getAllChilds(col.node, clazz, l, null);
		}
		return !l.isEmpty();
	}

	/**
	 * Every SQLselect node found inside the column expressions; a non-empty list means at least
	 * one column is a subselect.
	 */
	List<SQLselect> getColummSelectWrapperList() {
		List<SQLselect> l = new ArrayList<>();
		for (Column col : columnList) {
			SQLUtils.getAllChilds(col.node, SQLselect.class, l, null);
		}
		return l;
	}

	/**
	 * Column attributes, with subselect columns reduced to their alias, followed by the WHERE
	 * attributes.
	 */
	List<Attribute> getAttributeAndInnerSelectColumns() throws SQLException {
		List<Attribute> attrList = new ArrayList<>();

		addAttributesForColumns(attrList);
		addAttributesForWhereExpression(attrList);
		return attrList;
	}

	/**
	 * Maps an underlying attribute name to the label of the first column that uses it: the alias
	 * if set, otherwise the column name.
	 */
	String getColumnName(String attributeName) throws SQLException {
		for (Column col : this.getColumns()) {
			for (Attribute attribute : col.getAttributeList()) {
				if (attributeName.equals(attribute.getColumnName())) {
					return col.isAliasSet() ? col.getAlias() : col.getColumnName();
				}
			}
		}
		return null;
	}

	/**
	 * The select node's child 0 is expected to be the query expression.
	 */
	SQLquery_expression getRootNode() {
		return (SQLquery_expression) selectNode.jjtGetChild(0);
	}

	/**
	 * Builds and validates a new statement for the union's select on each call.
	 */
	SelectStmt getSelect(SQLunionTable unionNode) throws SQLException {
		return new SelectStmt(metaData, xmlHelper, sqlTransformer, viewMap, SQLUtils.getDirectChild(unionNode, SQLselect.class), null);
	}

	/**
	 * The ON condition of each conditional join, in order, followed by the WHERE condition;
	 * natural joins and a missing WHERE contribute null entries.
	 */
	List<SQLsearch_condition> getExpressionList() throws SQLException {
		List<SQLsearch_condition> onExpressionList = new ArrayList<>();
		for (SQLjoined_table cj : getConditionalJoins()) {
			onExpressionList.add(getOnCondition(cj));
		}
		onExpressionList.add(getWhere());
		return onExpressionList;
	}

}
