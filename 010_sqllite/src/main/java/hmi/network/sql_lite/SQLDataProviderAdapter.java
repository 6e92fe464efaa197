/*
 * Evaluates parsed SQL SELECT statements over data gathered from remote tables, HTTP requests and
 * command lines, in two phases that share one Map<Key, RequestData>. First,
 * createSingleQueryRequest walks a SelectStmt recursively through views, pivots, derived tables,
 * joins, unions and subqueries, and records one map entry per data source together with the
 * attribute names each table must deliver. Once every entry holds a result set (the HTTP paths
 * here fill them from responses), evaluateSingleQueryResponse rebuilds each statement bottom-up:
 * source rows, JSON/XML reshaping, unions, outer and conditional joins, expression columns,
 * aggregation or filtering, then ORDER BY. The transformer and the MetaData must be set through
 * setTransformer and setMetaData before use, because request building and evaluation read both.
 * Transport and protocol failures are turned into SQLException subclasses that carry SQL states.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;
import hmi.network.table.snmp.ErrorPduException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

public abstract class SQLDataProviderAdapter implements SQLDataProvider
{
    /**
     * Transformer set by setTransformer and handed to the result sets built here that filter rows
     * or evaluate expressions; it stays null until that call.
     */
    SQLTransformer processor;
    /**
     * Schema information used to find each table's attribute set in the request map, to add star
     * and natural-join columns, to set up column types and to build extended errors; it must be
     * set through setMetaData before any request is built.
     */
    MetaData metaData;
    final XmlDocHelper xmlHelper;
    /**
     * Connection properties; this class reads HTTP.content-type, HTTP.accept and writeDataOnCommit
     * from them.
     */
    final Map<String, Object> propInfo;
    private static final Logger LOGGER = Logger.getLogger("SQL.base");
    private static final Logger LOGGER_PROCESSING = Logger.getLogger("processing");

    /**
     * XPath prefix that DefaultNamespaceContext maps to the default (unprefixed) namespace of the
     * node being queried, so expressions such as def:item can address elements that have no
     * prefix.
     */
    private static final String DEFAULT_NAMESPACE_FOR_XPATH = "def";

    /**
     * Property key read by isLogWriteOnCommitEnabled; its value is parsed as a boolean from its
     * text.
     */
    static final String WRITE_DATA_ON_COMMIT = "writeDataOnCommit";
    static final String DATA_ON_COMMIT_FILENAME = "dataOnCommitFilename";

    /**
     * Marker type for request-map keys; each implementation defines equals and hashCode, so the
     * map holds one RequestData per distinct source.
     */
    interface Key
    {

    }

    /**
     * Request key identified by a TableName; equality, hash and ordering all delegate to that
     * name, and compareTo returns -1 against any other type.
     */
    static class JsonRpcKey implements Comparable<Object>, Key
    {

        final TableName methodName;

        JsonRpcKey(final TableName tableName)
        {
            this.methodName = tableName;
        }

        @Override
        public int hashCode()
        {
            return this.methodName.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof JsonRpcKey)
            {
                return this.methodName.equals(((JsonRpcKey) obj).methodName);
            }
            return false;
        }

        @Override
        public int compareTo(final Object o)
        {
            if (o instanceof JsonRpcKey)
            {
                final JsonRpcKey other = (JsonRpcKey) o;
                return this.methodName.compareTo(other.methodName);
            }
            return -1;
        }

    }

    /**
     * Key of a named table request; getMopsResultSet looks entries up with a freshly built
     * NamedKey, so equality and hash must follow the wrapped identifier, which they do.
     */
    static class NamedKey implements Comparable<Object>, Key
    {

        final NSIdentifier name;

        NamedKey(final NSIdentifier name)
        {
            this.name = name;
        }

        @Override
        public int compareTo(final Object o)
        {
            if (o instanceof NamedKey)
            {
                final NamedKey other = (NamedKey) o;
                return this.name.compareTo(other.name);
            }
            // Compared with a key of another kind, this key always reports itself as smaller.
            return -1;
        }

        @Override
        public int hashCode()
        {
            return this.name.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof NamedKey)
            {
                return this.name.equals(((NamedKey) obj).name);
            }
            return false;
        }

        String getNamespace()
        {
            return this.name.getNamespace();
        }

        String getName()
        {
            return this.name.getName();
        }

        NSIdentifier getNameNS()
        {
            return this.name;
        }

        @Override
        public String toString()
        {
            return this.name.toString();
        }
    }

    /**
     * Key of one HTTP request. equals, hashCode and compareTo use only the URL, so a GET and a
     * POST to the same URL count as the same key, and addToMap then replaces the earlier entry.
     */
    static class HTTPRequestKey implements Comparable<Object>, Key
    {

        final String url;
        final SQLhttp getNode;
        final SQLhttppost postNode;
        final String content;

        /**
         * URL-only key with no GET or POST node; because equality ignores the nodes it matches any
         * request key with the same URL.
         */
        HTTPRequestKey(final String url)
        {
            this.url = url;
            this.getNode = null;
            this.postNode = null;
            this.content = null;
        }

        /**
         * GET request key; a non-null getNode makes getTunnelMessage build a GET message.
         */
        private HTTPRequestKey(final String url, final SQLhttp getNode)
        {
            this.url = url;
            this.getNode = getNode;
            this.postNode = null;
            this.content = null;
        }

        /**
         * POST request key; the body is the text of the char-string node's value, which
         * getTunnelMessage later sends as bytes.
         */
        private HTTPRequestKey(final String url, final SQLhttppost postNode, final SQLCharString content)
        {
            this.url = url;
            this.postNode = postNode;
            this.content = content.jjtGetValue().toString();
            this.getNode = null;
        }

        @Override
        public int compareTo(final Object o)
        {
            if (o instanceof HTTPRequestKey)
            {
                final HTTPRequestKey other = (HTTPRequestKey) o;
                return this.url.compareTo(other.url);
            }
            return -1;
        }

        @Override
        public int hashCode()
        {
            return this.url.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof HTTPRequestKey)
            {
                return this.url.equals(((HTTPRequestKey) obj).url);
            }
            return false;
        }
    }

    /**
     * Key of one command-line request, holding the command strings and the back-list strings as
     * plain text; equality and hash use only the command list, so two keys differing only in their
     * back lists are equal.
     */
    static class CommandLineRequestKey implements Comparable<Object>, Key
    {

        final List<String> commandList;
        final List<String> backList;

        /**
         * Stores the text of each node's value in the order given; the node lists themselves are
         * not kept.
         */
        private CommandLineRequestKey(final List<SQLCharString> cmdList, final List<SQLCharString> backList)
        {
            this.commandList = new ArrayList<>();
            for (final SQLCharString cs : cmdList)
            {
                this.commandList.add(cs.value.toString());
            }
            this.backList = new ArrayList<>();
            for (final SQLCharString cs : backList)
            {
                this.backList.add(cs.value.toString());
            }
        }

        @Override
        public int compareTo(final Object o)
        {
            if (o instanceof CommandLineRequestKey)
            {
                final CommandLineRequestKey other = (CommandLineRequestKey) o;

                // Returns 0 only when both command lists are equal, and 1 otherwise; it tells
                // equal from unequal rather than giving a sort order.
                return this.commandList.equals(other.commandList) ? 0 : 1;
            }
            return -1;
        }

        @Override
        public int hashCode()
        {
            return this.commandList.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof CommandLineRequestKey)
            {
                return this.commandList.equals(((CommandLineRequestKey) obj).commandList);
            }
            return false;
        }

        @Override
        public String toString()
        {
            return Arrays.deepToString(this.commandList.toArray());
        }
    }

    /**
     * Data of one source: the attributes to request and, once data has arrived, the result set; a
     * null resultSet marks a request still pending, which processHTTPRequest relies on to detect
     * completion.
     */
    static class RequestData
    {

        Set<NSIdentifier> attributeList = new HashSet<>();
        NavigableResultSetImpl resultSet;

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder(this.attributeList.toString());
            sb.append("\n");
            sb.append(this.resultSet == null ? "NULL" : this.resultSet.toString());
            return sb.toString();
        }
    }

    /**
     * Pairs a UNION branch node with its evaluated rows; the node is kept so mergeUnionResult can
     * tell UNION ALL from plain UNION.
     */
    private static class UnionResult
    {

        NavigableResultSet result;
        SQLunionTable union;

        private UnionResult(final SQLunionTable union, final NavigableResultSet result)
        {
            this.union = union;
            this.result = result;
        }
    }

    /**
     * For HTTP requests, propInfo may contain <em>HTTP.content-type</em> or <em>HTTP.accept</em>.
     *
     * @param xmlHelper {@code XmlDocHelper} Xml-Helper
     * @param propInfo {@code Map<String,Object>} properties map
     */
    public SQLDataProviderAdapter(final XmlDocHelper xmlHelper, final Map<String, Object> propInfo)
    {
        this.xmlHelper = xmlHelper;
        this.propInfo = propInfo;
    }

    private MetaData getMetaData()
    {
        return this.metaData;
    }

    @Override
    public void setQueryTimeout(final int seconds) {};

    @Override
    public final void setTransformer(final SQLTransformer sqlTransformer)
    {
        this.processor = sqlTransformer;
    }

    @Override
    public XmlDocHelper getXmlDocHelper()
    {
        return this.xmlHelper;
    }

    static ObjectName convert2ObjectName(final NSIdentifier tableName)
    {
        return SQLUtils.convert2ObjectName(tableName);
    }

    /**
     * Evaluates every statement at nesting level 0 against the already filled request map and
     * returns one result per statement, in the same order.
     */
    List<NavigableResultSet> buildResultList(final Map<Key, RequestData> requestMap, final List<SelectStmt> selectList) throws SQLException
    {
        // The FINE log calls toString on every entry's result set, so with FINE enabled each
        // RequestData must already hold one.
        if (LOGGER.isLoggable(Level.FINE))
        {
            final StringBuilder sb = new StringBuilder("Response");
            sb.append("\n");
            for (final Map.Entry<Key, RequestData> entry : requestMap.entrySet())
            {
                sb.append("Key: ").append(entry.getKey().toString());
                sb.append("\n");
                sb.append("Value: ").append(entry.getValue().resultSet.toString());
            }
            LOGGER.fine(sb.toString());
        }
        final List<NavigableResultSet> l = new ArrayList<>();
        for (SelectStmt selectStmt : selectList)
        {
            l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
        }
        return l;
    }

    /**
     * Builds a result set with the given columns and wraps each MIB table entry in a proxy; values
     * are converted only when a column is read.
     */
    NavigableResultSetImpl getResultSet(final MibTable table, final List<Attribute> columnList) throws SQLException
    {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(columnList);
        rs.setProcessor(this.processor);
        for (final MibTableEntry entry : table.getEntryList())
        {
            rs.data.add(new MibTableEntryProxy(entry));
        }
        return rs;
    }

    /**
     * Adapts a MibTableEntry to the result-set entry interface; getObject looks up the column's
     * MIB syntax on the entry's table and converts the raw value with SQLUtils.convert2SQLType,
     * returning it through an unchecked cast to T.
     */
    private static class MibTableEntryProxy extends NavigableResultSet.AbstractEntry
    {

        private final MibTableEntry source;

        private MibTableEntryProxy(final MibTableEntry source) throws SQLException
        {
            this.source = source;
        }

        @Override
        public <T> T getObject(final String columnName, final Class<T> type) throws SQLException
        {
            final Syntax syntax = this.source.getMibTable().getAttribute(columnName).getSyntax();
            return (T) SQLUtils.convert2SQLType(this.source.getValue(columnName), syntax);
        }

        @Override
        public String toString()
        {
            final StringBuilder buf = new StringBuilder();
            for (ObjectType name : this.source.getMibTable().getAttributes())
            {
                buf.append(this.source.getValue(name.getName()));
                buf.append("\n");
            }
            return buf.toString();
        }

        /**
         * Counts the attributes the table defines, whatever values the entry holds.
         */
        @Override
        public int size()
        {
            return this.source.getMibTable().getAttributes().length;
        }
    }

    /**
     * Collects the base table's attributes for one statement: select-list columns of the FROM
     * table, every column on a star request, and WHERE columns that metaData confirms as children;
     * then it registers requests for WHERE subqueries and UNION branches. Additions go into the
     * set returned by getAttributeList and are never stored back, so they take effect through that
     * set belonging to the map entry.
     */
    void createSingleBaseTableRequest(final SelectStmt selectStmt, final TableName name, final Map<Key, RequestData> requestMap) throws
            SQLException
    {
        // Add base attributes
        final Set<NSIdentifier> attributeList = this.metaData.getAttributeList(name, requestMap);

        // Only select-list columns that belong to the FROM table are added here; columns of joined
        // tables are gathered by the join methods.
        for (final Attribute s : selectStmt.getAttributeList())
        {
            if (s.isPartOfTable(selectStmt.getFrom()))
            {
                attributeList.add(new NSIdentifier(s.getNamespace(), s.getColumnName()));
            }
        }
        // Add all base columns for star request
        if (selectStmt.isStarRequest())
        {
            attributeList.addAll(this.metaData.getAllChilds(name.getNameNS()));
        }
        // The HashSet removes duplicate WHERE variables. Unqualified columns and those qualified
        // with the FROM identifier are re-qualified with the table's own name, so an alias such as
        // t.id is checked as the real table's column, and metaData adds it only if that table has
        // such a child.
        for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere())))
        {
            if (!on.isTableNameSet()
                    || on.getTableName().equals(selectStmt.getFrom().getIdentifier()))
            {
                on = new ColumnName(on.getColumnName(), selectStmt.getFrom().getObjectName().getName());
                this.metaData.add2AttributeListIfChild(selectStmt.getFrom(), on, attributeList);
            }
        }
        // Subqueries inside WHERE need their own source requests, registered in the same map.
        createExpressionRequest(selectStmt.getWhere(),requestMap);

        // Each UNION branch is a complete statement with its own sources.
        for (final SQLunionTable union : selectStmt.getUnionList())
        {
            createSingleQueryRequest(selectStmt.getSelect(union), requestMap);
        }
    }

    /**
     * For each FULL OUTER JOIN table, requests the select-list columns and the WHERE columns that
     * are qualified with that table, all in the joined table's namespace.
     */
    private void createSingleFullOuterJoinRequest(final SelectStmt selectStmt, final Map<Key, RequestData> requestMap) throws SQLException
    {
        for (final SQLfullOuterJoin fo : selectStmt.getFullOuterJoin())
        {
            final TableName foName = selectStmt.getName(fo);
            final Set<NSIdentifier> attributeList = this.metaData.getAttributeList(foName, requestMap);
            for (final Attribute s : selectStmt.getAttributeList())
            {
                if (s.isPartOfTable(foName))
                {
                    attributeList.add(new NSIdentifier(foName.getObjectName().getNamespace(), s.getColumnName()));
                }
            }

            // Only qualified WHERE columns are matched here; unqualified ones are assigned to the
            // base table by createSingleBaseTableRequest.
            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere())))
            {
                if (on.isTableNameSet())
                {
                    if (foName.hasName(on.getTableName()))
                    {
                        attributeList.add(new NSIdentifier(foName.getObjectName().getNamespace(), on.getColumnName()));
                    }
                }
            }
        }

    }

    /**
     * For each conditional join, requests the joined table's select-list columns and sorts every
     * ON-condition column into one of three owners: the joined table, the base table, or another
     * joined table named by its qualifier. Star requests, natural joins, qualified WHERE columns
     * and subqueries inside the ON condition are handled per join as well.
     */
    private void createSingleLeftJoinRequest(final SelectStmt selectStmt, final TableName baseName,
            final Map<Key, RequestData> requestMap) throws SQLException
    {

        // Shared across all joins, so a base-table column named in several ON conditions is added
        // to the base request once.
        final HashSet<ColumnName> refTableQueryAttributes = new HashSet<>();
        for (SQLjoined_table cj : selectStmt.getConditionalJoins())
        {
            final TableName n = selectStmt.getName(cj);
            final SQLsearch_condition onCondition = SelectStmt.getOnCondition(cj);
            // Add attributes which are requested from the Select-Statement
            final Set<NSIdentifier> attributeList = this.metaData.getAttributeList(n, requestMap);
            for (final Attribute s : selectStmt.getAttributeList())
            {
                if (s.isPartOfTable(n))
                {
                    attributeList.add(s.getFullyQualifiedName());
                }
            }
            //examine the search-condition
            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(onCondition)))
            {
                // Example for base a and LEFT JOIN b ON b.id = a.id: b.id lands here and is added
                // to b's attributes, while a.id takes the next branch.
                if (on.isTableNameSet() && n.hasName(on.getTableName()))
                {
                    attributeList.add(new NSIdentifier(n.getObjectName().getNamespace(), on.getColumnName()));
                }
                else if (on.getTableName() == null || baseName.hasName(on.getTableName()))
                {
                    on = new ColumnName(on.getColumnName(), baseName.getName());
                    // Skip columns which were already added and alias columns
                    if (!refTableQueryAttributes.contains(on))
                    {

                        // Alias columns come from the select list, not from the source, so they
                        // are not requested from the base table.
                        if (!(selectStmt.isAliasColumn(on)))
                        {
                            this.metaData.getAttributeList(baseName, requestMap)
                                    .add(new NSIdentifier(selectStmt.getFrom().getObjectName().getNamespace(), on.
                                            getColumnName()));
                            refTableQueryAttributes.add(on);

                        }
                    }
                }
                else
                {
                    // The qualifier names a different joined table; the column is added to the
                    // first join whose name equals it, and ignored if none does.
                    for (final SQLjoined_table cj1 : selectStmt.getConditionalJoins())
                    {
                        final TableName cj1Name = selectStmt.getName(cj1);
                        if (cj1Name.getName().equals(on.getTableName()))
                        {
                            this.metaData.getAttributeList(cj1Name, requestMap)
                                    .add(new NSIdentifier(cj1Name.getObjectName().getNamespace(), on.getColumnName()));
                            break;
                        }
                    }
                }
            }
            // Star request: add all columns of the joined table
            if (selectStmt.isStarRequest())
            {
                // A star request needs every column of the joined table, not only those named in
                // the statement.
                this.metaData.addAttributes2Map(n, requestMap);
            }

            // A natural join compares the columns both tables share, so metaData adds those shared
            // columns to the requests.
            if (SelectStmt.isNaturalJoin(cj))
            {
                final TableName cjName = selectStmt.getName(cj);
                this.metaData.addNaturalJoinAttributes2Map(cjName, baseName, requestMap);

            }
            // Add columns of the joined table used in the WHERE clause
            for (ColumnName on : new HashSet<>(SQLUtils.getVariables(selectStmt.getWhere())))
            {
                if (on.isTableNameSet()
                        && n.hasName(on.getTableName()))
                {
                    attributeList.add(new NSIdentifier(n.getObjectName().getNamespace(), on.getColumnName()));
                }
            }
            //analyze expression columns
            createExpressionRequest(onCondition, requestMap);

        }

    }

    /**
     * A null expression adds nothing. Otherwise each SELECT found below the expression becomes a
     * SelectStmt with the alias "internal" and is requested recursively, which also covers the
     * subqueries nested inside it.
     */
    private void createExpressionRequest(final SQLsearch_condition expression, final Map<Key, RequestData> requestMap) throws SQLException
    {
        if (expression != null)
        {
            final List<SQLselect> subqueryList = new ArrayList<>();
            SQLUtils.getAllChilds(expression, SQLselect.class, subqueryList, SQLselect.class);
            for (final SQLselect selectNode : subqueryList)
            {
                final SelectStmt select = new SelectStmt(getMetaData(), this.xmlHelper, null, selectNode, "internal");
                createSingleQueryRequest(select, requestMap);
            }
        }

    }

    /**
     * Registers every source a statement needs. The first match decides the path: a view requests
     * only its underlying select; a pivot requests its base select and optional second select; a
     * derived table requests its inner select and then joins against it; a statement with FROM
     * requests base table, joins and column subqueries; one without FROM requests only unions and
     * column subqueries. HTTP and command-line sources are checked afterwards on every path.
     */
    void createSingleQueryRequest(final SelectStmt selectStmt, final Map<Key, RequestData> requestMap) throws SQLException
    {
        final SelectStmt viewSelect = selectStmt.getViewSelect();
        final SelectStmt pivotQuery = selectStmt.getPivotSelect();
        final SelectStmt derivedTableQuery = selectStmt.getDerivedTableSelectStmt();
        // Used here only to test whether a FROM clause exists; getFrom supplies the value actually
        // used.
        TableName baseTableName = selectStmt.getFromWithoutCheck();

        if (viewSelect != null)
        {
            // The view's outer clauses are applied later by computeFilteredViewSelect and need no
            // sources of their own.
            createSingleQueryRequest(viewSelect, requestMap);
        }
        else
        {
            if (pivotQuery != null)
            {
                createSingleQueryRequest(pivotQuery, requestMap);
                final SelectStmt pivot2Select = selectStmt.getPivot2Select();
                if (pivot2Select != null)
                {
                    createSingleQueryRequest(pivot2Select, requestMap);
                }
            }
            else
            {
                if (derivedTableQuery != null)
                {
                    // The inner select is registered first; the joins then use the derived table's
                    // own FROM table as their base.
                    createSingleQueryRequest(derivedTableQuery, requestMap);
                    createSingleFullOuterJoinRequest(selectStmt, requestMap);
                    createSingleLeftJoinRequest(selectStmt, derivedTableQuery.getFrom(), requestMap);
                }
                else
                {
                    if (baseTableName != null)
                    {
                        baseTableName = selectStmt.getFrom();
                        createSingleBaseTableRequest(selectStmt, baseTableName, requestMap);

                        createSingleFullOuterJoinRequest(selectStmt, requestMap);
                        createSingleLeftJoinRequest(selectStmt, baseTableName, requestMap);

                        if (selectStmt.containsColumnSelect())
                        {
                            for (final SQLselect sWrapper : selectStmt.getColummSelectWrapperList())
                            {
                                createSingleQueryRequest(new SelectStmt(getMetaData(), this.xmlHelper, null, sWrapper, null), requestMap);
                            }
                        }
                    }
                    else
                    {   // Query of the form: SELECT 1; UNION SELECT 3;
                        // Without FROM the statement has no table of its own, e.g. SELECT 1 UNION
                        // SELECT 3, so only union branches and column subqueries contribute
                        // requests.
                        for (final SQLunionTable union : selectStmt.getUnionList())
                        {
                            createSingleQueryRequest(selectStmt.getSelect(union), requestMap);
                        }
                        if (selectStmt.containsColumnSelect())
                        {
                            for (final SQLselect sWrapper : selectStmt.getColummSelectWrapperList())
                            {
                                createSingleQueryRequest(new SelectStmt(getMetaData(), this.xmlHelper, null, sWrapper, null), requestMap);
                            }
                        }
                    }
                }
            }
        }
        // Test, whether an HTTP request must be transferred
        final List<SQLhttp> httpNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttp.class);
        final List<SQLhttppost> httppostNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttppost.class);

        if (httpNodeList.size() == 1)
        {
            final SQLhttp httpNode = httpNodeList.get(0);
            final SQLurl urlNode = (SQLurl) httpNode.jjtGetChild(0);
            addToMap(requestMap, new HTTPRequestKey(urlNode.jjtGetValue().
                    toString(), httpNode), new RequestData());
        }
        // For a POST, child 0 is the URL and child 1 the request body.
        if (httppostNodeList.size() == 1)
        {
            final SQLhttppost httppostNode = httppostNodeList.get(0);
            final SQLurl urlNode = (SQLurl) httppostNode.jjtGetChild(0);
            final SQLCharString content = (SQLCharString) httppostNode.jjtGetChild(1);
            addToMap(requestMap, new HTTPRequestKey(urlNode.jjtGetValue().toString(), httppostNode, content),
                    new RequestData());
        }

        // Test, whether a Command Line must be transferred
        final List<SQLcommandline> commandLineList = SQLUtils.getList(selectStmt.getRootNode(), SQLcommandline.class);
        // A command line is registered only when exactly one such node exists. Its command strings
        // are collected from the node, with the back list gathered separately from the first
        // back-list node, or left empty when there is none.
        if (commandLineList.size() == 1)
        {
            final SQLcommandline commandLine = commandLineList.get(0);
            final List<SQLCharString> charStringList = new ArrayList<>();
            SQLUtils.getAllChilds(commandLine,SQLCharString.class,charStringList,SQLbackList.class);
            final List<SQLbackList> backList = SQLUtils.getList(commandLine,SQLbackList.class);
            final List<SQLCharString> backStringList = backList.isEmpty() ? Collections.emptyList():SQLUtils.getList(backList.get(0),SQLCharString.class);
            addToMap(requestMap, new CommandLineRequestKey(charStringList, backStringList), new RequestData());
        }
    }

    /**
     * A plain put: a key equal to one already present replaces the earlier RequestData.
     */
    static <T> void addToMap(final Map<Key, RequestData> l, final Key key, final RequestData data)
    {
        l.put(key, data);
    }

    /**
     * True as soon as any entry asks for attributes; HTTP and command-line entries are created
     * with empty attribute sets, so a map holding only those yields false.
     */
    final boolean isMopsRequest(final Map<Key, RequestData> requestMap)
    {
        for (final RequestData data : requestMap.values())
        {
            if (!data.attributeList.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * No-op here; nothing is evaluated and the callback is never called.
     */
    @Override
    public void executeQuery(final List<SelectStmt> selectStmt, final MibStatement.SelectCB cb) throws SQLException
    {
    }

    /**
     * No-op here; DML statements are neither executed nor reported.
     */
    @Override
    public void execute(List<DMLStmt> dmlStmtList, final MibStatement.DmlCB cb) throws SQLException
    {
    }

    void setMetaData(final MetaData metaData)
    {
        this.metaData = metaData;
    }

    @Override
    @GwtIncompatible
    public void close() throws Exception
    {
    }

    /**
     * Reports success through the scheduler's deferred queue instead of calling the callback
     * before this method returns.
     */
    @Override
    public void close(final AsyncCallback<Void> cb)
    {
        Scheduler.get().scheduleDeferred(new OkRunnable(cb));
    }

    /**
     * Returns false for a null list; otherwise a linear search by equals.
     */
    private static boolean isChild(final String a, final List<String> children)
    {
        if (children == null)
        {
            return false;
        }
        for (final String s : children)
        {
            if (a.equals(s))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects and filters the rows of an evaluated view for the outer statement. A star request
     * takes its columns from the view result's metadata (1-based indexes, each with its label and
     * type); otherwise the outer select's columns are used. Aggregate queries go to the aggregator
     * instead of the row copy below.
     */
    private NavigableResultSetImpl computeFilteredViewSelect(final SelectStmt select, NavigableResultSetImpl resultSet) throws SQLException
    {
        List<Attribute> attributeList = new ArrayList<>();
        if (select.isStarRequest())
        {
            final ResultMetaData md = resultSet.getMetaData();
            for (int colIndex = 1; colIndex <= md.getColumnCount(); colIndex++)
            {
                final Attribute attr = Attribute.createWithName(md.getColumnLabel(colIndex));
                attr.setType(md.getColumnType(colIndex));
                attributeList.add(attr);
            }
        }
        else
        {
            attributeList = select.getColumnsAsAttributes();
        }
        LOGGER.finest("Base\n" + resultSet.toDebugString());
        final NavigableResultSetImpl constraintResultSet;
        if (select.isAggregatorQuery())
        {
            constraintResultSet = select.getAggregator().computeAggregationResult(resultSet, select, null);
        }
        else
        {
            constraintResultSet = new NavigableResultSetImpl(attributeList);
            constraintResultSet.setProcessor(this.processor);
            // getEntryList yields only the rows that satisfy the outer WHERE clause.
            for (final NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(), null))
            {
                final NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();
                if (select.isStarRequest())
                {
                    // Star rows copy values by column name, matching the attributes built from the
                    // view metadata above.
                    for (final Attribute a : attributeList)
                    {
                        final String columnName = a.getColumnName();
                        final Object value = entry.get(columnName);
                        newEntry.setValue(columnName, value);
                    }
                }
                else
                { // ColumnList
                    // Column-list rows are filled by position, so the n-th select column lands in
                    // result column n.
                    int colIndex = 1;
                    for (final Column col : select.getColumns())
                    {
                        newEntry.setValue(colIndex++, col.getValue(entry));
                    }
                }
            }
        }
        LOGGER.finest("Result\n" + constraintResultSet.toDebugString());
        return constraintResultSet;
    }

    /**
     * Evaluates only the first statement, wraps its result in a one-element list and passes it to
     * onOk; an SQLException propagates to the caller and the callback is not called.
     */
    final void processLocalRequest(final Map<Key, RequestData> requestMap, final List<SelectStmt> selectList,
            final MibStatement.SelectCB callback) throws SQLException
    {
        final List<NavigableResultSet> l = new ArrayList<>();
        l.add(processLocalRequest(requestMap, selectList));
        callback.onOk(l);
    }

    /**
     * Uses only the first statement of the list; an empty list fails with
     * IndexOutOfBoundsException.
     */
    final NavigableResultSet processLocalRequest(final Map<Key, RequestData> requestMap,
            final List<SelectStmt> selectList)
            throws SQLException
    {
        return evaluateSingleQueryResponse(0, selectList.get(0), null, requestMap);
    }

    /**
     * Sends one asynchronous request per map key; every key must be an HTTPRequestKey or the cast
     * fails. Each response stores its result set in the shared map and then checks every entry, so
     * only the response that fills the last empty slot evaluates the statements and calls onOk.
     * Each failed request calls onFailure separately.
     */
    final void processHTTPRequest(final Map<Key, RequestData> requestMap, final List<SelectStmt> selectList,
            final MibStatement.SelectCB callback, final ClientChannel channel, final Map<String, Object> propInfo) throws SQLException
    {
        for (final Object o : requestMap.keySet())
        {
            final HTTPRequestKey key = (HTTPRequestKey) o;
            final HttpTunnelMessage msg = getTunnelMessage(key, propInfo);
                channel.sendRequest(msg, new RequestCallback()
                {
                    @Override
                    public void onResponseReceived(final Request request, final Response response)
                    {
                        try
                        {
                            // The response's MIB message is cast to HttpTunnelMessage and parsed
                            // into rows by HTTPResultSet.
                            final HTTPResultSet resultSet = new HTTPResultSet((HttpTunnelMessage) response.getMibMessage());
                            LOGGER.fine("Result\n" + resultSet.toDebugString());
                            requestMap.get(key).resultSet = resultSet;
                            // A null resultSet means that request has not been answered yet.
                            boolean allReceived = true;
                            for (final RequestData v : requestMap.values())
                            {
                                if (v.resultSet == null)
                                {
                                    allReceived = false;
                                }
                            }
                            if (allReceived)
                            {
                                final List<NavigableResultSet> l = new ArrayList<>();
                                for (final SelectStmt select : selectList)
                                {
                                    l.add(evaluateSingleQueryResponse(0, select, null, requestMap));
                                }
                                callback.onOk(l);
                            }
                        }
                        catch (SQLException ex)
                        {
                            callback.onFailure(ex);
                        }
                    }

                    @Override
                    public void onError(final Request request, final Exception exception)
                    {
                        SQLDataProviderAdapter.this.callOnFailure(exception, callback);
                    }
                });
        }
    }

    /**
     * Blocking form of processHTTPRequest: requests are sent one after another, the first failure
     * ends the method with an SQLException without sending the rest, and the statements are
     * evaluated once all answers are stored.
     */
    @GwtIncompatible
    final List<NavigableResultSet> processHttpRequest(final Map<Key, RequestData> requestMap, final List<SelectStmt> selectList,
            final ClientChannel channel, final Map<String, Object> propInfo) throws SQLException
    {
        final List<NavigableResultSet> l = new ArrayList<>();
        for (final Object o : requestMap.keySet())
        {
            final HTTPRequestKey key = (HTTPRequestKey) o;
            final HttpTunnelMessage sendMsg = getTunnelMessage(key, propInfo);
            final MibMessage rcvMsg = sendAndReceive(channel, sendMsg);
            final HTTPResultSet resultSet = createHttpResultSet(rcvMsg);
            LOGGER.log(Level.FINE,"Result\n{0}", resultSet.toString());
            requestMap.get(key).resultSet = resultSet;
        }
        for (final SelectStmt select : selectList)
        {
            l.add(evaluateSingleQueryResponse(0, select, null, requestMap));
        }
        return l;
    }

    /**
     * Rebuilds an HttpTunnelMessage from the received message's raw data; an IOException while
     * parsing is rethrown as SQLException.
     */
    private static HTTPResultSet createHttpResultSet(final MibMessage rcvMsg) throws SQLException
    {
        try
        {
            return new HTTPResultSet(new HttpTunnelMessage(rcvMsg.getData()));
        }
        catch (IOException ex)
        {
            throw new SQLException(ex);
        }
    }

    /**
     * Maps transfer failures to SQL exceptions: HTTP 401 gives
     * SQLInvalidAuthorizationSpecException with state 28000, 429 and 503 give
     * SQLTransientConnectionException with 28M01 and 28M02, a closed connection gives
     * SQLNonTransientConnectionException with 08M13, and anything else is wrapped in a plain
     * SQLException. Exceptions thrown inside the first catch are not caught by the catch below it,
     * so these mapped types reach the caller.
     */
    @GwtIncompatible
    static MibMessage sendAndReceive(final ClientChannel connection, final HttpTunnelMessage msg) throws SQLException
    {
        try
        {
            LOGGER.fine("Send: " + msg);
            return connection.sendAndReceive(msg);
        }
        catch (TransferException e)
        {
            // A TransferException without a type cannot be classified and is wrapped as is.
            if (null == e.type)
            {
                throw new SQLException(e);
            }
            switch (e.type)
            {
                case HTTP_ERROR:
                    switch (e.httpStatusCode)
                    {
                        case 401:
                            throw new SQLInvalidAuthorizationSpecException("", "28000");
                        case 429:
                            throw new SQLTransientConnectionException("", "28M01");
                        case 503:
                            throw new SQLTransientConnectionException("", "28M02");
                        default:
                            throw new SQLException(e);
                    }
                case NOT_CONNECTED:
                    throw new SQLNonTransientConnectionException("Connection is closed", "08M13");
                default:
                    throw new SQLException(e);
            }
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    @GwtIncompatible
    static MibMessage sendAndReceive(final ClientChannel connection, final String data) throws SQLException
    {
        // Wraps the text into a message with SQLMopsDataProvider.createMopMessage and applies the
        // same error mapping as the overload above.
        return sendAndReceive(connection, SQLMopsDataProvider.createMopMessage(data));
    }
    
    /**
     * Evaluates one statement against the filled request map, dispatching to the view, pivot or
     * general path, and then applies ORDER BY. level counts nesting depth for logging and grows by
     * one for each nested statement; outerEntry is the enclosing query's current row, used by
     * correlated subqueries and null at the top.
     */
    NavigableResultSetImpl evaluateSingleQueryResponse(final int level,
            final SelectStmt select, final NavigableResultSet.Entry outerEntry,
            final Map<Key, RequestData> requestMap) throws SQLException
    {
            LOGGER_PROCESSING.finer(() -> "ENTRY: Level " + level + "\nStatement: " + select.toString());
            final NavigableResultSetImpl resultSet;
            if (select.isViewSelect())
            {
                resultSet = evaluateViewResultSet(level, select, requestMap);
            }
            else if (select.isPivotQuery())
            {
                resultSet = evaluatePivotResultSet(level, select, requestMap, outerEntry);
            }
            else
            {
                resultSet = evaluateOtherResultSet(level, select, requestMap, outerEntry);
            }
            // Sorting runs on every level, so nested results and union branches are ordered by
            // their own ORDER BY clauses.
            sortByOrderClause(select, resultSet);
            LOGGER_PROCESSING.finer(()-> "RETURN: Level " +level +"\n" + resultSet.toDebugString());
            return resultSet;
    }

    /**
     * Sorts the rows by the keys of the ORDER BY clause, if any: each key names a result column,
     * ascending unless DESC is given. Nulls come first; numbers compare by value, byte arrays
     * unsigned byte by byte, other values by their natural order or else their text.
     */
    private static void sortByOrderClause(final SelectStmt select, final NavigableResultSetImpl resultSet) throws SQLException
    {
        final SQLorder_by_clause orderBy = select.getOrderBy();
        if (orderBy == null)
        {
            return;
        }
        // Keys are chained in clause order, each later key breaking ties of the earlier ones; for
        // ORDER BY a DESC, b, rows are compared by a reversed and then by b.
        final SQLsort_specification_list specList = SQLUtils.getDirectChild(orderBy, SQLsort_specification_list.class);
        Comparator<NavigableResultSet.Entry> order = null;
        for (int i = 0; i < specList.jjtGetNumChildren(); i++)
        {
            final SQLsort_specification spec = (SQLsort_specification) specList.jjtGetChild(i);
            final SQLsort_key key = SQLUtils.getDirectChild(spec, SQLsort_key.class);
            final String label = SQLUtils.getColumnName(SQLUtils.getDirectChild(key, SQLcolumn_name.class)).getName();
            // The key must name a column of the evaluated result, not a source column; otherwise a
            // syntax error with the ORDER_BY_COLUMN_MISSING vendor code is thrown.
            if (!resultSet.getMetaData().hasColumnName(label))
            {
                throw new SQLSyntaxErrorException("Unknown column '" + label + "' in order clause", "",
                        VendorCodeError.Error.ORDER_BY_COLUMN_MISSING.getCode());
            }
            final int column = resultSet.getMetaData().getColumnIndex(label);
            final SQLordering_specification ordering = SQLUtils.getDirectChild(spec, SQLordering_specification.class);
            // The index is resolved once per key, and rows are compared by the value in that
            // column.
            Comparator<NavigableResultSet.Entry> byKey = (a, b) -> compareValues(a.getObject(column), b.getObject(column));
            // Only the exact lower-case value desc reverses a key; a missing ordering node means
            // ascending.
            if (ordering != null && "desc".equals(ordering.jjtGetValue()))
            {
                byKey = byKey.reversed();
            }
            order = order == null ? byKey : order.thenComparing(byKey);
        }
        resultSet.data.sort(order);
    }

    /**
     * Total order used by ORDER BY. Nulls sort first: compareValues(null, 5) is -1 and
     * compareValues(5, null) is 1. Numbers compare as BigDecimal of their text, so Integer 2 and
     * Double 2.0 are equal. Byte arrays compare unsigned, so {0x7F} sorts before {(byte) 0x80}.
     * Other values use their natural order only when both have the same class; otherwise their
     * texts are compared, so the string "10" sorts before the integer 9.
     */
    private static int compareValues(final Object a, final Object b)
    {
        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number)
        {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof byte[] && b instanceof byte[])
        {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a instanceof Comparable && a.getClass().equals(b.getClass()))
        {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Picks the row source for statements that are neither views nor pivots (derived table, HTTP,
     * command line, or base table or local values) and then runs postProcessing on it.
     */
    private NavigableResultSetImpl evaluateOtherResultSet(int level, SelectStmt select, Map<Key, RequestData> requestMap, NavigableResultSet.Entry outerEntry) throws SQLException
    {
        NavigableResultSetImpl resultSet;
        if (select.isDerivedTableSelectStmt())
        {
            resultSet = evaluateDerivedQueryResultSet(level, select, requestMap);
        }
        else if (select.isHTTP())
        {
            resultSet = evaluateHTTPResultSet(select, requestMap);
        }
        else if (select.isCommandLine())
        {
            resultSet = evaluateCommandLineResultSet(select, requestMap);
        }
        else
        {
            resultSet = evaluateBaseTableResultSet(select, requestMap);
        }
        return postProcessing(level,select,requestMap,resultSet,outerEntry);
    }

    /**
     * Statements with JSON or XML processing are returned unchanged, since their source methods
     * already produced the final columns. Otherwise the steps run in this order: lateral cross
     * join, merging of unions and joins (skipped when json_array_elements is present), and then
     * either aggregation or column subqueries followed by filtering and projection.
     */
    private NavigableResultSetImpl postProcessing(int level, SelectStmt select, Map<Key, RequestData> requestMap, NavigableResultSetImpl resultSet, NavigableResultSet.Entry outerEntry) throws SQLException
    {
        if (!select.containsJsonOrXMLProcessing())
        {
            SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();
            if (crossJoinLateralNode != null)
            {
                resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
            }
            if (!select.contains(SQLjson_array_elements_function.class))
            {
                resultSet = mergeReferencedTables(level, select,outerEntry,requestMap,resultSet);
            }
            // Handle GROUP BY
            if (select.isAggregatorQuery())
            {
                resultSet = select.getAggregator().computeAggregationResult(resultSet, select, outerEntry);
            }
            else
            {
                // Process sub-selects used as columns
                if (select.containsColumnSelect())
                {
                    resultSet = computeColumnSelect(level,select, resultSet, requestMap);
                }
                resultSet = computeFilteredResultSet(select, resultSet, requestMap);
            }
        }
        return resultSet;
    }

    /**
     * The underlying view select is evaluated one level deeper without an outer row, and the outer
     * statement is then applied by computeFilteredViewSelect. The FINEST message finds its own
     * line number through a stack trace only when that level is enabled, because the message is
     * built in a lambda.
     */
    private NavigableResultSetImpl evaluateViewResultSet(final int level, final SelectStmt select, final Map<Key, RequestData> requestMap) throws SQLException
    {
        final SelectStmt viewSelect = select.getViewSelect();
        NavigableResultSetImpl resultSet = evaluateSingleQueryResponse(level + 1, viewSelect, null, requestMap);
        LOGGER.finest(()->"Base result (Line:" + new RuntimeException().getStackTrace()[0].getLineNumber() + "): " +resultSet.toDebugString());

        return computeFilteredViewSelect(select, resultSet);
    }

    /**
     * Takes the first key of the map as the HTTP request, so that key must be an HTTPRequestKey or
     * the cast fails. Only one follow-up step runs: a lateral cross join comes first, then
     * json_to_recordset, then json_typeof, then json_each, then xmldata. With none of them, the
     * inner result is returned.
     */
    private NavigableResultSetImpl evaluateHTTPResultSet(final SelectStmt select, final Map<Key, RequestData> requestMap) throws SQLException
    {
        NavigableResultSetImpl resultSet;
        // The first key in the map's iteration order is used; with one HTTP source per query that
        // is the only key.
        final HTTPRequestKey name = (HTTPRequestKey) (requestMap.keySet().iterator().next());
        // Projects the raw HTTP row through the select that directly contains the HTTP call,
        // giving a single row.
        resultSet = getInnerResultSet(requestMap.get(name).resultSet, select);
        final SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();

        final List<SQLjson_to_recordset_function> json2RecordsetList = SQLUtils.getList(select.getRootNode(),
                SQLjson_to_recordset_function.class);
        final List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(),
                SQLjson_typeof.class);
        final List<SQLxmldata> xmlDataList = SQLUtils.getList(select.getRootNode(), SQLxmldata.class);

        if (crossJoinLateralNode != null)
        {
            //evaluates only the crossJoinLateralNode
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        }
        else if (json2RecordsetList.size() == 1)
        {
            //SQLselect_list/select_sublist(derived_column/value_expression/json_to_recordset_function)
            final SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(json2RecordsetList.get(0),SQLvalue_expression.class);
            // The function's argument is evaluated on the first row and must yield a JSON array
            // whose elements are objects; each object becomes one row of the columns declared in
            // the statement.
            final JsonStructure jsonData = (JsonStructure) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
            resultSet = new NavigableResultSetImpl(createMetaData(select));
            // Transfer the JsonArray to a result set
            initDataFromJsonArray(resultSet, (JsonArray) jsonData);
        }
        else if (jsonTypeofList.size() == 1)
        {
            //SQLselect_list/select_sublist(derived_column/value_expression/json_typeof)
            final SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(jsonTypeofList.get(0),SQLvalue_expression.class);
            // The argument must evaluate to a JsonObject, so the single result row holds the text
            // object.
            final JsonObject jsonData = (JsonObject) new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
            resultSet = new NavigableResultSetImpl(createMetaData(select));
            // Transfer the JSON value type to a result set
            initDataForJsonTypeof(resultSet,  jsonData);
        }
        else if (SQLUtils.getList(select.getRootNode(), SQLjson_each.class).size() == 1)
        {
            // The first child of json_each must be the value expression; each member of the
            // evaluated object becomes a key/value row.
            final SQLjson_each jsonEach = SQLUtils.getList(select.getRootNode(), SQLjson_each.class).get(0);
            final JsonObject jsonData = (JsonObject) new Expression(resultSet.getFirstEntry()).evaluateValueExpression((SQLvalue_expression) jsonEach.jjtGetChild(0));
            resultSet = new NavigableResultSetImpl(createMetaData(select));
            initDataForJsonEach(resultSet, jsonData);
        }
        else if (xmlDataList.size() == 1)
        {
            resultSet = processXmlData(select, resultSet, xmlDataList);
        }
        return resultSet;
    }

    /**
     * Command-line counterpart of evaluateHTTPResultSet: the first map key must be a
     * CommandLineRequestKey. A lateral cross join has priority; otherwise textarea_to_recordset or
     * xmldata shapes the rows when the statement holds exactly one such node, and the projected
     * inner row is returned when it holds neither.
     */
    private NavigableResultSetImpl evaluateCommandLineResultSet(final SelectStmt select, final Map<Key,RequestData> requestMap) throws SQLException
    {
        NavigableResultSetImpl resultSet;
        final CommandLineRequestKey name = (CommandLineRequestKey) (requestMap.keySet().iterator().next());
        resultSet = getInnerResultSet(requestMap.get(name).resultSet, select);
        final SQLcross_join_lateral crossJoinLateralNode = select.getCrossJoinLateral();

        if(crossJoinLateralNode != null)
        {
            //evaluates only the crossJoinLateralNode
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        }
        else if (crossJoinLateralNode != null)
        {
            //evaluates only the crossJoinLateralNode
            resultSet = computeCrossJoinLateral(crossJoinLateralNode, select, resultSet);
        }
        else
        {
            final List<SQLtextarea_to_recordset_function> textAreaToRecordset = SQLUtils.getList(select.getRootNode(),
                    SQLtextarea_to_recordset_function.class);
            final List<SQLxmldata> xmlDataList = SQLUtils.getList(select.getRootNode(),
                     SQLxmldata.class);


            if (textAreaToRecordset.size() == 1)
            {
                //SQLselect_list/select_sublist(derived_column/value_expression/textarea_to_recordset_function)
                final SQLvalue_expression valueExpressionNode = SQLUtils.getDirectChild(textAreaToRecordset.get(0),SQLvalue_expression.class);
                // The evaluated argument must be a JSON array of objects, each becoming one row of
                // the declared record structure.
                final JsonStructure jsonData = (JsonStructure)
                new Expression(resultSet.getFirstEntry()).evaluateValueExpression(valueExpressionNode);
                resultSet = new NavigableResultSetImpl(createMetaData(select));
                // Transfer the JsonArray to a result set
                initDataFromJsonArray(resultSet, (JsonArray) jsonData);
            }
            else if (xmlDataList.size() == 1)
            {
                resultSet = processXmlData(select, resultSet, xmlDataList);
            }
        }
        return resultSet;
    }

    /**
     * Evaluates the first derived column of the statement's select list on the first row; the
     * value must be a DOM node. The rows are then taken from that node with the XPath settings of
     * the first xmldata node.
     */
    private NavigableResultSetImpl processXmlData(SelectStmt select,NavigableResultSetImpl resultSet,final List<SQLxmldata> xmlDataList) throws SQLException
    {
        final SQLquery_expression queryExpressionNode = select.getRootNode();
        final SQLselect_list selectListNode = SQLUtils.getDirectChild(queryExpressionNode,SQLselect_list.class);
        final SQLselect_sublist selectSubListNode = SQLUtils.getDirectChild(selectListNode,SQLselect_sublist.class);
        final SQLderived_column derivedColumnNode = SQLUtils.getDirectChild(selectSubListNode,SQLderived_column.class);
        final Object value = new Expression(resultSet.getFirstEntry())
                                    .evaluateDerivedColumn(derivedColumnNode);
        final org.w3c.dom.Node data = (org.w3c.dom.Node) value;
        resultSet = new NavigableResultSetImpl(createMetaData(select));
        // Transfer the XmlData to a result set

        initDataForXMLdata(xmlDataList.get(0), resultSet, data);

        return resultSet;
    }
    /**
     * Returns a one-row result holding the inner select's columns, computed from the first row of
     * the source only; a star request returns the source result set unchanged.
     */
    private NavigableResultSetImpl getInnerResultSet(NavigableResultSetImpl  resultSet,SelectStmt select) throws SQLException
    {
        NavigableResultSetImpl innerResultSet;
        final NavigableResultSetImpl.EntryImpl entry = (NavigableResultSetImpl.EntryImpl) resultSet.getFirstEntry();
        select = getInnerSelect(select);
        if (!select.isStarRequest())
        {
            innerResultSet = new NavigableResultSetImpl(select.getAttributes());
            final NavigableResultSetImpl.EntryImpl newEntry = innerResultSet.createAndAddEntry();
            int index = 1;
            for (final Column col : select.getColumns())
            {
                final Object value = col.getValue(entry);
                newEntry.setValue(index++, value);
            }
        }
        else
        {
            innerResultSet = resultSet;
        }
        return innerResultSet;
    }

    /**
     * Finds the select that directly encloses the single HTTP or command-line node; with no such
     * node, or with more than one, the statement is returned unchanged.
     */
    private SelectStmt getInnerSelect(SelectStmt selectStmt) throws SQLException
    {
        final List<SQLhttp> httpNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLhttp.class);
        final List<SQLcommandline> commandNodeList = SQLUtils.getList(selectStmt.getRootNode(), SQLcommandline.class);
        if (httpNodeList.size() == 1)
        {
            selectStmt = getInnerSelect(httpNodeList.get(0).parent, selectStmt);
        }
        else if (commandNodeList.size() == 1)
        {
            selectStmt = getInnerSelect(commandNodeList.get(0).parent, selectStmt);
        }
        return selectStmt;
    }

    /**
     * Walks a fixed chain of parents from the table name up to its SELECT node; each cast requires
     * exactly that grammar shape, and any other shape fails with ClassCastException. When the
     * SELECT sits in a derived table with a correlation name, e.g. FROM (SELECT ... FROM
     * http(...)) AS t, the alias becomes t. A parent that is not a table name leaves the statement
     * unchanged.
     */
    private SelectStmt getInnerSelect(Node parent, SelectStmt selectStmt) throws SQLException
    {
        String tableAlias = null;
        if (parent instanceof SQLtable_or_query_name)
        {
            final SQLtable_or_query_name tableOrQueryNameNode = (SQLtable_or_query_name) parent;
            final SQLtable_primary tablePrimaryNode = (SQLtable_primary) tableOrQueryNameNode.parent;
            final SQLtable_primary_or_joined_table tablePrimaryOrJoinedTableNode = (SQLtable_primary_or_joined_table) tablePrimaryNode.parent;
            final SQLtable_reference tableReferenceNode = (SQLtable_reference) tablePrimaryOrJoinedTableNode.parent;
            final SQLtable_reference_list tableReferenceListNode = (SQLtable_reference_list) tableReferenceNode.parent;
            final SQLfrom_clause fromClauseNode = (SQLfrom_clause) tableReferenceListNode.parent;
            final SQLtable_expression tableExpressionNode = (SQLtable_expression) fromClauseNode.parent;
            final SQLquery_expression queryExpressionNode = (SQLquery_expression) tableExpressionNode.parent;
            final SQLselect selectNode = (SQLselect) queryExpressionNode.parent;
            if (selectNode.parent instanceof SQLderived_table)
            {
                final SQLderived_table derivedTableNode = (SQLderived_table) selectNode.parent;
                {
                    if (derivedTableNode.jjtGetNumChildren() == 2)
                    {
                        final SQLcorrelation_name correlationNameNode = (SQLcorrelation_name) derivedTableNode.jjtGetChild(1);
                        tableAlias = correlationNameNode.jjtGetValue().toString();
                    }
                }
            }
            selectStmt = new SelectStmt(getMetaData(), this.xmlHelper, this.processor, selectNode,tableAlias);
        }
        return selectStmt;
    }

    /**
     * Metadata of one column, labelled json_object_keys; the two methods below build the
     * json_typeof column and the key/value pair for json_each the same way.
     */
    private static ResultMetaDataImpl createJsonObjectKeyMetaData() throws SQLException
    {
        return new ResultMetaDataImpl(Attribute.createFromAlias("json_object_keys"));
    }
    private static ResultMetaDataImpl createJsonTypeofMetaData() throws SQLException
    {
        return new ResultMetaDataImpl(Attribute.createFromAlias("json_typeof"));
    }

    private static ResultMetaDataImpl  createJsonEachMetaData() throws SQLException
    {
        return new ResultMetaDataImpl(Attribute.createFromAlias("key"),Attribute.createFromAlias("value"));
    }

    //Example: select from textarea_to_recordset($$bb,34$$) as x(b character,c integer);
    static ResultMetaDataImpl createRecordStructureMetaData(final SQLrecord_structure recordStructureNode) throws SQLException
    {
        final List<ResultMetaDataImpl.ColInfo> colList = new ArrayList<>();
        final String tableName = recordStructureNode.jjtGetValue().toString();

        Attribute attr;
        for (int i=0; i < recordStructureNode.jjtGetNumChildren(); i++)
        {
            final SQLcolumn column = (SQLcolumn) recordStructureNode.jjtGetChild(i);
            final String[] colInfo_ = (String[]) column.jjtGetValue();
            attr = Attribute.createWithTableName(colInfo_[0],tableName);
            attr.setType(colInfo_[1].toLowerCase());
            colList.add(new ResultMetaDataImpl.ColInfo(attr));
        }
        return new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));
    }

    /**
     * Each column's name is the name node's value or, when that is null, the text of its
     * char-string child; its type is the column node's value, lower-cased.
     */
    private static ResultMetaDataImpl createXmlMetaData(final SQLxml_columns recordStructureNode) throws SQLException
    {
        List<ResultMetaDataImpl.ColInfo> colList= new ArrayList<>();

        Attribute attr;
        for (int i = 0; i < recordStructureNode.jjtGetNumChildren(); i++)
        {
            final SQLxml_column columnNode = (SQLxml_column) recordStructureNode.jjtGetChild(i);
            final SQLxml_column_name colNameNode = (SQLxml_column_name) columnNode.jjtGetChild(0);
            attr = Attribute.createWithName(colNameNode.jjtGetValue() == null
                                                ? ((SQLCharString)  colNameNode.jjtGetChild(0)).jjtGetValue().toString()
                                                : colNameNode.jjtGetValue().toString());
            final String type = columnNode.jjtGetValue().toString();
            attr.setType(type.toLowerCase());
            colList.add(new ResultMetaDataImpl.ColInfo(attr));
        }
        return new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));
    }

    /**
     * The root's first child must be the select list. The first match decides the columns: xml
     * columns, record structure, json_each, json_typeof, json_object_keys, or else the select
     * columns with their aliases and types; any other first node of the list is reported as not
     * supported.
     */
    private static ResultMetaData createMetaData(SelectStmt select) throws SQLException
    {
            final List<ResultMetaDataImpl.ColInfo> colList = new ArrayList<>();
            final SQLselect_list selectList = (SQLselect_list) select.getRootNode().jjtGetChild(0);
            final SimpleNode node = (SimpleNode) selectList.jjtGetChild(0);

            final List<SQLxml_columns> xmlColumnList = SQLUtils.getList(select.getRootNode() ,
                                                                        SQLxml_columns.class);
            final List<SQLrecord_structure> recordStructureNodeList = SQLUtils.getList(select.getRootNode() ,
                                                                        SQLrecord_structure.class);
            final List<SQLjson_each> jsonEachNodeList = SQLUtils.getList(select.getRootNode(),SQLjson_each.class);

            final List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(),SQLjson_typeof.class);

            final List<SQLjson_object_keys> jsonObjectKeyList = SQLUtils.getList(select.getRootNode(),SQLjson_object_keys.class);

            final ResultMetaDataImpl metaData;

            if (xmlColumnList.size() == 1)
            {
                metaData = createXmlMetaData(xmlColumnList.get(0));
            }
            else if (recordStructureNodeList.size() == 1)
            {
                metaData = createRecordStructureMetaData(recordStructureNodeList.get(0));
            }
            else if (jsonEachNodeList.size() == 1)
            {
                metaData = createJsonEachMetaData();
            }
            else if (jsonTypeofList.size() == 1)
            {
                metaData = createJsonTypeofMetaData();
            }
            else if (jsonObjectKeyList.size() == 1)
            {
                metaData = createJsonObjectKeyMetaData();
            }
            else if (node instanceof SQLselect_sublist)
            {
               for (final Column column : select.getColumns())
                {
                    final Attribute attr = Attribute.createWithName(column.getAlias());
                    attr.setType(column.getType());
                    colList.add(new ResultMetaDataImpl.ColInfo(attr));
                }
                metaData = new ResultMetaDataImpl(colList.toArray(new ResultMetaDataImpl.ColInfo[colList.size()]));
            }
            else
            {
                throw new SQLFeatureNotSupportedException("Node not supported: " + node);
            }
            return metaData;
    }

    /**
     * Child 0 selects the function: textarea_to_recordset goes to processTextarea2Recordset, and
     * any other node is treated as json_to_recordset.
     */
    private NavigableResultSetImpl computeCrossJoinLateral(final SQLcross_join_lateral crossJoinLateralNode, final SelectStmt select,
            final NavigableResultSetImpl resultSet) throws SQLException
    {
        NavigableResultSetImpl newResultSet;
        final Node node = crossJoinLateralNode.jjtGetChild(0);
        if (node instanceof SQLtextarea_to_recordset_function)
        {
            newResultSet = processTextarea2Recordset(node, crossJoinLateralNode, resultSet);
        }
        else
        {
            newResultSet = processJson2Recordset(crossJoinLateralNode, resultSet);
        }
        return newResultSet;
    }

    /**
     * The function's value expression is evaluated on the first row, and the record structure in
     * child 1 defines the columns. Only a JSON array is accepted, giving one row per element; any
     * other JSON value raises SQLFeatureNotSupportedException.
     */
    private NavigableResultSetImpl processJson2Recordset(final SQLcross_join_lateral crossJoinLateralNode,
                                                                    NavigableResultSetImpl resultSet) throws SQLException
    {
        final SQLjson_to_recordset_function jsonToRecordSsetFunctionNode
                = (SQLjson_to_recordset_function) crossJoinLateralNode.jjtGetChild(0);
        final SQLvalue_expression valueExpressionNode
                = (SQLvalue_expression) jsonToRecordSsetFunctionNode.jjtGetChild(0);
        final SQLrecord_structure recordStructureNode
                = (SQLrecord_structure) crossJoinLateralNode.jjtGetChild(1);
        LOGGER.fine("Base Result\n" + resultSet.toString());
        final JsonStructure jsonData = (JsonStructure) new Expression(resultSet.getFirstEntry())
                .evaluateValueExpression(valueExpressionNode);
        resultSet = new NavigableResultSetImpl(createRecordStructureMetaData(recordStructureNode));
        // Transfer the JsonArray to a resultSet
        if (jsonData instanceof JsonArray)
        {
            initDataFromJsonArray(resultSet, (JsonArray) jsonData);
            final NavigableResultSetImpl fResultSet = resultSet;
            LOGGER.finest(()->"RecordResultSet\n" + fResultSet.toDebugString());
        }
        else
        {
            throw new SQLFeatureNotSupportedException();
        }
        return resultSet;
    }
    /**
     * Throws SQLFeatureNotSupportedException here; the method is package-private and not final, so
     * a subclass in this package can override it.
     */
    @SuppressWarnings("EmptyMethod")
    NavigableResultSetImpl processTextarea2Recordset(@SuppressWarnings("UnusedParameters") final Node node, 
                                
                            @SuppressWarnings("UnusedParameters") final SQLcross_join_lateral crossJoinLateralNode, 
                                    @SuppressWarnings("UnusedParameters") final NavigableResultSetImpl resultSet) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Builds the statement's output columns against the current result's metadata (all columns on
     * a star request, else the select list) and fills them either by expanding array values or by
     * WHERE filtering. Statements with JSON or XML processing are passed through unchanged.
     */
    private NavigableResultSetImpl computeFilteredResultSet(final SelectStmt select, NavigableResultSetImpl resultSet,
            final Map<Key, RequestData> requestMap) throws SQLException
    {

        if (!select.containsJsonOrXMLProcessing())
        {
            final List<Attribute> destAttributeList = new ArrayList<>();
            if (select.isStarRequest())
            {
                select.getAttributeListForStarRequest(destAttributeList, resultSet.getMetaData());
            }
            else
            {
                select.getAttributeList(destAttributeList, resultSet.getMetaData());
            }
            final NavigableResultSetImpl filteredResultSet = new NavigableResultSetImpl(destAttributeList);

            if (select.isJsonArrayFunction())
            {
                evaluateResultSetForJsonArray(resultSet, filteredResultSet, select);
            }
            else
            {
                filteredResultSet.setProcessor(this.processor);
                evaluateFilteredResultSet(resultSet, select, filteredResultSet, destAttributeList, requestMap);
            }
            resultSet = filteredResultSet;
        }

        LOGGER.finest("RETURN\n" + resultSet.toDebugString());

        return resultSet;
    }

    /**
     * Copies the rows that pass WHERE into the output. The adapter and request map are passed to
     * getEntryList so WHERE subqueries can be evaluated against the same sources. Star rows copy
     * values by label and column lists by position.
     */
    private void evaluateFilteredResultSet(final NavigableResultSetImpl resultSet, final SelectStmt select,
            final NavigableResultSetImpl constraintResultSet, final List<Attribute> l, final Map<Key, RequestData> requestMap) throws
            SQLException
    {
        int rowCount = 0;
        for (final NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(), null, this, requestMap))
        {
            final NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();

            if (select.isStarRequest())
            {
                for (final Attribute a : l)
                {
                    String columnLabel = a.getColumnLabel();
                    Object value = entry.get(columnLabel);
                    newEntry.setValue(columnLabel, value);
                }
            }
            else
            {    // ColumnList
                int colIndex = 1;
                for (final Column col : select.getColumns())
                {
                    ColumnName name = col.getColumnLabelAsColumnName();
                    Object result = entry.getObject(name);

                    // A list value that is not a JsonArray is spread over the rows: the n-th kept
                    // row takes element n, so for [a, b, c] the first three kept rows get a, b and
                    // c.
                    if (result instanceof List && !(result instanceof JsonArray) )
                    {
                        result = ((List)result).get(rowCount);
                    }
                    newEntry.setValue(colIndex++, result);
                }
            }
            rowCount++;
        }
    }

    /**
     * Turns array values of the first source row into rows. The row count is the longest ArrayList
     * among the columns, or 1 when none holds one; for columns [1, 2, 3] and x this gives three
     * rows: (1, x), (2, x), (3, x). An empty source gives no rows.
     */
    private void evaluateResultSetForJsonArray(final NavigableResultSetImpl resultSet,
            final NavigableResultSetImpl constraintResultSet, final SelectStmt select) throws SQLException
    {
        int rowCount = 0;
        // next moves the source cursor to the first row so the getObject calls below read it.
        final boolean hasNext = resultSet.next();
        if (hasNext)
        {
            for (int colIndex = 1; colIndex <= resultSet.getMetaData().getColumnCount(); colIndex++)
            {
                final Object value = resultSet.getObject(colIndex, Object.class);
                if (value instanceof ArrayList)
                {
                    rowCount = Math.max(rowCount, ((ArrayList) value).size());
                }
                else
                {
                    rowCount = Math.max(rowCount, 1);
                }
            }
        }
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
        {
            final NavigableResultSetImpl.EntryImpl newEntry = constraintResultSet.createAndAddEntry();
            for (int colIndex = 1; colIndex <= select.getColumns().size(); colIndex++)
            {
                Object result = resultSet.getFirstEntry().getObject(colIndex);
                if (result instanceof List && !(result instanceof JsonArray))
                {
                    result = ((List)result).get(rowIndex);
                }
                newEntry.setValue(colIndex, result);
            }
        }
    }

    /**
     * The derived table's select is evaluated one level deeper without an outer row, and its
     * metadata is then labelled with the derived table's alias.
     */
    private NavigableResultSetImpl evaluateDerivedQueryResultSet(final int level, final SelectStmt select,
            final Map<Key, RequestData> requestMap) throws SQLException
    {
        final NavigableResultSetImpl derivedResultSet = evaluateSingleQueryResponse(level + 1,
                select.getDerivedTableSelectStmt(), null, requestMap);
        ((ResultMetaDataImpl)derivedResultSet.getMetaData()).setTableAlias(select.getDerivedTableName().getAlias());
        return derivedResultSet;
    }

    /**
     * Evaluates the pivot's base select, turns its rows into columns, and, when a second select is
     * present, appends that result's columns to each pivot row.
     */
    private NavigableResultSetImpl evaluatePivotResultSet(final int level
            , final SelectStmt select, final Map<Key, RequestData> requestMap, final NavigableResultSet.Entry outerEntry) throws SQLException
    {
        
        final NavigableResultSetImpl baseResultSet
                = evaluateSingleQueryResponse(level + 1, select.getPivotSelect(), outerEntry, requestMap);
        final NavigableResultSetImpl pivotTable = transferToPivotTable(baseResultSet);
        SelectStmt pivot2Select = select.getPivot2Select();

        if (pivot2Select != null)
        {
            final NavigableResultSetImpl additionalResultSet
                    = evaluateSingleQueryResponse(level + 1, pivot2Select, outerEntry, requestMap);
            return mergePivotResult(select, pivotTable, additionalResultSet);
        }
        else
        {
            return pivotTable;
        }
    }

    /**
     * Output columns are the pivot labels followed by the extra result's column names. Each pivot
     * row passing WHERE is copied, and every extra column takes its value from the first row of
     * the extra result, read by column name and stored under the column label, so all rows get the
     * same extra values.
     */
    private static NavigableResultSetImpl mergePivotResult(SelectStmt select,final NavigableResultSetImpl resultSet,
            final NavigableResultSetImpl additionalColResultSet) throws SQLException
    {

        final List<Attribute> l = new ArrayList<>();
        LOGGER.fine(()->"Base ResultSet: \n" + resultSet.toString());
        LOGGER.fine(()->"Additional ResultSet: \n" + additionalColResultSet.toString());
        for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++)
        {
            l.add(new PivotColumn(((ResultMetaDataImpl)resultSet.getMetaData()).getColumnLabel(c),null));
        }
        for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++)
        {
            String colName = ((ResultMetaDataImpl)additionalColResultSet.getMetaData()).getColumnName(c);
            l.add(new PivotColumn(colName,null));
        }
        final NavigableResultSetImpl mergedSet = new NavigableResultSetImpl(l);
        for (final NavigableResultSet.Entry entry : resultSet.getEntryList(select.getWhere(),null))
        {
            final NavigableResultSetImpl.EntryImpl newEntry = mergedSet.createAndAddEntry(entry);
            for (int c = 1; c <= additionalColResultSet.getMetaData().getColumnCount(); c++)
            {
                String sourceColName = ((ResultMetaDataImpl)additionalColResultSet.getMetaData()).getColumnName(c);
                String destColName = ((ResultMetaDataImpl)additionalColResultSet.getMetaData()).getColumnLabel(c);
                newEntry.setValue(destColName,additionalColResultSet.getFirstEntry().getObject(sourceColName));
            }
        }
        LOGGER.fine(()->"Final Result: \n" + mergedSet.toString());
        return mergedSet;
    }

    /**
     * Builds the rows for statements with subqueries as columns. For each source row and select
     * column, a subquery is evaluated when the value is missing or still a SelectStmt: the IN form
     * through Expression, and the scalar form by evaluating the first SELECT under the column one
     * level deeper with the current row as outer row, taking the first column of its first row.
     */
    private NavigableResultSetImpl computeColumnSelect(final int level, final SelectStmt select,
            final NavigableResultSet sourceResultSet, final Map<Key, RequestData> requestMap) throws SQLException
    {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(select.getAttributeAndInnerSelectColumns());
        // The Expression gets this adapter and the request map so that subqueries inside it read
        // the same sources.
        final Expression utils = new Expression();
        utils.adapter = this;
        utils.requestMap =requestMap;

        for (final NavigableResultSet.Entry entry : sourceResultSet.getEntryList(null))
        {
            NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry();
            int colIndex = 1;
            for (final Column col : select.getColumns())
            {
                final ColumnName columnLabel = col.getColumnLabelAsColumnName();
                final boolean hasName = entry.hasName(columnLabel);
                Object value = hasName ? entry.getObject(columnLabel) : null;
                if (col.isSubSelect() && (value == null || value instanceof SelectStmt))
                {
                    if (col.isSubSelectIn())
                    {
                        value = utils.evaluateDerivedColumn(col.node);
                    }
                    else
                    {
                        final List<SQLselect> selectNodeList = SQLUtils.getList(col.node, SQLselect.class);
                        final SQLselect sWrapper = selectNodeList.get(0);
                        final NavigableResultSet innerResult = evaluateSingleQueryResponse(level + 1,
                                new SelectStmt(getMetaData(), this.xmlHelper, null, sWrapper, null), entry, requestMap);
                        final String name = ((NavigableResultSetImpl.EntryImpl) innerResult.getFirstEntry()).getOuter().getMetaData().
                                getColumnLabel(1);
                        value = innerResult.getFirstEntry().getObject(name);
                    }
                }
                else
                {
                    value = entry.getObject(columnLabel);
                }
                newEntry.setValue(columnLabel, value);
                colIndex++;
            }

            // Columns beyond the select list, added by getAttributeAndInnerSelectColumns, are
            // copied from the source row by label.
            for (; colIndex <= rs.getMetaData().getColumnCount(); colIndex++)
            {
                final String colName = rs.getMetaData().getColumnLabel(colIndex);
                newEntry.setValue(colIndex, entry.getObject(colName));
            }
        }
        return rs;
    }

    /**
     * Transposes a result. The first column is the index: each row's index value becomes a column
     * named index_value, and each remaining column becomes one output row. For rows (k=1, v=10)
     * and (k=2, v=20) the result has columns k_1 and k_2 and one row (10, 20).
     */
    private NavigableResultSetImpl transferToPivotTable(NavigableResultSetImpl resultSet) throws SQLException
    {
        final List<Attribute> l = new ArrayList<>();
        // Build internal data structure
        String indexCol = ((ResultMetaDataImpl)resultSet.getMetaData()).getColumnName(1);
        for (NavigableResultSet.Entry entry : resultSet.data)
        {
            l.add(new PivotColumn(indexCol + "_" + entry.getObject(indexCol),entry.getObject(indexCol)));
        }
        final NavigableResultSetImpl pivotResultSet = new NavigableResultSetImpl(l);
        for (int col = 2; col <= resultSet.getMetaData().getColumnCount(); col++)
        {
            final NavigableResultSetImpl.EntryImpl newPivotEntry = pivotResultSet.createAndAddEntry();
            for (final Attribute c : l)
            {
                Object indexValue = ((PivotColumn)c).value;
                // String index values are quoted inside the lookup expression, giving k = "a"
                // instead of k = a.
                if (indexValue instanceof String)
                {
                    indexValue = "\"" + indexValue + "\""; // Add "
                }
                final NavigableResultSet.Entry baseEntry = resultSet.getFirstEntry(indexCol +" = " + indexValue);
                String colName = resultSet.getMetaData().getColumnLabel(col);
                final Object newValue = baseEntry.getObject(colName);
                newPivotEntry.setValue(c.getAlias(), newValue);
            }
        }
        return pivotResultSet;
    }

    /**
     * Combines the base rows with everything the statement references, in a fixed order: UNION
     * branches, full outer joins, expression columns, conditional joins, then expression columns
     * again, so the second pass can use columns of the joined tables. modified only controls the
     * final log.
     */
    private NavigableResultSetImpl mergeReferencedTables(final int level, final SelectStmt select,
                                                         final NavigableResultSet.Entry outerEntry, final Map<Key, RequestData> requestMap,
                                                                    NavigableResultSetImpl resultSet) throws SQLException
    {
        NavigableResultSetImpl mergedSet = resultSet;
        boolean modified = false;
        if (select.hasUnions())
        {
            final List<UnionResult> unionResultList = new ArrayList<>();
            // Each branch is evaluated one level deeper with the same outer row as the main
            // statement.
            for (final SQLunionTable union : select.getUnionList())
            {
                unionResultList.add(new UnionResult(union,
                        evaluateSingleQueryResponse(level + 1, select.getSelect(union), outerEntry, requestMap)));
            }
            mergedSet = mergeUnionResult(mergedSet, unionResultList);
            modified = true;
        }
        if (select.hasFullOuterJoins())
        {
            final List<NavigableResultSet> fullOuterJoinResultSet = new ArrayList<>();
            for (final SQLfullOuterJoin fo : select.getFullOuterJoin())
            {
                final TableName foName = select.getName(fo);
                // Each full-outer table's rows come from its map entry, narrowed to the attributes
                // the select and WHERE use for it.
                fullOuterJoinResultSet.add(getJoinedTable(select.getAttributeList(foName,select.getWhere()),getMopsResultSet(select, foName, requestMap)));
            }
            mergedSet = mergeFullOuterJoinResult(mergedSet,select.getFullOuterJoin(), fullOuterJoinResultSet,select);
            modified = true;
        }
        // The new set replaces the merged one only when a column had to be computed or filled in.
        if (select.canContainExpressionColumns())
        {
            NavigableResultSetImpl newResultSet = new  NavigableResultSetImpl(select.getAfterFullAndUnion(mergedSet.getMetaData()));
            List<Column> destColumnList = select.getColumnsForBaseAndFullJoin(mergedSet.getMetaData());
            boolean changed = computeColumnExpressions(newResultSet,destColumnList,mergedSet);
            if (changed)
            {
                mergedSet = newResultSet;
                modified = true;
            }
        }
       if (select.hasConditionalJoins())
        {
            List<SQLjoined_table> joinedTableNodeList = select.getConditionalJoins();
            final List<NavigableResultSetImpl> conditionalJoinResultList = new ArrayList<>();

            // Each joined table's attribute list also includes the columns it needs for any ON
            // expression.
            final List<SQLsearch_condition> onExpressionList = select.getExpressionList();
            for (final SQLjoined_table joinedTableNode : joinedTableNodeList)
            {
                final TableName cjName = select.getName(joinedTableNode);
                final TableName tableName = select.getName(joinedTableNode);
                final List<Attribute> al = select.getAttributeList(cjName,onExpressionList.toArray(new SQLsearch_condition[onExpressionList.size()]));
                if (select.isStarRequest())
                {
                    this.metaData.addAttributes(cjName,al);
                }
                if (SelectStmt.isNaturalJoin(joinedTableNode))
                {
                    this.metaData.addAugmentedAttributes(cjName, al);
                }
                conditionalJoinResultList.add(getJoinedTable(al, select, cjName, requestMap, tableName));
            }

            mergedSet = mergeConditionalJoinResult(mergedSet,joinedTableNodeList, conditionalJoinResultList,select,requestMap);

            modified = true;
        }
        // Unlike the first pass, this result always replaces the merged set, even when nothing was
        // computed.
        if (select.canContainExpressionColumns())
        {
            NavigableResultSetImpl newResultSet = new NavigableResultSetImpl(select.getAfterLeftJoin(mergedSet.getMetaData()));
            List<Column> destColumnList = select.getColumnsForBaseAndFullJoin(mergedSet.getMetaData());
            boolean changed = computeColumnExpressions(newResultSet,destColumnList,mergedSet);
            mergedSet = newResultSet;
            if (changed)
            {
                modified = true;
            }
        }
        if (modified)
        {
            LOGGER_PROCESSING.finest("RETURN\n" + mergedSet.toDebugString());
        }
        return mergedSet;
    }

    /**
     * Columns that the result has after the left joins, taken from the statement for the given
     * metadata.
     */
    private List<Attribute> getColumns(SelectStmt selectStmt,NavigableResultSet flatResult)
            throws SQLException
    {
        return selectStmt.getForLeftJoin(flatResult.getMetaData());
    }

    /**
     * Reads the joined table's rows from the request map and narrows them to the given attributes.
     */
    NavigableResultSetImpl getJoinedTable(final List<Attribute> al, final SelectStmt select,
                                          final TableName cjName, final Map<Key, RequestData> requestMap,
                                          final TableName tableName) throws SQLException
    {
        return getJoinedTable(al, getMopsResultSet(select, cjName, requestMap));
    }

    /**
     * createMetaData clears the alias of every passed attribute in place. Each source row gives
     * one output row, with values read by each attribute's column name.
     */
    NavigableResultSetImpl getJoinedTable(final List<Attribute> attributes, final NavigableResultSetImpl internalResultSet) throws SQLException
    {
            NavigableResultSetImpl rs = new NavigableResultSetImpl(createMetaData(attributes));
            for (final NavigableResultSet.Entry entry : internalResultSet.getEntryList())
            {
                NavigableResultSetImpl.EntryImpl newEntry = rs.createAndAddEntry();
                for (int columnIndex = 1;columnIndex <= attributes.size();columnIndex++)
                {
                    newEntry.setValue(columnIndex,entry.getObject(attributes.get(columnIndex-1).getColumnName()));
                }
            }
            LOGGER_PROCESSING.finest(()->"ResultSet: \n"+ rs.toDebugString());
        return rs;
    }

    /**
     * Evaluates the conditional joins row by row. For each base row, each join takes the first
     * matching row of its table (or one built from the natural-join columns); a SourceChain
     * collects the base row and the rows chosen so far, so later ON conditions can refer to
     * earlier tables, with an empty row standing in when nothing matched. For base rows 1 and 2
     * and a join matching only row 1, LEFT JOIN yields row 2 with nulls and INNER JOIN drops it.
     */
    private NavigableResultSetImpl mergeConditionalJoinResult(final NavigableResultSet flatResult,
            final List<SQLjoined_table> conditionalJoin, final List<NavigableResultSetImpl> leftJoinResultList,
            final SelectStmt selectStmt, final Map<Key, RequestData> requestMap) throws SQLException
    {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(new ArrayList<Attribute>(getColumns(selectStmt , flatResult)));
        for (final NavigableResultSet.Entry flatEntry : flatResult.getEntryList())
        {
            boolean skip = false;
            // The entry is built but added only after the columns show it is not skipped.
            final NavigableResultSetImpl.EntryImpl resultEntry = rs.buildEntry();

            final NavigableResultSet.Entry[] leftJoinEntries = new NavigableResultSet.Entry[conditionalJoin.size()];
            SourceChain sc = new SourceChain(flatEntry);

            for (int i = 0; i < conditionalJoin.size(); i++)
            {
                final NavigableResultSetImpl lf = leftJoinResultList.get(i);

                if (SelectStmt.isNaturalJoin(conditionalJoin.get(i)))
                {
                    mergeNaturalJoin(selectStmt, conditionalJoin, i, lf, leftJoinEntries, sc);
                }
                else
                {
                    final List<NavigableResultSet.Entry> entryList = lf.getEntryList(SelectStmt.getOnCondition(conditionalJoin.get(i)), sc, this, requestMap);
                    // Only the first matching row is used, so one base row never yields more than
                    // one output row per join.
                    leftJoinEntries[i] = entryList.isEmpty() ? null : entryList.get(0);
                }

                if (leftJoinEntries[i] == null)
                {
                    sc.add(lf.buildEntry());
                }
                else
                {
                    sc.add(leftJoinEntries[i]);
                }
            }
            int colIndex = 1;
            for (final Attribute name : new ArrayList<>(getColumns(selectStmt , flatResult)))
            {

                final ColumnName identifier = name.getIdentifier();
                // Base columns are read from the base row; any other column comes from the first
                // join whose table has it and a matching row.
                if (((ResultMetaDataImpl) flatResult.getMetaData()).hasColumnName(identifier))
                {
                    final Object value = flatEntry.getObject(identifier);
                    resultEntry.setValue(colIndex,value);
                }
                else
                {
                    for (int i = 0; i < conditionalJoin.size(); i++)
                    {
                        final NavigableResultSetImpl lf = leftJoinResultList.get(i);
                        if (lf.getMetaData().hasColumnName(identifier))
                        {
                            if (leftJoinEntries[i] != null)
                            {
                                final Object value = leftJoinEntries[i].getObject(identifier);
                                resultEntry.setValue(colIndex, value);
                                break;
                            }
                            // An inner join whose table has the column but no match causes the
                            // whole base row to be dropped.
                            if (SelectStmt.isInnerJoin(conditionalJoin.get(i)))
                            {
                                skip = true;
                            }
                        }
                    }
                }
                colIndex++;
            }

            if (!skip)
            {
                rs.add(resultEntry);
            }
        }
        LOGGER.finest(()-> rs.toDebugString());
        return rs;
    }

    /**
     * metaData writes into augment an expression over the columns both tables share. An empty
     * expression takes the first row of the joined table; otherwise the first row satisfying it
     * against the chain. The processor is set because that expression text must be evaluated.
     */
    void mergeNaturalJoin(final SelectStmt selectStmt, final List<SQLjoined_table> conditionalJoin, final int i,
            final NavigableResultSetImpl lf, final NavigableResultSet.Entry[] leftJoinEntries,
            final SourceChain sc) throws SQLException
    {

        final TableName cjName = selectStmt.getName(conditionalJoin.get(i));
        final StringBuilder augment = new StringBuilder();
        this.metaData.createExpressionStatement(cjName, augment, selectStmt);
        lf.setProcessor(this.processor);

        leftJoinEntries[i]
                = augment.toString().isEmpty()
                        ? lf.getFirstEntry()
                        : lf.getFirstEntry(augment.toString(), sc);
    }

    /**
     * Copies each source row into the destination, computing columns the source lacks. changed
     * starts true when the two metadata differ, and becomes true when a column is computed or a
     * still-null destination column is filled from the source; the caller uses it to decide
     * whether to replace its result.
     */
    private static boolean computeColumnExpressions(final NavigableResultSetImpl destResult, final List<Column> destColumnList, final NavigableResultSet sourceResult) throws SQLException
    {
        boolean changed = !destResult.getMetaData().equals(sourceResult.getMetaData());
        for (final NavigableResultSet.Entry sourceEntry : sourceResult.getEntryList())
        {
            NavigableResultSetImpl.EntryImpl destEntry = destResult.createAndAddEntry();
            for (final Column column : destColumnList)
            {
                final ColumnName columnLabel = column.getColumnLabelAsColumnName();
                final boolean sourceHasName = ((ResultMetaDataImpl) ((NavigableResultSetImpl.EntryImpl) sourceEntry).getOuter().getMetaData()).hasColumnName(columnLabel);
                final Object newValue;
                if (sourceHasName)
                {
                    newValue = sourceEntry.getObject(columnLabel);
                }
                else
                {
                    newValue = column.getValue(sourceEntry);
                    changed = true;
                }
                destEntry.setValue(columnLabel, newValue);
            }
            // Transfer all other attributes
                final ResultMetaData destResultMetaData = destResult.getMetaData();
                for (int colIndex = 1; colIndex <= destResultMetaData.getColumnCount() ; colIndex++)
                {
                    final ColumnName label = ((ResultMetaDataImpl) destResultMetaData).getExtendedName(colIndex);
                    final boolean sourceHasName = ((ResultMetaDataImpl) ((NavigableResultSetImpl.EntryImpl) sourceEntry).getOuter().getMetaData()).hasColumnName(label);
                    if (destEntry.getObject(label) == null && sourceHasName)
                    {
                        destEntry.setValue(label,((NavigableResultSetImpl.EntryImpl) sourceEntry).getObject(label));
                        changed = true;
                    }
                }
            }
            if (changed)
    {
            LOGGER.finest("RETURN\n" + destResult.toDebugString());
     }
            return changed;
    }

    /**
     * Base rows come first, with the select's non-conditional-join columns read by column name.
     * Rows of each full-outer table are then appended, filling only the columns that table has and
     * leaving the rest null; no matching or merging takes place, so base rows a1, a2 and outer
     * rows b1 give three rows.
     */
    private static NavigableResultSetImpl mergeFullOuterJoinResult(final NavigableResultSet flatResult, final List<SQLfullOuterJoin> fullOuterJoinList,
            final List<NavigableResultSet> fullOuterJoinResultSet, final SelectStmt selectStmt) throws SQLException
    {
        final NavigableResultSetImpl rs = new NavigableResultSetImpl(selectStmt.getAttributesWithoutConditionalJoins());
        for (final NavigableResultSet.Entry entry : flatResult.getEntryList())
        {
            final NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();
            for (final Attribute name : selectStmt.getAttributesWithoutConditionalJoins())
            {
                final ColumnName identifier = name.getIdentifier();
                if (((ResultMetaDataImpl) flatResult.getMetaData()).hasColumnName(identifier))
                {
                    final Object value = entry.getObject(name.getColumnNameAsClass());
                    resultEntry.setValue(identifier,value);
                }
                else
                {
                    // The column is not in the base metadata; a read that throws leaves the value
                    // unset.
                    try
                    {
                        final Object value = entry.getObject(name.getColumnNameAsClass());
                        resultEntry.setValue(identifier, value);
                       }
                       catch(final SQLException e)
                       {

                       }
                }

            }
        }
        LOGGER.finest("Base table merged into resultSet: \n" + rs.toString());
        for (int i = 0; i < fullOuterJoinList.size(); i++)
        {
            final NavigableResultSet lf = fullOuterJoinResultSet.get(i);
            LOGGER.finest("Full outer join resultSet: \n" + lf.toString());
            for (final NavigableResultSet.Entry entry : lf.getEntryList())
            {
                final NavigableResultSetImpl.EntryImpl resultEntry = rs.createAndAddEntry();
                int colIndex = 1;
                for (final Attribute attrName : selectStmt.getAttributesWithoutConditionalJoins())
                {
                    final ColumnName colName = attrName.getColumnNameAsClass();
                    if (((ResultMetaDataImpl) lf.getMetaData()).hasColumnName(colName))
                    {
                        final Object value = ((NavigableResultSetImpl.EntryImpl)entry).getObject(colName);
                        resultEntry.setValue(colIndex, value);
                    }
                    colIndex++;
                }
            }
        }
        LOGGER.finest("Result: \n" + rs.toDebugString());
        return rs;
    }

    /**
     * Appends each branch's rows to flatResult in place, copying values by position up to
     * flatResult's column count. UNION ALL keeps every row; plain UNION adds a row only if no
     * equal row is already present, so duplicates already in the first set stay.
     */
    private static NavigableResultSetImpl  mergeUnionResult(final NavigableResultSetImpl flatResult, final List<UnionResult> unionResultList) throws SQLException
    {
        for (final UnionResult unionResult : unionResultList)
        {
            for (final NavigableResultSet.Entry unionEntry : unionResult.result.getEntryList())
            {
                final NavigableResultSetImpl.EntryImpl newEntry = flatResult.buildEntry();
                for (int columnIndex = 1; columnIndex <= flatResult.getMetaData().getColumnCount(); columnIndex++)
                {
                    newEntry.setValue(columnIndex, unionEntry.getObject(columnIndex));
                }
                if (SQLUtils.isAll(unionResult.union) || !flatResult.data.contains(newEntry))
                {
                    flatResult.add(newEntry);
                }
            }
        }
        LOGGER.finest("Result: \n" + flatResult.toDebugString());
        return flatResult;
    }

    /**
     * Resolves an alias to its table name and looks up that table's entry; the map must contain
     * it, since the entry's resultSet is read directly.
     */
    NavigableResultSetImpl getMopsResultSet(final SelectStmt select, final TableName tableNameOrAlias,
            final Map<Key, RequestData> requestMap) throws SQLException
    {
        return requestMap.get(new NamedKey(select.resolveToTableName(tableNameOrAlias.getObjectName().getName()))).resultSet;
    }

    /**
     * Without FROM the rows come from generateLocalResultSet. Otherwise rows of the FROM table's
     * entry are copied into the needed columns: all of the table's attributes on a star request,
     * else the statement's attributes with types from metaData. A null entry result yields no
     * rows.
     */
    private NavigableResultSetImpl evaluateBaseTableResultSet(final SelectStmt select, final Map<Key, RequestData> requestMap) throws
            SQLException
    {
        NavigableResultSetImpl resultSet;
        if (select.getFrom() == null) // No FROM clause: the result set is generated locally
        {
            resultSet = generateLocalResultSet(select, requestMap);
        }
        else
        {
            final NavigableResultSetImpl baseTable = getMopsResultSet(select, select.getFrom(), requestMap);
            List<Attribute> attrList = new ArrayList<>();
            if (select.isStarRequest())
            {
                this.metaData.addAttributes(select.getFrom(),attrList);
            }
            else
            {
                attrList = select.getAllAttributeList();
                this.metaData.setupTypes(select.getFrom(), attrList);
            }

            resultSet = new NavigableResultSetImpl(createMetaData(attrList));

            resultSet.setProcessor(this.processor);
            if (baseTable != null)
            {
                for (NavigableResultSet.Entry entry : baseTable.getEntryList())
                {
                    final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
                    int colIndex = 1;
                    for (final Attribute attribute : attrList)
                    {
                        // Columns of other tables stay null here; the join steps fill them later.
                        final Object value
                                = select.getFrom().hasName(attribute.getTableName())
                                        ? entry.getObject(attribute.getColumnName())
                                        : null;
                        newEntry.setValue(colIndex++, value);
                    }
                }
            }
        }
        LOGGER_PROCESSING.finest("RETURN: \n" +resultSet.toDebugString());
        return resultSet;
    }

    /**
     * Clears the alias of each attribute in place, which also changes the caller's Attribute
     * objects.
     */
    static ResultMetaDataImpl createMetaData(final List<Attribute> attributeList) throws SQLException
    {
        for (final Attribute s : attributeList)
        {
            s.clearAlias();
        }

        return new ResultMetaDataImpl(attributeList.toArray(new Attribute[attributeList.size()]));
    }

    /**
     * read returns a JSON array or object; malformed text raises the library's unchecked JSON
     * exception rather than SQLException.
     */
    private static JsonStructure parseJson(final String jsonData) throws SQLException
    {
        try (final JsonReader jsonReader =Json.createReader(new StringReader(jsonData)))
        {
            return jsonReader.read();
        }
    }

    /**
     * Converts a JSON or plain value to the given SQL type. INTEGER parses the value's text: "42"
     * and JsonNumber 42 give 42, while "12a" gives null, as does a JsonString, whose JSON text
     * includes its quotes. VARCHAR unwraps a JsonString without quotes and takes the JSON text of
     * arrays and numbers; other VARCHAR values and other type codes raise
     * SQLFeatureNotSupportedException, while OTHER passes the value through.
     */
    static Object cast(final int sqlType, final Object result) throws SQLException
    {
        if (result == null)
        {
            return null;
        }
        switch (sqlType)
        {
            case Types.INTEGER:
                try
                {
                    return Integer.parseInt(result.toString());
                }
                catch (final NumberFormatException e)
                {
                    return null;
                }
            case Types.VARCHAR:
            {
                if (result instanceof JsonString)
                {
                    return ((JsonString)result).getString();
                }
                else if (result instanceof JsonArray)
                {
                    return ((JsonArray) result).toString();
                }
                else if (result instanceof JsonNumber)
                {
                    // The number's JSON text is returned as a String, for example 42 or 3.5.
                    return ((JsonNumber) result).toString();
                }
                else if (result instanceof String)
                {
                    return (String) result;
                }
                throw new SQLFeatureNotSupportedException(result.getClass().getName());
            }
            case Types.OTHER:
                return result;
            default:
                throw new SQLFeatureNotSupportedException("SQL-Type: " + sqlType);
        }
    }

    /**
     * Adds one row, reading each column from the object member with the same label; a missing
     * member gives null.
     */
    private static void initDataFromJsonObject(final NavigableResultSetImpl resultSet, final JsonObject jsonObject) throws SQLException
    {
        NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();

        for (int colIndex = 1; colIndex <= resultSet.getMetaData().getColumnCount(); colIndex++)
        {
            String name = resultSet.getMetaData().getColumnLabel(colIndex);
            newEntry.setValue(colIndex, cast(resultSet.getMetaData().getColumnType(colIndex),jsonObject.get(name)));
        }
    }

    /**
     * Adds one row per element; an empty array adds none, and each element must be a JSON object.
     */
    private static void initDataFromJsonArray(final NavigableResultSetImpl resultSet,final JsonArray jsonArray) throws SQLException
    {
        for (int index = 0; index < jsonArray.size(); index++)
        {
            initDataFromJsonObject(resultSet, jsonArray.getJsonObject(index));
        }
    }

    /**
     * Child 0 of the xmldata node holds the XPath for the rows and child 2 the column definitions;
     * each node the XPath selects becomes one row.
     */
    private void initDataForXMLdata(SQLxmldata xmldataNode, NavigableResultSetImpl resultSet, org.w3c.dom.Node xmlData) throws SQLException
    {
        try
        {
            // Retrieve the nodes containing the data
            final SQLxpathRoot xpathRoot = (SQLxpathRoot)xmldataNode.jjtGetChild(0);
            final SQLxml_columns columnsNode = (SQLxml_columns)xmldataNode.jjtGetChild(2);
            final String xpath = ((SQLCharString)xpathRoot.jjtGetChild(0)).jjtGetValue().toString();
            NodeList resultNodeList = (NodeList) this.xmlHelper.evaluate(new DefaultNamespaceContext(xmlData),
                                                                    xpath, xmlData, XPathConstants.NODESET);
            for (int nodeIndex = 0; nodeIndex < resultNodeList.getLength(); nodeIndex++)
            {
                final org.w3c.dom.Node domNode = resultNodeList.item(nodeIndex);
                processDomNode(resultSet, columnsNode, domNode);
            }
        }
        catch (XPathExpressionException ex)
        {
            throw new SQLException(ex);
        }
    }

    /**
     * A column without a path child uses its own label as XPath, so column id reads the node's
     * child id. A missing node raises SQLException; INTEGER columns parse the node text and
     * VARCHAR columns take it as is, while other types are not supported.
     */
    private void processDomNode(NavigableResultSetImpl resultSet, SQLxml_columns columnsNode, org.w3c.dom.Node domNode) throws SQLException
    {
        final NavigableResultSetImpl.EntryImpl entry = resultSet.createAndAddEntry();
        //Extract columns-data from the nodes
        for (int sqlColumnIndex = 1; sqlColumnIndex <= resultSet.getMetaData().getColumnCount(); sqlColumnIndex++)
        {
            final SQLxml_column columnNode = (SQLxml_column)columnsNode.jjtGetChild(sqlColumnIndex - 1);
            SQLxml_column_path pathNode = null;
            final String colLabel = resultSet.getMetaData().getColumnLabel(sqlColumnIndex);
            if (columnNode.jjtGetNumChildren() == 2)
            {
                pathNode = (SQLxml_column_path)columnNode.jjtGetChild(1);
            }
            final String xpathString = pathNode == null
                    ? colLabel
                    : ((SQLCharString)pathNode.jjtGetChild(0)).jjtGetValue().toString();
            try
            {
                org.w3c.dom.Node dataNode = (org.w3c.dom.Node)this.xmlHelper.evaluate(new DefaultNamespaceContext(domNode),
                                                            xpathString, domNode, XPathConstants.NODE);
                if (dataNode == null)
                {
                    throw new SQLException("Cannot find a node for xpath: " + xpathString);
                }
                String dataNodeContent = dataNode.getTextContent();
                final int sqlType = resultSet.getMetaData().getColumnType(sqlColumnIndex);
                switch (sqlType)
                {
                    case Types.INTEGER:
                        entry.setValue(colLabel,  Integer.parseInt(dataNodeContent));
                        break;
                    case Types.VARCHAR:
                        entry.setValue(colLabel, dataNodeContent);
                        break;
                    default:
                        throw new SQLFeatureNotSupportedException("SQL-Type: " + sqlType);
                }
            }
            catch (XPathExpressionException e)
            {
                        throw new SQLException(e);
            }
        }
    }

    /**
     * Resolves XPath prefixes against the given node's own declarations; the def prefix maps to
     * the default namespace, since lookupNamespaceURI(null) returns that namespace in DOM.
     */
    private static class DefaultNamespaceContext implements NamespaceContext
    {

        private final org.w3c.dom.Node domNode;

        private DefaultNamespaceContext(final org.w3c.dom.Node domNode)
        {
            this.domNode = domNode;
        }

        @Override
        public String getNamespaceURI(final String prefix)
        {
            if (prefix.equals(DEFAULT_NAMESPACE_FOR_XPATH))
            {
                return this.domNode.lookupNamespaceURI(null);
            }
            return this.domNode.lookupNamespaceURI(prefix);
        }

        @Override
        public String getPrefix(final String namespaceURI)
        {
            return this.domNode.lookupPrefix(namespaceURI);
        }

        @Override
        public Iterator<String> getPrefixes(final String namespaceURI)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Builds rows for a statement without FROM. When exactly one JSON function node is present,
     * its argument is evaluated, turned into text and parsed, with json_to_recordset checked
     * first, then json_to_record, json_each, json_typeof and json_object_keys. Otherwise the plain
     * expressions are evaluated into rows.
     */
    NavigableResultSetImpl generateLocalResultSet(SelectStmt select, Map<Key, RequestData> requestMap) throws SQLException
    {
        NavigableResultSetImpl resultSet;
        final ResultMetaData createMetaData = createMetaData(select);
        resultSet = new NavigableResultSetImpl(createMetaData);

        final SQLselect_list selectListNode = (SQLselect_list) select.getRootNode().jjtGetChild(0);

        final List<SQLjson_to_recordset_function> json2RecordsetList = SQLUtils.getList(select.getRootNode(),
                SQLjson_to_recordset_function.class);
        final List<SQLjson_to_record_function> json2RecordList = SQLUtils.getList(select.getRootNode(),
                SQLjson_to_record_function.class);
        final List<SQLjson_each> jsonEachList = SQLUtils.getList(select.getRootNode(),
                SQLjson_each.class);
        final List<SQLjson_typeof> jsonTypeofList = SQLUtils.getList(select.getRootNode(),
                SQLjson_typeof.class);
        final List<SQLjson_object_keys> jsonObjectKeyList = SQLUtils.getList(select.getRootNode(),
                SQLjson_object_keys.class);

        if (json2RecordsetList.size() == 1)
        {
        //SQLselect_list/select_sublist(derived_column/value_expression/json_to_recordset_function)
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) json2RecordsetList.get(0).jjtGetChild(0);
            final JsonStructure json = parseJson(new Expression(this.xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
                // Transfer the JsonArray to a result set
            initDataFromJsonArray(resultSet, (JsonArray) json);
        }
        else if (json2RecordList.size() == 1)
        {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) json2RecordList.get(0).jjtGetChild(0);
            final JsonStructure json = parseJson(new Expression(this.xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            // Transfer the JsonObject to a result set
            initDataFromJsonObject(resultSet, (JsonObject) json);
        }
        else if (jsonEachList.size() == 1)
        {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonEachList.get(0).jjtGetChild(0);
            final JsonObject jsonObject =  (JsonObject)parseJson(new Expression(this.xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonEach(resultSet,jsonObject);
        }
        else if (jsonTypeofList.size() == 1)
        {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonTypeofList.get(0).jjtGetChild(0);
            final JsonObject jsonObject =  (JsonObject)parseJson(new Expression(this.xmlHelper).evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonTypeof(resultSet,jsonObject);
        }
        else if (jsonObjectKeyList.size() == 1)
        {
            final SQLvalue_expression valueExpressionNode = (SQLvalue_expression) jsonObjectKeyList.get(0).jjtGetChild(0);
            final JsonObject jsonObject =  (JsonObject)parseJson(new Expression().evaluateValueExpression(valueExpressionNode).toString());
            initDataForJsonObjectKeys(resultSet,jsonObject);
        }
        else
            {
            // The Expression gets this adapter and the request map so that subqueries in the
            // select list read the same sources.
            final Expression utils = new Expression();
            utils.adapter = this;
            utils.requestMap = requestMap;
            final int rowCount = utils.evaluateRowCount(selectListNode);
            for (int i = 0; i < rowCount; i++)
            {
                final NavigableResultSetImpl.EntryImpl newEntry = resultSet.buildEntry();
                resultSet.add(newEntry);
                // Evaluation stops at whichever is shorter, the select list or the metadata's
                // columns.
                for (int j = 0; j < selectListNode.jjtGetNumChildren() && j < createMetaData.getColumnCount(); j++)
                {
                    final SQLselect_sublist selectSubList
                            = (SQLselect_sublist) selectListNode.jjtGetChild(j);
                    final Object result = utils.evaluateDerivedColumn((SQLderived_column) selectSubList.jjtGetChild(0));
                    newEntry.setValue(j + 1, result);
                }
            }

            }
        return resultSet;
    }


    /**
     * One row per member, holding the member's name.
     */
    private static void initDataForJsonObjectKeys(final NavigableResultSetImpl resultSet,
                                                        final JsonObject jsonObject) throws SQLException
    {

        for (final Map.Entry<String, JsonValue> entry : jsonObject.entrySet())
        {
            final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
            newEntry.setValue(1,entry.getKey());
        }
    }

    private static void initDataForJsonTypeof(final NavigableResultSetImpl resultSet,
            final JsonObject jsonObject)
            throws SQLException
    {
        // The value type's name in lower case, e.g. object.
        resultSet.createAndAddEntry().setValue(1,jsonObject.getValueType().toString().toLowerCase(Locale.ENGLISH));
    }

    private static void initDataForJsonEach(final NavigableResultSetImpl resultSet,
            final JsonObject jsonObject)
            throws SQLException
    {
        // One row per member: the name as a string and the value as an unconverted JsonValue.
        for (final Map.Entry<String, JsonValue> entry : jsonObject.entrySet())
        {
            final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
            newEntry.setValue(1, entry.getKey());
            newEntry.setValue(2, entry.getValue());
        }

    }

    /**
     * Converts the exception with castException before passing it to the callback.
     */
    void callOnFailure(final Exception exception, final MibStatement.GenericCB cb)
    {
        cb.onFailure(castException(exception));
    }

    /**
     * True only when the key is present and its text parses as true, ignoring case: TRUE gives
     * true, yes gives false.
     */
    boolean isLogWriteOnCommitEnabled()
    {
        return this.propInfo.containsKey(WRITE_DATA_ON_COMMIT)
                && Boolean.parseBoolean(this.propInfo.get(WRITE_DATA_ON_COMMIT).toString());
    }

    /**
     * No-op here; nothing is written on commit.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void commit() throws SQLException
    {
    }

    /**
     * Returns HttpRequest Message based on Key and Propinfo.
     *
     * @param key key
     * @param propInfo Property info
     * @return HttpTunnelMessage
     */
    HttpTunnelMessage getTunnelMessage(final HTTPRequestKey key, final Map<String, Object> propInfo)
    {
        // A key with a GET node builds a GET; any other key builds a POST whose body is the
        // content text encoded with the platform default charset.
        final HttpTunnelMessage msg;
        if (key.getNode != null)
        {
            msg = new HttpTunnelMessage(HttpMessage.Method.GET, key.url);
        }
        else
        {
            msg = new HttpTunnelMessage(HttpMessage.Method.POST, key.url);
            msg.setContent(key.content.getBytes());
        }
        final Object contentType = propInfo.get("HTTP.content-type");
        if (contentType != null)
        {
            msg.setRequestProperty("Content-type", contentType.toString());
        }
        final Object accept = propInfo.getOrDefault("HTTP.accept", "*/*");
        msg.setRequestProperty("Accept", accept.toString());

        msg.setRequestProperty("accept-encoding", "gzip, deflate");
        msg.setRequestProperty("cache-control", "no-cache");
        msg.setRequestProperty("Connection", "keep-alive");
        return msg;
    }

    /**
     * Maps failures to SQL exceptions. Invalid values and SNMP error PDUs become extended errors
     * through metaData when they name an extended error variable, and plain SQLExceptions with the
     * error tag's name otherwise. HTTP statuses map as in sendAndReceive (401 to 28000, 429 to
     * 28M01, 503 to 28M02), plus 400 to 28M03. Existing SQLExceptions pass through unchanged, and
     * anything else is wrapped.
     */
    SQLException castException(final Exception exception)
    {
        final SQLException throwable;
        if (exception instanceof MibTableEntry.InvalidValueException)
        {
            final MibTableEntry.InvalidValueException inEx = (MibTableEntry.InvalidValueException)exception;
            if (inEx.extendErrorName == null)
            {
                throwable = new SQLException(inEx.errorTag.getName());
            }
            else
            {
                throwable = SQLExtendedErrorException.create(this.metaData, inEx.getVariableName(),
                        inEx.extendErrorName, inEx.errorTag.getName(),inEx.parameter);
            }
        }
        else if (exception instanceof ErrorPduException)
        {
            final ErrorPduException inEx = (ErrorPduException)exception;
            final String errorCodeText = MibTable.SnmpErrorTag.getById(inEx.getErrorCode()).getName();
            if (inEx.getExtendedErrorMibVariableName() == null)
            {
                throwable = new SQLException(errorCodeText);
            }
            else
            {
                throwable = SQLExtendedErrorException.create(this.metaData, inEx.getErrorVariableName(),
                        inEx.getExtendedErrorMibVariableName(), errorCodeText,
                        inEx.getParameterList().toArray(new String[0]));
            }
        }
        else if (exception instanceof RequestTimeoutException)
        {
            throwable = new SQLTimeoutException("",exception);
        }
        else if (exception instanceof RequestException)
        {
            final RequestException re = (RequestException) exception;
            if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_UNAUTHORIZED.intValue())
            {
                throwable = new SQLInvalidAuthorizationSpecException("", "28000");
            }
            else
            {
                if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS.intValue())
                {
                    throwable = new SQLTransientConnectionException("", "28M01");
                }
                else if (re.getHttpStatusCode() == HttpMessage.StatusCode.CT_BAD_REQUEST.intValue())
                {
                    throwable = new SQLTransientConnectionException("", "28M03");
                }
                else
                {
                    if (re.getHttpStatusCode() == HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE.intValue())
                    {
                        throwable = new SQLTransientConnectionException("", "28M02");
                    }
                    else
                    {
                        throwable = new SQLException(re);
                    }
                }
            }
        }
        else if (exception instanceof SQLJsonRequestException)
        {
            throwable = (SQLJsonRequestException)exception;
        }
        else if (exception instanceof SQLException)
        {
            throwable = (SQLException)exception;
        }
        else
        {
            throwable = new SQLException(exception);
        }
        return throwable;
    }

    /**
     * Pivot output column: the alias is its label, and value is the index value it came from,
     * which transferToPivotTable uses to find the source row; such columns report themselves as
     * not writable.
     */
    private static class PivotColumn extends Attribute
    {
        Object value;

        private PivotColumn(final String alias, final Object value) throws SQLException
        {
            super(alias);
            this.value = value;
        }

        @Override
        public boolean isWritable()
        {
            return false;
        }
    }

    /**
     * Deferred task that reports success with a null result; close(AsyncCallback) schedules it.
     */
    private static class OkRunnable implements Runnable
    {

        private final AsyncCallback<Void> cb;

        public OkRunnable(final AsyncCallback<Void> cb)
        {
            this.cb = cb;
        }

        @Override
        public void run()
        {
            this.cb.onSuccess(null);
        }
    }

}
