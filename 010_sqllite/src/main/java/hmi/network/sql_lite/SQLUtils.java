/*
 * Static helpers that link the SQL layer over SNMP MIB data to that data's ASN.1 values. They
 * convert values both ways between ASN.1 types and plain JDBC objects. They also render Java
 * values as literal text for generated UPDATE, INSERT and WHERE clauses. Other helpers resolve the
 * keys, columns and tables behind a parsed select, most of them by calling
 * connection.createStatement().analyze for table metadata. Another group walks the parse tree of a
 * statement to find wildcards, identifiers and integer literals, and the rest drop tables and
 * columns whose capability expressions evaluate false.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Asn1Array;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.RPNEvaluator;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.types.PortList;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibEnumeration;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class SQLUtils {

    /**
     * Written to only by convertToSQLparseableValue, which logs a warning for each value that
     * falls through to its generic branch.
     */
    private final static Logger LOGGER = Logger.getLogger("SQL.base");
    final static String SQL_NAMESPACE_SEPARATOR = ".";//Namespaces are represented as: namespace.objectname

    /**
     * Written after SQL_BYTE_PREFIX by convert2SQLByteArray, so byte literals take the form E\x
     * followed by hex digits.
     */
    public final static String HEX_PREFIX = "x";

    /*
     Escape string prefix (postgres style escape sequence)
     */
    private final static String SQL_BYTE_PREFIX = "E\\";
    final static String TEXT_TYPE = "text";
    final static String INT_TYPE = "int";
    final static String JSON_TYPE = "json";

    /**
     * Returns one ColumnName per key column of every table in the select, in table order, each
     * qualified with its table's simple name.
     */
    public static List<ColumnName> getKeys(MibConnection connection, String selectStmt) throws SQLException {
        List<ColumnName> keyList = new ArrayList();
        // computeSingle2 parses the text as a single SelectStmt; a text that is not a select fails
        // here with an SQLException.
        SelectStmt select = connection.getSQLProcessor().computeSingle2(selectStmt, SelectStmt.class);

        // Each table is analyzed in turn and forEachOrdered keeps the key list in the order the
        // select names its tables.
        List<TableName> tableList = select.getTables();
        tableList.stream()
                .map(tn -> analyze(connection, tn))
                .forEachOrdered(tableMetaData -> {
                    tableMetaData.getKeys().stream()
                    .forEach(t -> keyList.add(new ColumnName(t, tableMetaData.getSimpleName())));
                });
        return keyList;
    }

    /**
     * Helper for stream lambdas, which cannot throw the checked SQLException, so a failed analysis
     * surfaces as a RuntimeException that wraps it.
     */
    private static TableMetaData analyze(MibConnection connection, TableName tn) {
        try {
            return connection.createStatement().analyze(tn.getNameNS());
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private SQLUtils() {
    }

    /**
     * Maps an ASN.1 value read from the MIB to a JDBC-friendly Java object, and uses the syntax to
     * decide between boolean and int and between text and bytes. Each result must pass
     * checkSQLType, so the method returns only a String, Integer, Long, BigDecimal, byte[],
     * Boolean, Object[] or null.
     */
    public static Object convert2StandardSQLType(Object value, Syntax syntax) {
        Object sqlTypeObject = null;
        if (value instanceof Oid) {
            sqlTypeObject = ((Oid) value).toString();
        } else if (value instanceof IpAddress) {
            sqlTypeObject = ((IpAddress) value).getHostAddress();
        } else if (value instanceof Counter) {
            sqlTypeObject = ((Counter) value).longValue();
        } else if (value instanceof Gauge) {
            sqlTypeObject = ((Gauge) value).longValue();
        } else if (value instanceof TimeTicks) {
            sqlTypeObject = ((TimeTicks) value).longValue();
        } else if (value instanceof Integer32) {
            // When the syntax maps to Types.BOOLEAN, only the value 1 gives true. A truth value of
            // 2, for example, yields false rather than the integer 2.
            sqlTypeObject = SQLUtils.getSQLType(syntax) == Types.BOOLEAN ? value.equals(Integer32.valueOf(1)) : ((Integer32) value).getValue();
        } else if (value instanceof Counter64) {
            // Counter64 may exceed the range of long, so it is carried as a BigDecimal, which
            // getSQLType reports as NUMERIC.
            sqlTypeObject = new BigDecimal(((Counter64) value).getValue());
        } else if (value instanceof NoSuchObject) {
            sqlTypeObject = null;
        } else if (value instanceof NoSuchInstance) {
            sqlTypeObject = null;
        } else if (value instanceof ASN1Null) {
            sqlTypeObject = null;
        } else if (value instanceof String) {
            sqlTypeObject = value.toString();
        } else if (SQLUtils.getSQLType(syntax) == Types.VARCHAR && value instanceof OctetString) {
            sqlTypeObject = syntax.convertAsn1Object2String((OctetString) value, Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter);
        }else if (value instanceof OctetString) {
            sqlTypeObject = ((OctetString) value).getBytes();
        }else if (value instanceof Asn1Array){
            sqlTypeObject = ((Asn1Array) value).getValue();
        }else {
            // A null value also lands here, so null input raises UnsupportedOperationException
            // rather than returning SQL NULL.
            throw new UnsupportedOperationException("Not supported yet, type: " + ((value == null) ? "Value is NULL" : value.getClass().getName()));
        }
        // The checked SQLException from the type check is rewrapped as a RuntimeException so that
        // the method signature stays free of checked exceptions.
        try {
            SQLUtils.checkSQLType(sqlTypeObject);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return sqlTypeObject;
    }

    /**
     * Converts a JDBC value back to the ASN.1 type its syntax requires. For most branches it
     * parses the value's toString form. A null jdbcValue fails in every branch except the array
     * one.
     */
    public static ASN1Class convert2Asn1Object(Object jdbcValue, Syntax syntax) throws UnknownHostException, IllegalArgumentException, NotConvertableException {
        // The order of the checks matters. The object-identifier and truth-value tests come before
        // the integer test, so a syntax that matches both is converted by the earlier branch.
        if (syntax.isEncodedAsObjectIdentifier()) {
            return new Oid(jdbcValue.toString());
        } else if (syntax.isTruthValue()) {
            // Boolean.parseBoolean accepts only "true", ignoring case. Any other text, "1" for
            // example, gives Integer32 2, the false value, and "TRUE" gives 1.
            return Boolean.parseBoolean(jdbcValue.toString()) ? Integer32.valueOf(1) : Integer32.valueOf(2);
        } else if (syntax.isEncodedAsIpAddress()) {
            return IpAddress.parse(jdbcValue.toString());
        } else if (syntax.isEncodedAsCounter()) {
            return Counter.parseCounter(jdbcValue.toString());
        } else if (syntax.isEncodedAsGauge()) {
            return Gauge.parseGauge(jdbcValue.toString());
        } else if (syntax.isEncodedAsTimeTicks()) {
            return TimeTicks.parseTimeTicks(jdbcValue.toString());
        } else if (syntax.isEncodedAsInteger()) {
            return Integer32.decode(jdbcValue.toString());
        } else if (syntax.isEncodedAsCounter64()) {
            return Counter64.valueOf(jdbcValue.toString());
        } else if (syntax.isEncodedAsOctetString()) {
            // With a display hint, the value's string form is parsed through the hint. Without
            // one, the value must already be a byte[], because the cast would fail for any other
            // type.
            return syntax.supportsDisplayHintInputFormat() ? syntax.convertString2ASN1Object(jdbcValue.toString(), Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter) : new OctetString((byte[])jdbcValue);
        } else if(syntax.getName().equals("array")){
          return new Asn1Array(jdbcValue);
        }
        // Reached for any syntax that none of the checks above recognise.
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes \xHH escape sequences in a string, such as those that convertToSQLparseableValue
     * produces for double quotes.
     */
    static String unescape(String escapedString) {
        // StringTokenizer treats the backslash and the letter x each as a separate delimiter, not
        // as a two-character sequence. For example, a\x41b splits into the tokens a and 41b, which
        // decode to aAb.
        StringTokenizer st = new StringTokenizer(escapedString, "\\x");
        // The text before the first escape is copied unchanged. An empty input throws
        // NoSuchElementException here.
        StringBuilder unescaped = new StringBuilder(st.nextToken());
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            // Every token after the first must start with two hex digits; otherwise parseInt or
            // substring throws.
            int hex = Integer.parseInt(nextToken.substring(0, 2), 16);
            unescaped.append(Character.toString((char) hex));
            unescaped.append(nextToken.substring(2));
        }
        return unescaped.toString();
    }
  
/**
 * Parses the statement, numbers its ? wildcards from 1 in tree order, binds the values of
 * parameterMap to them, and then builds the statement objects. Binding must happen before
 * getStmtList so the built statement sees the values.
 */
public static DMLStmt buildUpdateStatement(MibConnection connection, String updateStatement, Map<Integer,Object> parameterMap) throws SQLException, ParseException{
    SQLStart start = connection.getSQLProcessor().parse(updateStatement);
    Map<Integer,SQLwildcard> wildCardMap = new HashMap();
    SQLUtils.buildWildcardMap(start, wildCardMap, 1);
    SQLUtils.fillWildcardMap(parameterMap, wildCardMap);
    // Only the first statement is returned, and it must be a DMLStmt, or the cast fails.
    return (DMLStmt) connection.getSQLProcessor().getStmtList(start, updateStatement).get(0);
}
        
 /**
  * Each key of parameterMap must be a wildcard index present in wildCardMap; an unknown index
  * makes get return null, and setting a value on it throws NullPointerException.
  */
 public static void fillWildcardMap(Map<Integer,Object> parameterMap, Map<Integer,SQLwildcard> wildCardMap){
     for(Map.Entry<Integer, Object> entry : parameterMap.entrySet())
         wildCardMap.get(entry.getKey()).jjtSetValue(entry.getValue());  
     
 } 

/**
 * Walks the tree depth-first, stores each wildcard under the next free index, and returns the
 * index after the last one used. Callers start at 1, matching JDBC parameter numbering.
 */
public static int buildWildcardMap(Node n, Map<Integer,SQLwildcard> map, int index) {
    int nextIndex = index;
    for(int i = 0; i < n.jjtGetNumChildren(); i++){
        Node node = n.jjtGetChild(i);
        if(node instanceof SQLwildcard){
            map.put(nextIndex,(SQLwildcard)node);
            nextIndex ++;
            // Once a wildcard child is recorded, the rest of this node's children are not scanned,
            // and control returns to the parent with the advanced index.
            return nextIndex;
        }else{
            // A child that is not a wildcard is searched recursively, and the index it returns
            // carries the numbering on to the next sibling.
            nextIndex = buildWildcardMap(node, map, nextIndex);
        }
    }
    return nextIndex;
}      
        
/**
 * Runs one batch of select * statements, one per table name, and turns the results into MibTable
 * objects that it passes to the callback. The result list must come back in the same order as
 * tableNames, because the tables and result sets are paired by position.
 */
public static void queryToMibTables(MibConnection connection, AsyncCallback<List<MibTable>> cb,ObjectName ... tableNames ){
    String selectStmts = "";
    List<MibTable> mibTables = new ArrayList();
    // Joining with semicolons turns, for example, the tables A and B into select * from A;select *
    // from B.
    for(ObjectName tableName : tableNames){
        if(!selectStmts.isEmpty())
            selectStmts += ";";
        selectStmts += "select * from "+tableName.getName();
        }
    connection.createStatement().executeQuery(selectStmts,  new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> results) {
                // The tables are created empty here, inside the success path, so a failed query
                // never builds any of them.
                for(ObjectName tableName : tableNames){
                      MibTable mt = new MibTable(connection.getMib(),tableName, new String[]{});
                      mibTables.add(mt);
                }
                try {
                    // A conversion error in any row aborts the whole result and reaches the
                    // callback as a failure.
                    updateTables(mibTables, results);
                    cb.onSuccess(mibTables);
                } catch (SQLException e) {
                    cb.onFailure(e);
                }
            }
            @Override
            public void onFailure(Exception ex) {
                cb.onFailure(ex);
            }
    });
}
/**
 * Blocking variant for non-GWT code: it calls the asynchronous version with a SyncCallback, then
 * calls run before reading the result.
 */
@GwtIncompatible
public static List<MibTable> queryToMibTables(MibConnection connection, ObjectName ... tableNames ) throws Exception{
 SyncCallback<List<MibTable>> cb = new SyncCallback<>();
 queryToMibTables(connection, cb, tableNames);
 cb.run();
 return cb.getResult();
}

/**
 * Copies each row of the i-th result set into a new entry of the i-th table, and converts every
 * attribute of the table by looking up the column of the same name.
 */
private static void updateTables(List<MibTable> mibTables, List<NavigableResultSet> results) throws SQLException{
    for(int i = 0; i < mibTables.size(); i++){
        MibTable mt = mibTables.get(i);
        NavigableResultSet resultSet = results.get(i);
      for(NavigableResultSet.Entry resultEntry : resultSet.getEntryList()){
          MibTableEntry mtEntry = mt.createTableEntry(new ASN1Class[]{});
          for(ObjectType attr : mt.getAttributes())
              try {
                  // convert2ASN1 returns null for a syntax it does not handle. Such attributes are
                  // left unset rather than failing the row.
                  ASN1Class asn1Value = SQLUtils.convert2ASN1(attr,resultEntry.getObject(attr.getName()));
                  if(asn1Value != null)
                      mtEntry.setValue(attr.getName(), asn1Value);
              } catch(Exception ex) {
                  // Any conversion failure, including a runtime one, aborts the update as an
                  // SQLException.
                  throw new SQLException(ex);
              }
         mt.addEntry(mtEntry);
      }
    }
}

    /**
     * Only plain table names are accepted here; a namespaced name must come in as an NSIdentifier
     * through the overload below.
     */
    public static boolean containsRowStatus(MibConnection connection,String tableName) throws SQLException {
        if(tableName.contains(SQL_NAMESPACE_SEPARATOR))
            throw new RuntimeException("Unsupported argument, tableName must not contain a dot");
        return containsRowStatus(connection, new NSIdentifier(tableName));
    }
    
    /**
     * The answer comes from the table metadata that analyze returns.
     */
    public static boolean containsRowStatus(MibConnection connection,NSIdentifier tableName) throws SQLException {
        return connection.createStatement().analyze(tableName).containsRowStatus();
    }

    /**
     * Unlike the overloads above, this method passes the string straight to analyze without
     * checking for a namespace separator.
     */
    public static boolean deleteSupported(MibConnection connection,String tableName) throws SQLException {
        return connection.createStatement().analyze(tableName).deleteSupported();
    }

    /**
     * The dot check keeps namespaced names out, because the NSIdentifier built below holds only
     * the plain name.
     */
    public static String getWhereExpression(MibConnection connection, SelectStmt select, String tableName, NavigableResultSet.Entry entry) throws SQLException {
        if(tableName.contains(SQL_NAMESPACE_SEPARATOR))
            throw new RuntimeException("Unsupported argument, tableName must not contain a dot");       
        return SQLUtils.getWhereExpression(connection, select, new NSIdentifier(tableName), entry);
    }
    /**
     * Builds a condition that singles out one row of the result. Each key of the table is equated
     * with that key's value in the entry, and the terms are joined with and. With keys ifIndex=3
     * and name="a", for example, the result is ifIndex = 3 and name = "a". If there are no keys,
     * the result is the empty string.
     */
    public static String getWhereExpression(MibConnection connection, SelectStmt select, NSIdentifier tableName, NavigableResultSet.Entry entry) throws SQLException {
        // getNsKeys takes the metadata of the select together with the select itself, so key names
        // are resolved against the columns the select actually returns.
        List<SelectStmt.Key> l = connection.createStatement().getNsKeys(connection.createStatement().getMetaData(select), select, tableName);
        StringBuilder expBuilder = new StringBuilder();
        boolean first = true;
        for(SelectStmt.Key s : l) {
            if(first)
                first = false;
            else
                expBuilder.append(" and ");
            // The column name goes into the text, but the value is read through colIdentifier, the
            // key's identifier in the result entry.
            expBuilder.append(s.colName).append(" = ").append(SQLUtils.convertToSQLparseableValue(entry.getObject(s.colIdentifier,Object.class)));
        }
        return expBuilder.toString().trim();
    }

    /**
     * Returns the pair renamed to its real column in the given table, or null when the alias or
     * column is not part of that table.
     */
    public static Pair partOfTable(MibConnection connection, SelectStmt select, String tableName, Pair value) throws SQLException {
        String colName = SQLUtils.resolveColumnName(connection, select, tableName, value.getName());
        return colName != null ? new Pair(colName,value.getValue()) : null;
    }
    public static Pair partOfTable(MibConnection connection, SelectStmt select, TableName tableName, Pair value) throws SQLException {
        String colName = SQLUtils.resolveColumnName(connection, select, tableName.getNameNS(), value.getName());
        return colName != null ? new Pair(colName,value.getValue()) : null;
    }
    
    /**
     * Rejects dotted names and delegates to the NSIdentifier overload.
     */
    static String resolveColumnName(MibConnection connection, SelectStmt select, String tableName, String aliasOrColumnName) throws SQLException {
        if(tableName.contains(SQL_NAMESPACE_SEPARATOR))
            throw new RuntimeException("Unsupported argument, tableName must not contain a dot");
        return SQLUtils.resolveColumnName(connection, select, new NSIdentifier(tableName), aliasOrColumnName);
    }
    
    /**
     * Maps a label from the select back to a column of the given table. For an explicit column
     * list it searches the columns whose label matches, and takes the first variable that both
     * exists in the table and is qualified by that table or by its alias. For select * the name is
     * used as is, if the table has it. Returns null when nothing matches.
     */
    static String resolveColumnName(MibConnection connection, SelectStmt select, NSIdentifier tableName, String aliasOrColumnName) throws SQLException {
        TableMetaData tableMetaData = connection.createStatement().analyze(tableName);
        String colName = null;
        if (!select.isStarRequest()) {
            List<Column> cols = select.getColumns();
            for (Column col : cols) {
                // A match found in the previous column ends the search before the next column is
                // examined.
                if(colName!= null)
                   return colName;
                if (col.hasLabel(new ColumnName(aliasOrColumnName))) {
                    List<Column.Variable> attributes = col.getVariableList();
                    for (Column.Variable attribute : attributes) {
                        // A column can reference several variables, as an expression does. Only
                        // one that belongs to this table counts.
                        if (tableMetaData.hasColumn(attribute.getName()) && matchTableName(tableMetaData, attribute, select)) {
                            colName = attribute.getName();
                            break;
                        }
                    }
                }
            }
        } else {
            // Under select *, aliases cannot exist, so the name must be a real column of the
            // table.
            if (tableMetaData.hasColumn(aliasOrColumnName))
                colName = aliasOrColumnName;
        }
        return colName;
    }


    /**
     * A variable belongs to the table when its qualifier is the table's simple name. Failing that,
     * it belongs when the FROM table, or any conditionally joined table, is this table and the
     * qualifier equals that table's alias.
     */
    private static boolean matchTableName(TableMetaData tableMetaData, Column.Variable attribute, SelectStmt select) throws SQLException {
        boolean match = tableMetaData.getSimpleName().equals(attribute.getTableName());
        if (!match) {
            TableName fromTableName = select.getFrom();
            // The alias comparison is made only when the FROM entry refers to this same table, so
            // an alias of another table cannot match.
            if(tableMetaData.getSimpleName().equals(fromTableName.getMethodName())){
                match = fromTableName.getAlias().equals(attribute.getTableName());
            }
            if (!match) {
                // Here only a positive match returns early, so a later join can still match after
                // an earlier join of the same table failed.
                for (TableName joinedTableName : select.getConditionalJoinTables()) {
                    if(tableMetaData.getSimpleName().equals(joinedTableName.getMethodName())){
                        match = joinedTableName.getAlias().equals(attribute.getTableName());
                        if(match)
                            return true;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Wraps matchNs and keeps only the simple names of the matching tables.
     */
    public static List<String> match(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry, boolean bestMatch) throws SQLException {
        List<String> sl = new ArrayList();
         matchNs(connection, select, entry, bestMatch).stream().forEach(new Consumer<NSIdentifier>() {
            @Override
            public void accept(NSIdentifier t) {
                sl.add(t.getName());
            }
        });
         return sl;
    }
    /**
     * Finds the tables in the select whose every key has a non-null value in the given row. The
     * tables are tried in descending order of key count. With bestMatch, the search stops after
     * the first key-count group that produces any match. For example, with table A having two keys
     * and table B one, a row with both keys of A set yields [A] for bestMatch, and [A, B] for
     * allMatch when B's key is also set.
     */
    public static List<NSIdentifier> matchNs(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry, boolean bestMatch) throws SQLException {
        // Groups the tables by their number of keys. Sorting the counts lets the loop below start
        // at the most specific tables.
        Map<Integer, List<TableMetaData>> map = getKeyMap(select, connection);
        Integer[] keyMap = map.keySet().toArray(new Integer[]{});
        Arrays.sort(keyMap);
        List<NSIdentifier> tables = new ArrayList();

        for (int i = keyMap.length - 1; i >= 0; i--) {
            // Tables that share the winning key count are all added, so bestMatch can still return
            // more than one table.
            if (!bestMatch || tables.isEmpty()) {
                for (TableMetaData tableMetaData : map.get(keyMap[i])) {
                    boolean hasNullValue = false;
                    for (int j = 0; j < tableMetaData.getKeys().size() && !hasNullValue; j++) {
                        String keyName = tableMetaData.getKeys().get(j);
                        // With an explicit column list, the key must appear among the select's
                        // columns under some name. Otherwise the row cannot be matched, and an
                        // SQLException is thrown.
                        if (!select.isStarRequest()) {
                            String s = select.getColumnName(keyName);
                            if (s == null) {
                                throw new SQLException("Select columns does not contain key \"" + keyName + "\" from table \"" + tableMetaData.getSimpleName() + "\"");
                            }
                            keyName = s;
                        }
                        // A single null key disqualifies the table and ends the scan of its
                        // remaining keys.
                        if (entry.getObject(keyName, Object.class) == null) {
                            hasNullValue = true;
                        }
                    }
                    if (!hasNullValue) {
                        tables.add(new NSIdentifier(tableMetaData.getNamespace(),tableMetaData.getSimpleName()));
                    }
                }
            }
        }
        return tables;
    }

    /**
     * Returns only the tables that have the most keys among the matches.
     */
    public static List<String> bestMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException {
        return SQLUtils.match(connection, select, entry, true);
    }

    /**
     * Returns all tables whose keys are non-null in the row, most keys first.
     */
    public static List<String> allMatch(MibConnection connection, SelectStmt select, NavigableResultSet.Entry entry) throws SQLException {
        return SQLUtils.match(connection, select, entry, false);
    }

    // groups the analyzed tables of the select by their number of keys
    private static Map<Integer, List<TableMetaData>> getKeyMap(SelectStmt select, MibConnection connection) throws SQLException {
        // The keys are key counts, and the lists keep the tables in the order that
        // select.getTables returns them.
        Map<Integer, List<TableMetaData>> map = new HashMap();

        List<TableName> tableList = select.getTables(7);
        tableList.stream()
                .map(tn -> analyze(connection, tn))
                .forEachOrdered(tableMetaData -> {
                    // A new count starts a mutable list, because Arrays.asList alone is fixed-size
                    // and could not take the later add.
                    int keys = tableMetaData.getKeys().size();
                    List<TableMetaData> l = map.get(keys);
                    if (l == null) {
                        map.put(keys, new ArrayList<>(Arrays.asList(tableMetaData)));
                    } else {
                        l.add(tableMetaData);
                    }
                });

        return map;
    }

    /**
     * Returns the namespaced name of the first table in the select that has the column, or null
     * when none has it. If two tables share the column name, the earlier table wins.
     */
    public static NSIdentifier getTableNS(MibConnection connection, SelectStmt selectStatement, String columnName) throws SQLException {
        for (TableName tableName : selectStatement.getTables()) {
            TableMetaData metaData = connection.createStatement().analyze(tableName.getNameNS());
            if (metaData.hasColumn(columnName)) {
                return tableName.getNameNS();
            }
        }
        return null;
    }


    /**
     * Used in CREATE and UPDATE stmts to convert a value to a supported SQL
     * type.
     *
     * @param value
     * @return
     */
    public static String convertToSQLparseableValue(Object value) {
        // Strings are quoted; byte arrays and BitSets become E\x hex literals; Object arrays
        // become {...} lists; and Integer, Long and BigDecimal are written as is. Anything else is
        // written through toString after a warning is logged.
        String sqlValue;
        if (value instanceof String) {
            // A string that contains a double quote gets the E prefix, and each quote inside it
            // becomes \x22. For example, say "hi" is written as E"say \x22hi\x22".
            sqlValue = ((String) value).contains("\"") ?
                    "E\"" + ((String) value).replace("\"","\\x22") + "\"" : "\"" + value + "\"";
        } else if (value instanceof byte[]) {
            sqlValue = convert2SQLByteArray((byte[]) value);
        } else if (value instanceof BitSet) {
            sqlValue = convert2SQLByteArray(toByteArray((BitSet) value));
        } else if (value instanceof Object[]) {
            // Array elements are comma separated, and string elements are quoted. For example,
            // {1,"a"} comes from the array [1, "a"]. Quotes inside those strings are not escaped.
            String ret = "{";
            boolean first = true;
            for (Object o : ((Object[]) value)) {
                if (!first) {
                    ret += ",";
                }
                // A null element aborts the whole conversion rather than being written as a
                // placeholder.
                if (o == null) {
                    throw new RuntimeException("Array contains null values");
                }
                ret += (o instanceof String ? ("\"" + o.toString() + "\"") : o.toString());
                first = false;
            }
                ret += "}";
            sqlValue = ret;
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigDecimal) {
            sqlValue = value.toString();
        } else {
            // The type check here only sets the flag that goes into the log; it does not reject
            // the value.
            boolean sqlType;
            try {
                SQLUtils.checkSQLType(value);
                sqlType = true;
            } catch (SQLException e) {
               sqlType = false;
            }
            LOGGER.warning("SQLUtils.convertToSQLparseableValue, sqlType: " + sqlType + ": " + ((value == null) ? "null" : value.getClass() + " => " + value.toString()));
             // The warning is logged before this check, so a null value is logged and then
             // rejected.
             if(value == null)
                throw new RuntimeException("Value is null");         
            sqlValue =  value.toString();
        }
        return sqlValue;
    }

    /**
     * Produces the prefix E\ followed by x and two lowercase hex digits per byte. For example, the
     * bytes 0x0A and 0xFF become E\x0aff, and an empty array becomes E\x0.
     */
    public static String convert2SQLByteArray(byte[] byteValue) {
        return SQL_BYTE_PREFIX + HEX_PREFIX + toUnsignedByteArrayString(byteValue);
    }

    /**
     * Maps a MIB syntax to a java.sql.Types constant. A null syntax, and any syntax that none of
     * the checks recognise, give Types.OTHER.
     */
    public static int getSQLType(Syntax syntax) {
        if (syntax == null) {
            return Types.OTHER;
        }
        // The order decides between overlapping syntaxes. A hinted octet string becomes VARCHAR
        // before the VARBINARY test is reached, and the truth value is checked before the integer
        // test, so a syntax that matches both yields BOOLEAN.
        if (syntax.isEncodedAsIpAddress() || syntax.isEncodedAsObjectIdentifier()
                || (syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat())) {
            return Types.VARCHAR;
        } else if (syntax.isEncodedAsCounter64()) {
            return Types.NUMERIC;
        } else if (syntax.isTruthValue()) {
            return Types.BOOLEAN;
        } else if (syntax.isEncodedAsNetworkAddress()) {
            return Types.CHAR;
        } else if (syntax.isEncodedAsCounter() || syntax.isEncodedAsGauge() || syntax.isEncodedAsTimeTicks()) {
            return Types.BIGINT;
        } else if (syntax.isEncodedAsInteger() || syntax.getName().equals("Integer")) {
            return Types.INTEGER;

        } else if (syntax.isEncodedAsOctetString() && !syntax.supportsDisplayHintInputFormat()) {
            return Types.VARBINARY;
        } else {
            return Types.OTHER;
        }
    }
    
    /**
     * Gives the column type name for a syntax, based on getSQLType.
     */
    public static String getColumnTypeName(Syntax syntax) {
        switch (SQLUtils.getSQLType(syntax)) {
            case Types.INTEGER:
                return "INTEGER";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.BIGINT:
                // BIGINT columns are reported with the name LONG rather than BIGINT.
                return "LONG";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.CHAR:
                return "CHAR";
            default:
                // For Types.OTHER the text names the syntax, so this branch dereferences syntax
                // and needs it to be non-null.
                return "undefined for column no: " + syntax.getName();
        }
    }

     /**
      * Produces a SET list, for example a = 1,b = "x". Each value goes through
      * convertToSQLparseableValue, and an empty list gives an empty string.
      */
     public static String toUpdateString(List<Pair> l){
        StringBuilder ret = new StringBuilder();
        for(Pair v : l){
            if(!ret.toString().isEmpty())
                ret.append(",");
            ret.append(v.getName()).append(" = ").append(convertToSQLparseableValue(v.getValue()));
        }
        return ret.toString();
    }
    /**
     * Produces a column list and a value list in the same order, for example (a,b) values (1,"x").
     * The two loops walk the same pairs, so the positions always line up.
     */
    public static String toInsertString(List<Pair> l){
       StringBuilder ret = new StringBuilder("(");
       for(int i =0; i < l.size();i++){
            if(i>0)
                ret.append(",");
            ret.append(l.get(i).getName());
        }
        ret.append(") values (");
        for(int i =0; i < l.size();i++){
            if(i>0)
                ret.append(",");
            ret.append(convertToSQLparseableValue(l.get(i).getValue()));
        }
        ret.append(")");
        return ret.toString();
     }



    /**
     * Accepts only the Java types that the rest of this code can write as SQL, and accepts null.
     * Anything else raises SQLFeatureNotSupportedException with the class name.
     */
    static void checkSQLType(Object value) throws SQLException {
        if (!(value instanceof String
                || value instanceof Integer
                || value instanceof BigDecimal
                || value instanceof Long
                || value instanceof byte[]
                || value == null
                || value instanceof Object[]
                || value instanceof Boolean)) {
            throw new SQLFeatureNotSupportedException("unsupported type: " + value.getClass());
        }
    }

    /**
     * Each byte is masked with 0xFF so that negative bytes print as two unsigned hex digits. The
     * byte -1, for example, gives ff and not ffffffff.
     */
    private static String toUnsignedByteArrayString(byte[] ba) {
        String s = "";
        for (byte b : ba) {
            String bs = Integer.toHexString(b & 0xFF);
            // A single hex digit gets a leading zero, so every byte takes exactly two characters.
            s += bs.length() == 1 ? "0" : "";
            s += bs;
        }
        // An empty array gives 0 rather than an empty digit string.
        if (s.isEmpty()) {
            s += '0';
        }
        return s;
    }

    /**
     * Packs the bits big-endian within each byte, with bit 0 as the most significant bit of byte
     * 0. For example, bits 0 and 9 give length 10, so two bytes result: 0x80 and then 0x40.
     */
    private static byte[] toByteArray(BitSet bits) {
        // The size is length/8 + 1. When the length is a multiple of 8, as with a length of 8, the
        // array ends with one zero byte beyond the last set bit.
        int byteLength = (bits.length() == 0) ? 0 : bits.length() / 8 + 1;
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                int bytePos = i / 8;
                // Inverting the position within the byte puts lower bit indexes in the higher bits
                // of each byte.
                int bitPos = (7 - (i % 8));
                int value = bytes[bytePos]|(1 << bitPos);
                bytes[bytePos] = (byte) value;
            }
        }
        return bytes;
    }

    
    
    
     /**
     * METHODS FIX TABLE DEPENDENCIES
     */
    public static List<SelectStmt> removeDependencies(MibConnection connection, List<SelectStmt> selectStmts, Map<String,ObjectName[]> capabilityMap, RPNEvaluator evaluator) throws SQLException {
        // Rewrites each select so that the parts that depend on disabled capabilities are removed.
        // A select whose FROM table is itself disabled is then dropped entirely. A select without
        // a FROM table is always kept.
        List<SelectStmt> returnList = new ArrayList();
        for (SelectStmt select : selectStmts) {
            // The joins, unions and columns are pruned before the FROM check, so even a select
            // that is later dropped has already been modified in place.
            modifySelect(select, capabilityMap, evaluator);
            TableName fromName = select.getFrom();
            if (fromName != null) {
                if (!isRemoved(capabilityMap, select.getFrom().getObjectName(), evaluator)) 
                    returnList.add(select);
            } else 
                returnList.add(select);
        }
        return returnList;
    }

    /**
     * For each table of the select that the capabilities remove, this drops the matching joins and
     * union parts. It then lets the select remove its columns using the same capability map.
     */
    private static void modifySelect(SelectStmt select, Map<String,ObjectName[]> capabilityMap, RPNEvaluator evaluator) throws SQLException{
       for (TableName tableName : select.getTables()) {
            if (isRemoved(capabilityMap, tableName.getObjectName(), evaluator)) {
                for (TableName lf : select.getJoins())
                    if (lf.equals(tableName))
                        select.removeJoin(lf);
                for (SQLunionTable u : select.getUnionList()) {
                    TableName unionTableName = select.getName(u);
                    if (unionTableName.equals(tableName))
                        select.removeUnion(u);
                }
            }
        }
       // Runs whether or not any table was removed, so columns can be dropped from a select whose
       // tables all stay.
       select.removeColumns(capabilityMap, evaluator);
    }

    /**
     * A table is removed only when it appears in some capability entry whose key expression the
     * evaluator finds false. A table that is listed nowhere is never removed.
     */
    static boolean isRemoved(Map<String,ObjectName[]> capabilityMap, NSIdentifier tableName, RPNEvaluator evaluator) {
        for (Map.Entry<String,ObjectName[]> entry : capabilityMap.entrySet()) {
            if (Arrays.asList(entry.getValue()).contains(convert2ObjectName(tableName))) {
                // The first entry that lists the table decides the result. If the table appears
                // under several capabilities, the outcome depends on the map's iteration order.
                return !evaluator.isTrue(entry.getKey());
            }
        }
        return false;
    }



     
     /**
      * Builds the ObjectName that the capability arrays hold, so the contains check compares like
      * with like.
      */
     static ObjectName convert2ObjectName(NSIdentifier tableName){
         return new ObjectName(tableName.getName(),tableName.getNamespace());
     }
     
    /**
     * Renders a port list as an octet string of the given length, then as an E\x hex literal.
     */
    public static String convertToSQLparseableValue(PortList portList, int length) {
        return convert2SQLByteArray(portList.toOctetString(length).getBytes());
    }

    /**
     * 
     * @param a
     * @param b
     * @param blackList
     * @return true if the writable, non blacklisted values of the tables differ
     */
    public static boolean isDifferent(List<NavigableResultSet> a, List<NavigableResultSet> b, List<String> blackList) {
        // The result sets are compared pairwise by position, and the rows within them by index as
        // well. A different row count in any pair counts as a difference at once.
        try {
            int j = 0;
            for (NavigableResultSet resultSet1 : a) {
                int i = 0;
                // b must have at least as many result sets as a, because it is indexed in step
                // with a's iteration.
                NavigableResultSet resultSet2 = b.get(j);

                if (resultSet1.getEntryList().size() != resultSet2.getEntryList().size()) {
                    return true;
                } else {
                    for (NavigableResultSet.Entry e : resultSet1.getEntryList()) {
                        NavigableResultSet.Entry e2 = resultSet2.getEntryList().get(i);
                        if (e != null && e2 != null) {
                            for (String s : e.keySet()) {
                                // Only the columns that are neither blacklisted nor writable in
                                // a's metadata are skipped; everything else is compared.
                                if (!blackList.contains(s)) {
                                    if (resultSet1.getMetaData().isWritable(s)) {
                                        // When either side holds null, the column is ignored, so a
                                        // change between null and a value does not count as a
                                        // difference.
                                        if (e.getObject(s) != null && e2.getObject(s) != null) {
                                            // Byte arrays are compared by content, because equals
                                            // on arrays compares only references.
                                            if (e.getObject(s) instanceof byte[]) {
                                                if (!Arrays.equals(e.getObject(s, byte[].class), e2.getObject(s, byte[].class))) {
                                                    return true;
                                                }
                                            } else if (!e.getObject(s).equals(e2.getObject(s))) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                            i++;
                        } else {
                            // A null row on either side ends the comparison with false, without
                            // looking at the remaining rows or result sets.
                            return false;
                        }
                    }
                    j += 1;
                }
            }
        } catch (IllegalArgumentException | SQLException ex) {
            // Errors while reading values are reported as no difference.
            return false;
        }
        return false;
    }

    /**
     * Formats an enumeration member as name = value.
     */
    static String asValueAndName(MibEnumeration mibEnum) {
        return mibEnum.getName() + " = " + mibEnum.getValue();
    }

    /**
     * True when the union node's value is all, as in UNION ALL.
     */
    static boolean isAll(SQLunionTable unionNode) {
        return "all".equals(unionNode.jjtGetValue());
    }

    /**
     * Converts a value read from the MIB into a plain SQL object, much like
     * convert2StandardSQLType. The differences are that it throws a checked SQLException on an
     * unknown type or null, and that it tests the syntax for the display-hint case before testing
     * the value's type.
     */
    static Object convert2SQLType(ASN1Class value, Syntax syntax) throws SQLException {
        Object sqlValue;
        if (value instanceof NoSuchObject) {
            sqlValue = null;
        } else if (value instanceof NoSuchInstance) {
            sqlValue = null;
        } else if (syntax.isEncodedAsOctetString() && syntax.supportsDisplayHintInputFormat()) {
            sqlValue = syntax.convertAsn1Object2String((OctetString) value, Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter);
        } else if (value instanceof Integer32) {
            // For a truth value, only 1 maps to true; any other integer maps to false.
            sqlValue = syntax.isTruthValue() ? ((Integer32) value).getValue() == 1 : ((Integer32) value).getValue();
        } else if (value instanceof Counter) {
            sqlValue = ((Counter) value).longValue();
        } else if (value instanceof Gauge) {
            sqlValue = ((Gauge) value).longValue();
        } else if (value instanceof TimeTicks) {
            sqlValue = ((TimeTicks) value).longValue();
        } else if (value instanceof Oid) {
            sqlValue = ((Oid) value).toString();
        } else if (value instanceof OctetString) {
            sqlValue = ((OctetString) value).getBytes();
        } else if (value instanceof Counter64) {
            sqlValue = new BigDecimal(((Counter64) value).getValue());
        } else if (value instanceof IpAddress) {
            sqlValue = ((IpAddress) value).getHostAddress();
        } else {
            throw new SQLException((value == null) ? "Value is NULL" : value.getClass().getName());
        }
        // This check guards the result; each branch above produces a type that it accepts.
        SQLUtils.checkSQLType(sqlValue);
        return sqlValue;
    }

    /**
     * A query expression with exactly one child counts as local.
     */
    static boolean isLocalQuery(SQLquery_expression queryExpressionNode) {
        return queryExpressionNode.jjtGetNumChildren() == 1;
    }

    /**
     *
     * only returns from int values
     *
     * @param searchConditionNode
     * @return <ColumnName>,<sql value >
     *
     * @throws SQLException
     */
    static List<AbstractStmt.Value> getVariablesAndValues(SQLsearch_condition searchConditionNode) throws SQLException {
        // Pairs the identifiers and the integer literals found under the first child of the
        // condition by position. For example, a = 1 and b = 2 gives a with 1 and b with 2. Nested
        // selects are not searched, because SQLselect is passed as the stop node.
        List<AbstractStmt.Value> vars = new ArrayList();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);

            List<SQLregular_identifier> l = new ArrayList();
            getAllChilds(booleanPrimary, SQLregular_identifier.class, l, SQLselect.class);

            List<SQLinteger> li = new ArrayList();
            getAllChilds(booleanPrimary, SQLinteger.class, li, SQLselect.class);
            // The loop runs over the integers, so there must be at least as many identifiers as
            // integers, or get throws. Any extra identifiers are ignored.
            for (int i = 0; i < li.size(); i++) {
                String[] s = SQLUtils.evaluateRegularIdentifier(l.get(i));
                // The value array of the identifier holds the qualifier at index 0 and the name at
                // index 1, which is why they are passed in reverse order.
                ColumnName cn = new ColumnName(s[1], s[0]);
                Object value = li.get(i).value;
                vars.add(new AbstractStmt.Value(cn, value));
            }
        }
        return vars;
    }

    /**
     * Collects each distinct column referenced in the condition, outside nested selects. The set
     * removes repeated references to the same column.
     */
    static Collection<ColumnName> getVariables(SQLsearch_condition searchConditionNode) {
        Set<ColumnName> vars = new HashSet<>();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);
            List<SQLregular_identifier> l = new ArrayList();
            getAllChilds(booleanPrimary, SQLregular_identifier.class, l, SQLselect.class);
            l.stream().forEach((t) -> {
                String[] s = evaluateRegularIdentifier(t);
                vars.add(new ColumnName(s[1], s[0]));
            });
            
        }
        return vars;
    }
        /**
         * Unlike getVariables, this returns the raw column-name nodes, keeps duplicates and also
         * searches nested selects, because no stop node is given.
         */
        static Collection<SQLcolumn_name> getVariables2(SQLsearch_condition searchConditionNode) {
        List<SQLcolumn_name> vars = new ArrayList<>();
        if (searchConditionNode != null) {
            SimpleNode booleanPrimary = (SimpleNode) searchConditionNode.jjtGetChild(0);
            getAllChilds(booleanPrimary, SQLcolumn_name.class, vars, null);
        }
        return vars;
    }
     /**
      * Used by getAllChilds and getFirstChild as the type test for nodes. Equal classes match at
      * once; otherwise the superclass chain of cls is walked up to Object.
      */
     static boolean isAssignableFrom(Class baseClass, Class<?> cls){
         if(cls.equals(baseClass))
             return true;
         Class currentSuperClass = cls.getSuperclass();
         while(currentSuperClass != null){
             if(currentSuperClass.equals(cls))
                 return true;
             currentSuperClass = currentSuperClass.getSuperclass();
         }
         return false;
     } 
    /**
     * Returns all descendants of node that pass the type test, in depth-first order, without any
     * stop node.
     */
    static <T> List<T> getList(SimpleNode node, Class<T> type) {
        List<T> l = new ArrayList();
        getAllChilds(node, type, l, null);
        return l;
    }

    /**
     * Appends the matching descendants to l in pre-order: a child is added before its own children
     * are searched. A null node adds nothing.
     */
    static <T> void getAllChilds(SimpleNode node, Class<T> type, List<T> l, Class stopNode) {
        // The stop-node test is applied to the node being entered, so a node that hits the stop
        // class contributes none of its descendants.
        if (!(node == null || (stopNode != null && isAssignableFrom(node.getClass(), stopNode )))) {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node childNode = node.jjtGetChild(i);
                if (isAssignableFrom(childNode.getClass(), type)) {
                        l.add((T) childNode);
                    }
                if (node instanceof SimpleNode) {
                    getAllChilds((SimpleNode) childNode, type, l, stopNode);
                }
            }
        }
    }


    /**
     * The second child of a derived column, when present, is its AS clause, and the alias is the
     * name part of that identifier.
     */
    static void initAlias(SQLderived_column derivedColumn, Column column) throws SQLException {
        if (derivedColumn.jjtGetNumChildren() > 1) {
            column.setAlias(evaluateAsClause((SQLas_clause) derivedColumn.jjtGetChild(1))[1]);
        }
    }

    /**
     * The AS clause's first child must be a column name, or the cast fails.
     */
    static String[] evaluateAsClause(SQLas_clause asClauseNode) throws SQLException {
        return evaluateColumnName((SQLcolumn_name) asClauseNode.jjtGetChild(0));
    }

    /**
     * Only a column name that is an actual identifier is supported; any other child raises
     * SQLFeatureNotSupportedException.
     */
    private static String[] evaluateColumnName(SQLcolumn_name columnNameNode) throws SQLException {
        Node childNode = columnNameNode.jjtGetChild(0);
        if (childNode instanceof SQLactual_identifier) {
            String[] returnValue = evaluateActualIdentifier((SQLactual_identifier) childNode);
            return returnValue;
        }
        throw new SQLFeatureNotSupportedException(childNode == null ? "Child not is null" : childNode.getClass().getName());
    }

    /**
     * Only a regular identifier is supported beneath an actual identifier.
     */
    private static String[] evaluateActualIdentifier(SQLactual_identifier actualIdentifierNode) throws SQLException {
        Node childNode = actualIdentifierNode.jjtGetChild(0);
        if (childNode instanceof SQLregular_identifier) {
            String[] returnValue = evaluateRegularIdentifier((SQLregular_identifier) childNode);
            return returnValue;
        }
        throw new SQLFeatureNotSupportedException(childNode == null ? "Child not is null" : childNode.getClass().getName());
    }

    /**
     * The parser stores a String array on the node, with the qualifier at index 0 and the name at
     * index 1.
     */
    static String[] evaluateRegularIdentifier(SQLregular_identifier regularIdentfierNode) {
        return (String[]) regularIdentfierNode.jjtGetValue();
    }

    /**
     * Searches only the immediate children and compares exact class names. Subclasses do not
     * match, and null is returned when no child matches.
     */
    static <T> T getDirectChild(SimpleNode node, Class<T> type) {
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            Node child = node.jjtGetChild(i);
            if (child.getClass().getName().equals(type.getName())) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first descendant passing the type test. It checks a
     * child before descending into it, and returns null for a null node or when nothing matches.
     */
    static <T> Node getFirstChild(SimpleNode node, Class<T> type) {
        if(node != null)
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node childNode = node.jjtGetChild(i);
                if (isAssignableFrom(childNode.getClass(),type))
                    return childNode;
                if (childNode instanceof SimpleNode) {
                    Node n = getFirstChild((SimpleNode) childNode, type);
                    if (n != null) {
                        return n;
                    }
                }
            }
        return null;
    }
    ///////////////////////
    //UTILS
    ///////////////////////
    static ColumnName getColumnName(Node node) throws SQLException {
        // Valid only for the node types that getNSIdentifier accepts.
        return new ColumnName(getNSIdentifier(node));
    }
    /**
     * Follows the chain from a column-name or table-name node to its actual identifier, and from
     * there to its regular identifier. Any other node type raises SQLException.
     */
    static NSIdentifier getNSIdentifier(Node node) throws SQLException {
            if (node instanceof SQLcolumn_name || node instanceof SQLtable_name) {
                SQLactual_identifier actualIdentifer = SQLUtils.getDirectChild((SimpleNode) node, SQLactual_identifier.class);
                // getDirectChild returns null when the expected child is absent, and the next line
                // then throws NullPointerException.
                SQLregular_identifier regularIdentifier = SQLUtils.getDirectChild(actualIdentifer, SQLregular_identifier.class);
                // Index 0 becomes the namespace and index 1 the name of the identifier.
                String[] s = (String[]) regularIdentifier.jjtGetValue();
                return new NSIdentifier(s[0], s[1]);
            } else {
                throw new SQLException("Not expected argument type");
            }
    }


     

    /**
     * Requires a value on the node; otherwise toString throws NullPointerException.
     */
    static String stringValue(SimpleNode node) {
        return node.jjtGetValue().toString();
    }

    /**
     * A stricter formatter than convertToSQLparseableValue. Booleans print as true or false, and
     * strings are quoted without escaping embedded quotes. null and Object[] pass the type check
     * but reach the final SQLException.
     */
    static String convert2SQLStringValue(Object sqlValue) throws SQLException {
        SQLUtils.checkSQLType(sqlValue);
        if (sqlValue instanceof String) {
            return "\"" + (sqlValue) + "\"";
        } else if (sqlValue instanceof Integer || sqlValue instanceof Long || sqlValue instanceof BigDecimal || sqlValue instanceof Boolean) {
            return sqlValue.toString();
        } else if (sqlValue instanceof byte[]) {
            return convert2SQLByteArray((byte[]) sqlValue);
        } else {
            throw new SQLException();
        }
    }


    /**
     * Looks up the attribute among the children of the table's parent attribute first, then among
     * its index attributes. A name found in neither passes a null attribute on, and the next
     * method then fails on it.
     */
    static ASN1Class convert2ASN1(String attributeName, Object sqlValue, MibTable table) throws SQLException {
        ObjectType attr;
        attr = table.getParentAttribute().getChild(attributeName);
        if(attr==null){
            attr =  table.getIndexAttribute(attributeName);
        }
        return convert2ASN1(attr, sqlValue);
    }

    /**
     * Converts a value from a result set into the ASN.1 type of the attribute's syntax. SQL NULL
     * becomes ASN1Null.INSTANCE. A syntax that none of the branches handle returns null, and
     * callers such as updateTables skip it.
     */
    static ASN1Class convert2ASN1(ObjectType attr, Object sqlValue) throws SQLException {
        Syntax syntax = attr.getSyntax();
        ASN1Class asn1Class = null;
        SQLUtils.checkSQLType(sqlValue);
        if (sqlValue == null) {
            asn1Class = ASN1Null.INSTANCE;
        } else {
            if (syntax.isEncodedAsCounter()) {
                asn1Class = Counter.parseCounter(sqlValue.toString());
            } else if (syntax.isEncodedAsGauge()) {
                asn1Class = Gauge.parseGauge(sqlValue.toString());
            } else if (syntax.isEncodedAsIpAddress()) {
                try {
                    asn1Class = IpAddress.parse(sqlValue.toString());
                } catch (UnknownHostException ex) {
                    throw new SQLFeatureNotSupportedException("Value cannot be converted");
                }
            } else if (syntax.isEncodedAsObjectIdentifier()) {
                asn1Class = new Oid(sqlValue.toString());
            } else if (syntax.isEncodedAsTimeTicks()) {
                asn1Class = TimeTicks.parseTimeTicks(sqlValue.toString());
            } else if (syntax.isTruthValue()) {
                // The truth-value check comes after the object-identifier and time-ticks checks
                // but before the integer check. Any text other than true, ignoring case, maps to
                // the FALSE constant.
                asn1Class = Integer32.valueOf((Boolean.parseBoolean(sqlValue.toString()) ? SNMPv2_TC.TruthValue.TRUE : SNMPv2_TC.TruthValue.FALSE).intValue());
            } else if (syntax.isEncodedAsInteger()) {
                asn1Class = Integer32.decode(sqlValue.toString());
            } else if (syntax.isEncodedAsOctetString()) {
                // A String becomes an octet string from its characters and a byte[] is wrapped
                // directly. Other accepted types, such as Integer, are refused.
                if (sqlValue instanceof String) {
                    asn1Class = OctetString.valueOf(sqlValue.toString());
                } else if (sqlValue instanceof byte[]) {
                    asn1Class = new OctetString((byte[]) sqlValue);
                } else {
                    throw new SQLFeatureNotSupportedException();
                }
                // For a hinted syntax, the octet string is decoded as UTF-8 and parsed through the
                // display hint. This turns display text such as a formatted address back into its
                // encoded bytes.
                if (syntax.supportsDisplayHintInputFormat()) {
                    try {
                        asn1Class = syntax.convertString2ASN1Object(((OctetString) asn1Class).toUTF8String(), Syntax.Format.displayHintAndEnumFormat, Converter.NoneConverter);
                    } catch (NotConvertableException ex) {
                        throw new SQLFeatureNotSupportedException("Value cannot be converted");
                    }
                }
            } else if(syntax.isEncodedAsCounter64()) {
                // A Counter64 column must hold a BigDecimal; any other type fails the cast. The
                // fraction is dropped by toBigInteger.
                asn1Class = Counter64.valueOf(((BigDecimal) sqlValue).toBigInteger());
            }
        }
        return asn1Class;

    }
    
    /**
     * Collects the MIB namespaces that a statement refers to and loads those MIBs before the
     * statement runs. A load failure is reported as a syntax error carrying the INVALID_TABLE
     * vendor code.
     */
    void loadRequiredMib(Mib mib, MibUtils.DataResource mibStreamResource, Statement statement) throws SQLException {
        List<String> requiredMibs = new ArrayList<>();
        if (statement instanceof SelectStmt) {
            SelectStmt selectStmt = (SelectStmt) statement;
            
            // For a select, the namespaces of the FROM table and of every join are required.
            // Unqualified names are skipped, and a namespace that occurs more than once is added
            // once per occurrence.
            if (selectStmt.getFrom() != null && selectStmt.getFrom().getObjectName().getNamespace() != null) {
                requiredMibs.add(selectStmt.getFrom().getObjectName().getNamespace());
            }
            
            for (TableName j : selectStmt.getJoins()) {
                if (j.getObjectName().getNamespace() != null) {
                    requiredMibs.add(j.getObjectName().getNamespace());
                }
            }
        } else if (statement instanceof AbstractStmt) {
            // For other statement kinds, the namespace of the target table is added without a null
            // check.
            requiredMibs.add(((AbstractStmt) statement).getTableName().getNamespace());
        } else if (statement instanceof DeleteFromStmt) {
            requiredMibs.add(((DeleteFromStmt)statement).getTableName().getNamespace());
        }
        try {
            MibUtils.load(mib, mibStreamResource, requiredMibs.toArray(new String[]{}));
        } catch (MibException ex) {
            throw new SQLSyntaxErrorException(ex.toString(), "", VendorCodeError.Error.INVALID_TABLE.getCode());
        }
    }
}
