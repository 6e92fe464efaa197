/*
 * Parses a JSON spec of types, groups and methods into lookup maps, then answers the SQL layer's
 * metadata questions and turns JSON-RPC replies into result sets. Methods can have several
 * definitions under one name, and the definition with empty "params" is treated as the readable
 * variant that defines a table's columns. Columns are derived on demand by recursively flattening
 * the type elements of a method's first result (or first parameter), giving each leaf a SQL type
 * and Syntax and notifying registered listeners. Query setup (setupVariable, setupTypes,
 * addAttributes) and result building (buildResultSet, setValue) both rely on this same column
 * derivation, so column labels in replies must match the derived names or semantic names.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Asn1Array;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibEnum;
import hmi.network.mib.MibException;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.json.stream.JsonParsingException;

/**
 * Requires Java API for JSON Processing (JSR 353).<br/><br/>
 *
 * A simple version of a MetaData that uses only the API calls provided by the JSON Spec,
 * e.g., the {@code buildResultSet} method to create a "ResultSet" for user queries.<br/><br/>
 *
 * The following data structure is used to map a call of "methodname" to a list of method
 * definitions, e.g. one for reading and optional ones for writing / creating / deleting:<br/><br/>
 *
 * <pre>method &mdash;&gt; [method_read, method_write, ... ]</pre>
 *
 * The 'class' of a referenced type is either Enum or Struct.
 */
class JsonSpecMetaData extends MetaData {

  /**
   * Name of the element that marks a method result's key; getKeys, getAllKeys and isPartOfKey only
   * check the element at index 0 for it.
   */
  private static final String KEY_IDENTIFIER = "key";
  /**
   * Element name isStructType looks for when deciding whether a method's value is a struct.
   */
  private static final String VALUE_IDENTIFIER = "val";
  /**
   * Keyed by "method-name"; each list keeps definitions in spec order, so index 0 is the first one
   * declared. Callers look names up after replaceLegacySep, and the variant with empty "params" is
   * the one read as a table.
   */
  private final Map<String, List<JsonObject>> methods = new HashMap<>();
  /**
   * Indexed by "group-name" in sorted order; a later group with the same name replaces an earlier
   * one.
   */
  private final SortedMap<String, JsonObject> groups = new TreeMap<>();
  /**
   * Indexed by "type-name"; a later type with the same name replaces an earlier one. The
   * getElementsFromType(String) and encoding lookups index straight into this map, so type names
   * referenced by elements must be defined here.
   */
  private final SortedMap<String, JsonObject> types = new TreeMap<>();

  /**
   * Notified synchronously each time a leaf column's Syntax is derived in fillAttributeNameList.
   */
  private final List<JsonSpecMetaDataChangedListener> metaDataChangedListeners = new ArrayList<>();
  
  /**
   * Parsing happens eagerly, so an instance is fully populated or construction fails; an empty
   * string leaves all three maps empty, and malformed JSON surfaces as SQLException.
   */
  JsonSpecMetaData(String jsonData) throws SQLException {
    setJsonSpec(jsonData);
  }

  @Override
  void addAttributesFromNaturalJoin(SelectStmt select, TableName tableName, List<Attribute> attributeList) throws SQLException {
    // Not required
  }

  /**
   * Builds the namespace-qualified name from the node's direct SQLtable_name child and returns
   * null when there is none; a table name node with more than one child is rejected as
   * unsupported.
   */
  @Override
  NSIdentifier resolveTableName(SimpleNode node) throws SQLException {
    TableName tableName = null;
    SQLtable_name tableNameNode = SQLUtils.getDirectChild(node, SQLtable_name.class);
    if (tableNameNode != null) {
      NSIdentifier tmpTableNS = SQLUtils.getNSIdentifier(tableNameNode);
      if (tmpTableNS != null) {
        tableName = new TableName(tmpTableNS.getNamespace(), tmpTableNS.getName());
        tableNameNode = SQLUtils.getDirectChild(node, SQLtable_name.class);
        if (tableNameNode.children.length > 1) {
          // TODO: implement algorithm to resolve e.g.:
          // select d.PowerLED.* from device.PowerLED order by d.PowerLED.id, d.PowerLED.val desc
          // select PowerLED.* from sql_test.PowerLED order by PowerLED.id, PowerLED.val desc
          throw new SQLFeatureNotSupportedException();
        }
      }
    }
    return (tableName == null) ? null : tableName.getNameNS();
  }

  /**
   * When ignoreColumnTableName is false, the column's table qualifier must equal the table
   * identifier before columns are compared. An unknown method yields an empty column list from
   * getColumnsForMethod, so the result is then false rather than an exception.
   */
  @Override
  boolean hasColumn(TableName name, ColumnName columnName, boolean ignoreColumnTableName) throws SQLException {
    // ignore "name.alias" because "name.tableAlias" is not supported (only namespace part)
    if (!ignoreColumnTableName && !name.getIdentifier().equals(columnName.getTableName())) {
      return false;
    }
    // Compares against the derived column labels, which are semantic names where the spec provides
    // them.
    return getColumnsForMethod(name.getName()).stream()
            .anyMatch(info -> info.getColumnName().equals(columnName.getColumnName()));
  }

  /**
   * Star selects need no per-column resolution; otherwise each variable is bound to a FROM or JOIN
   * table and receives that column's Syntax, with unresolvable or ambiguous names raising
   * SQLSyntaxErrorException.
   */
  @Override
  void checkAndInitColumns(SelectStmt select, ObjectName objectName) throws SQLException {
    String methodName = objectName.getName();

    // Sample: select PowerLED.* from sql_test.PowerLED order by PowerLED.id, PowerLED.val desc
    if (!select.isStarRequest()) {
      for (Column column : select.getColumns()) {
        for (Column.Variable variable : column.getVariableList()) {
          setupVariable(select, variable, methodName);
        }
      }
    }
  }

  /**
   * Wildcard tokens are returned as their raw text instead of being converted by the base class.
   */
  @Override
  Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String columnName) throws SQLException {
    SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
    if (asn1Value instanceof SQLwildcard) {
      return asn1Value.jjtGetValue().toString();
    }
    // delegate to base-class
    return super.checkAndConvert2SQLType(asn1Node, namespace, columnName);
  }

  /**
   * Only single-variable columns are looked up: the variable's table name is used as the method
   * name (setupVariable fills it for unqualified columns) and the first derived column with the
   * same label supplies the SQL type. Expressions with several variables and unmatched names fall
   * back to Types.OTHER.
   */
  @Override
  Column.TypeResult getTypeResult(String namespace, Column column) throws SQLException {
    // Prepare the following scenarios:
    // select val from sql_test.Aqm order by val desc
    // d.PowerLED.id+1
    if (column.getVariableList().size() == 1) {
      Column.Variable variable = column.getVariableList().get(0);
      for (ResultMetaDataImpl.ColInfo ci : getColumnsForMethod(variable.getTableName())) {
        if (column.getColumnName().equals(ci.getColumnName())) {
          return new Column.TypeResult(ci.sqlType);
        }
      }
    }
    // Sample: select #namespace from ...
    return new Column.TypeResult(Types.OTHER);
  }

  /**
   * Resolves one variable against the FROM table first and then each join in order, threading
   * "found" through so a second match raises the ambiguity error. A select without FROM skips
   * resolution entirely.
   */
  private void setupVariable(SelectStmt select, Column.Variable variable, String methodName) throws SQLException {
    if (select.getFrom() != null) {
      boolean found = setupVariable(select.getFrom(), variable, false);
      for (TableName name : select.getJoins()) {
        found = setupVariable(name, variable, found);
      }
      // No table supplied the column, so the query cannot be bound.
      if (!found) {
        // Column cannot be resolved.
        throw new SQLSyntaxErrorException(variable.getName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
      }
    }
  }

  /**
   * Returns the updated "found" flag for the caller to pass to the next table.
   * getMethodWithoutParams throws SQLFeatureNotSupportedException for an unknown method or one
   * with no parameter-free variant, and that exception propagates to the query.
   */
  private boolean setupVariable(TableName tableName, Column.Variable variable, boolean found) throws SQLException {

    JsonObject methodJson = getMethodWithoutParams(tableName.getName());

    // Resolve meta-data
    if (methodJson != null) {
      // Sample: select a.val, d.PowerLED.val from sql_test.Aqm as a, device.PowerLED order by val desc, d.PowerLED.val
      if (!tableName.isAliasSet() || variable.getTableName() != null) {
        for (ResultMetaDataImpl.ColInfo ci : getColumnsForMethod(tableName.getName())) {
          if (referenceTable(tableName, variable)) {
            if (ci.getColumnName().equals(variable.getName())) {
              // A previous table already matched this column name, so binding it again would be
              // ambiguous.
              if (found) {
                // Ambigous column: d.PowerLED.* from sql_test.PowerLED, sql_test.LedDriver order by #ped
                throw new SQLSyntaxErrorException("Column is ambigous: " + variable.getName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
              }
              // Unqualified columns take the resolving table's name so later lookups such as
              // getTypeResult know which method to query.
              if (variable.getTableName() == null) {
                // Table name has not been specified
                variable.setTableName(tableName.getName());
              }
              // Copying the column Syntax lets later value conversion apply the column's ranges or
              // enumeration.
              variable.syntax = ci.syntax;
              found = true;
            }
          }
        }
      } else {
        return false;
      }
    } else {
      // Sample: select val from sql_test.Aqm s, device where Aqm.val > 100
      return false;
    }
    return found;
  }

  /**
   * An unaliased table matches any variable; an aliased one matches only when the variable's
   * qualifier equals the alias.
   */
  private static boolean referenceTable(TableName tableName, Column.Variable variable) {
    return !tableName.isAliasSet() || tableName.getAlias().equals(variable.getTableName());
  }

  /**
   * Elements of the first result of the method's parameter-free variant; throws when no such
   * variant exists.
   */
  private JsonArray getElementsFromMethod(String methodName) throws SQLException {
    return getElementsFromMethod(getFirstResultObjectFromMethodWithoutParams(methodName));
  }

  /**
   * Returns a list of JSON-types that represent an instance of a table.
   *
   * Modify this method in case more information is required, e.g.,
   * in case we do not call a method without parameters.
   */
  private JsonArray getElementsFromMethod(JsonObject result) throws SQLException {
    // A result "type" is either a name looked up in types or an inline element definition; any
    // other JSON kind is unsupported.
    JsonValue typeResult = result.get("type");
    if (typeResult instanceof JsonObject) {
      return getElementsFromType((JsonObject) typeResult);
    } else if (typeResult instanceof JsonString) {
      return getElementsFromType(((JsonString) typeResult).getString());
    }
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Returns null when the named type defines no "elements", which callers use to tell scalar types
   * from composite ones.
   */
  private JsonArray getElementsFromType(String typeName) {
    return types.get(typeName).getJsonArray("elements");
  }
  
  /**
   * JsonObject.getString throws when the key is absent, so every type passed here needs a
   * "json-encoding-type".
   */
  private String getJsonEncodingTypeFromTypeName(String typeName) {
    return types.get(typeName).getString("json-encoding-type");
  }

  /**
   * Uses the first definition of the method in spec order (not necessarily the read variant) and
   * scans each parameter's named type for an element called paramName, returning the encoding of
   * that element's type. For example, a param of type T whose elements include
   * {"name":"mode","type":"M"} resolves "mode" to M's json-encoding-type; null is returned when no
   * parameter type has such an element.
   */
  String resolveJsonEncodingType(String methodName, String paramName) throws SQLException {
    List<JsonObject> l = getMethod(methodName);
    JsonObject setMethod = l.get(0);
    JsonArray setMethodParams = setMethod.getJsonArray("params");
    for (int i = 0; i < setMethodParams.size(); i++) {
      JsonObject methodParam = setMethodParams.getJsonObject(i);
      String paramTypeName = methodParam.getString("type");
      JsonArray typeElements = getElementsFromType(paramTypeName);
      if (typeElements != null) {
        for (int j = 0; j < typeElements.size(); j++) {
          JsonObject typeElement = (JsonObject) typeElements.get(j);
          if (typeElement.getString("name").equals(paramName)) {
            String elementTypeName = typeElement.getString("type");
            return getJsonEncodingTypeFromTypeName(elementTypeName);
          }
        }
      }
    }
    return null;
  }

  /**
   * Takes an element definition whose "type" is an inline object, e.g.
   * {"name":"key","type":{"elements":[...]}}, and returns that inner object's elements.
   */
  private static JsonArray getElementsFromType(JsonObject jsonObject) {
    return jsonObject.getJsonObject("type").getJsonArray("elements");
  }

  @Override
  void createExpressionStatement(TableName cjName, StringBuilder augment, SelectStmt selectStmt) throws SQLException {
    // not required
  }

  @Override
  public Mib getMib() {
    // not supported
    return null;
  }

  /**
   * Key columns come only from a first result element named "key", in priority order: the element
   * names of its named type, then its semantic-name, then the elements of an inline type. For
   * example, a key of named type K with elements ifindex and vid yields [ifindex, vid]; a key of a
   * scalar named type with semantic-name "id" yields [id]. Any other first element gives an empty
   * list.
   */
  @Override
  List<String> getKeys(String methodName) throws SQLException {
    List<String> keylist = new ArrayList<>();
    JsonArray elements = getElementsFromMethod(methodName);
    if (elements != null) {
      JsonObject firstElement = elements.getJsonObject(0);
      if (firstElement.getString("name").equals(KEY_IDENTIFIER)) {
        if (firstElement.containsKey("type")) {
          if (firstElement.get("type").getValueType().equals(ValueType.STRING)) {
            String type = firstElement.getString("type");
            JsonArray elementArray = getElementsFromType(type);
            if (elementArray != null) {
              addToKeylist(elementArray, keylist);
            }
          }
        }

        // The semantic-name only applies when the named type produced no element names, i.e. a
        // scalar key.
        if (firstElement.containsKey("semantic-name")) {
          if (keylist.isEmpty()) {
            keylist.add(firstElement.getString("semantic-name"));
          }
        }
        // Still empty means the key's type is inline, so its nested elements supply the names.
        if (keylist.isEmpty()) {
          JsonArray elementArray = getElementsFromType(firstElement);
          addToKeylist(elementArray, keylist);
        }
      }
    }
    return keylist;
  }

  /**
   * Appends the raw "name" of each element in array order, without semantic-name mapping.
   */
  private void addToKeylist(JsonArray elementArray, List<String> keylist) {
    for (int i = 0; i < elementArray.size(); i++) {
      JsonObject jo = elementArray.getJsonObject(i);
      keylist.add(jo.getString("name"));
    }
  }

  /**
   * The parameter-free variant must declare at least one result; only the first result is used.
   */
  private JsonObject getFirstResultObjectFromMethodWithoutParams(String methodName) throws SQLException {
    return getMethodWithoutParams(methodName).getJsonArray("result").getJsonObject(0);
  }

  /**
   * Maps a raw JSON member name to its column label by finding the result element with that name;
   * a name not declared in the result type is unsupported.
   */
  private String getSemanticName(JsonObject result, String name) throws SQLException {
    JsonArray elements = getElementsFromMethod(result);
    for (int i = 0; i < elements.size(); i++) {
      JsonObject element = elements.getJsonObject(i);
      if (element.getString("name").equals(name)) {
        return getSemanticOrSimpleName(element);
      }
    }
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * "semantic-name" takes precedence over "name" when present.
   */
  private static String getSemanticOrSimpleName(JsonObject jsonObject) {
    JsonValue semanticName = jsonObject.get("semantic-name");
    return (semanticName != null) ? ((JsonString) semanticName).getString() : jsonObject.getString("name");
  }

  /**
   * Lists method names sorted by key. A name with exactly one definition that takes parameters is
   * omitted because it cannot be read as a table; names with several definitions are always
   * listed, even when every variant takes parameters.
   */
  @Override
  public Collection<String> getMethods() {
    List<String> methodNames = new ArrayList<>();
    methods.entrySet()
            .stream()
            .sorted(Map.Entry.<String, List<JsonObject>>comparingByKey())
            .forEachOrdered(entry -> {
              if (entry.getValue().size() == 1) {
                JsonObject jo = entry.getValue().get(0);
                JsonArray params = jo.getJsonArray("params");
                if (params.size() > 0) {
                  return;       // skip entry
                }
              }
              methodNames.add(entry.getKey());
            });
    return methodNames;
  }

  /**
   * Star expansion adds every derived column of the method, tagged with the method name.
   */
  @Override
  void addAllLeafObjects(SelectStmt selectStmt, NSIdentifier identifier, List<Attribute> attributes) throws SQLException {
    String methodName = identifier.getName();
    addColumnAttributes(methodName, attributes);
  }

  @Override
  Collection<? extends NSIdentifier> getAllChilds(NSIdentifier methodName) {
    return Collections.emptyList(); // a method is always called whole: no column list is sent
  }

  @Override
  void add2AttributeListIfChild(TableName tableName, ColumnName columnName, Set<NSIdentifier> attributeList) {
    // a method is always called whole: no column list is sent
  }

  /**
   * One Attribute per derived column, carrying the column's SQL type and Syntax so that expanded
   * columns behave like explicitly named ones.
   */
  private void addColumnAttributes(String methodName, List<Attribute> attributes) throws SQLException {
    for (ResultMetaDataImpl.ColInfo info : getColumnsForMethod(methodName)) {
      attributes.add(Attribute.createWithTableName(info.getColumnName(), methodName)
                     .setType(info.sqlType)
                     .setSyntax(info.syntax)
      );
    }
  }

  /**
   * Adds exactly one row per JSON object and routes each member through setValue. SQLException
   * cannot leave the forEach lambda, so it is wrapped in SQLJsonRpcDataProvider.InternalException
   * and callers must unwrap it.
   */
  private void fillResultSetForJsonObject(NavigableResultSetImpl rs, JsonObject resultJsonObject, JsonObject result) throws SQLException {
    NavigableResultSetImpl.EntryImpl entry = rs.createAndAddEntry();

    resultJsonObject.forEach((key, value) -> {
      try {
        setValue(value, entry, key, result);
      } catch (SQLException ex) {
        throw new SQLJsonRpcDataProvider.InternalException(ex);
      }
    });
  }

  /**
   * Dispatches on the JSON kind: objects are flattened recursively so nested member names become
   * column names directly; arrays go to one column or are split across sub-columns depending on
   * the declared result type; strings are converted by column type; numbers and booleans are
   * stored directly; JSON null is ignored, leaving that column unset.
   */
  private void setValue(JsonValue value, NavigableResultSetImpl.EntryImpl entry, String columnName, JsonObject result) throws SQLException {
    switch (value.getValueType()) {
    case ARRAY: {
      JsonArray array = (JsonArray) value;
      JsonValue resultType = result.get("type");
      // An inline result type lets an array be matched against element definitions, possibly
      // splitting it into several columns; a named result type stores the whole array in one
      // column.
      if (resultType instanceof JsonObject) {
        setValueFromArray(getElementsFromType((JsonObject) resultType), getColumnName(entry, columnName, result), array, entry);
      } else if (resultType instanceof JsonString) {
        fillValueWithArray(getColumnName(entry, columnName, result), array, entry);
      } else {
        throw new SQLFeatureNotSupportedException();
      }
    } break;
    case STRING: {
      columnName = getColumnName(entry, columnName, result);
      entry.setValue(columnName, getValueForJsonString(entry, columnName, (JsonString) value));
    } break;
    // The result/type is bound to be an JsonObject
    case OBJECT: {
      JsonObject object = (JsonObject) value;
      for (String key : object.keySet()) {
        setValue(object.get(key), entry, key, result);
      }
    } break;
    case NUMBER:
      // JsonNumber.intValue drops any fractional part and keeps only int precision.
      entry.setValue(getColumnName(entry, columnName, result), ((JsonNumber) value).intValue());
      break;
    case TRUE:
    case FALSE:
      // ValueType names are "TRUE" and "FALSE", and Boolean.parseBoolean ignores case, so this
      // yields true and false respectively.
      entry.setValue(getColumnName(entry, columnName, result), Boolean.parseBoolean(value.getValueType().toString()));
      break;
    default:
      break;
    }
  }

  /**
   * A raw member name that is already a column label is used unchanged; otherwise it is mapped
   * through the result element's semantic-name, and an undeclared name raises
   * SQLFeatureNotSupportedException.
   */
  private String getColumnName(NavigableResultSetImpl.EntryImpl entry, String columnName, JsonObject result) throws SQLException {
    // The columnName resolved by entry may be changed.
    // JSON spec has intelligent naming for attributes whereby the semantic
    // name may be different from the actually name of the attribute.
    // Use semmantic-name or fallback to name element (see JSON Spec)
    return !entry.getOuter().getMetaData().hasColumnName(columnName) ? getSemanticName(result, columnName) : columnName;
  }

  /**
   * INTEGER columns treat the string as an enum label and store the number from the column
   * Syntax's MibEnum, e.g. a label "on" mapped to entry 1 becomes 1; VARCHAR and ARRAY columns
   * keep the text; every other column type is rejected.
   */
  private static Object getValueForJsonString(NavigableResultSetImpl.EntryImpl entry, String columnName, JsonString value) throws SQLException {
    String jsonStringValue = value.getString();
    ResultMetaData metaData = entry.getOuter().getMetaData();
    int colIndex = metaData.getColumnIndex(columnName);
    int columnType = metaData.getColumnType(colIndex);
    Object val;
    switch (columnType) {
    case Types.INTEGER:
      try {
        val = metaData.getSyntax(colIndex).getEnum().getEnumInt(jsonStringValue).getValue();
      } catch (MibException ex) {
        throw new SQLFeatureNotSupportedException("No mapping found for enumeration value", ex);
      }
      break;
    case Types.VARCHAR:
    case Types.ARRAY:
      val = jsonStringValue;
      break;
    default:
      throw new SQLFeatureNotSupportedException("Column type not supported: " + columnType);
    }
    return val;
  }

  /**
   * Searches element definitions for the one whose label equals columnName. An inline struct
   * element spreads the array positionally over its sub-columns, while a named-type element stores
   * the array whole; the loop stops at the first match on this level. Non-matching elements with
   * named types are searched recursively.
   */
  private void setValueFromArray(JsonArray elements, String columnName, JsonArray array, NavigableResultSetImpl.EntryImpl entry) throws SQLException {
    for (int i = 0; i < elements.size(); i++) {
      JsonObject elementDef = elements.getJsonObject(i);
      JsonValue type = elementDef.get("type");

      if (hasName(elementDef, columnName)) {
        if (type instanceof JsonObject) {
          fillValueWithSplittedArrayValues(elementDef, array, entry);
        } else if (type instanceof JsonString) {
          fillValueWithArray(columnName, array, entry);
        } else {
          throw new SQLFeatureNotSupportedException();
        }
        break;
      } else if (type instanceof JsonString) {
        JsonArray el = getElementsFromType(((JsonString) type).getString());
        if (el != null) {
          setValueFromArray(el, columnName, array, entry);
        }
      }
    }
  }

  /**
   * Only strings and numbers can be array items; nested arrays, objects, booleans and nulls are
   * unsupported.
   */
  private Object getSQLValue(NavigableResultSetImpl.EntryImpl entry, String columnName, JsonValue v) throws SQLException {
    Object sqlValue;
    switch (v.getValueType()) {
    case STRING:
      sqlValue = getValueForJsonString(entry, columnName, (JsonString) v);
      break;
    case NUMBER:
      sqlValue = ((JsonNumber) v).intValue();
      break;
    default:
      throw new SQLFeatureNotSupportedException();
    }
    return sqlValue;
  }

  /**
   * Every item is converted against the same column's type and stored as one Object[]; an empty
   * JSON array gives an empty Object[].
   */
  private void fillValueWithArray(String columnName, JsonArray array, NavigableResultSetImpl.EntryImpl entry) throws SQLException {
    List<Object> l = new ArrayList<>();
    for (int j = 0; j < array.size(); j++) {
      l.add(getSQLValue(entry, columnName, array.get(j)));
    }
    entry.setValue(columnName, l.toArray(new Object[0]));
  }

  /**
   * Item j goes to the column named by sub-element j, e.g. [10,"on"] with sub-elements id and
   * state sets id=10 and state to the enum number of "on". Raw "name" values are used here, not
   * semantic names, and the array needs at least as many items as there are sub-elements, while
   * extra items are ignored.
   */
  private void fillValueWithSplittedArrayValues(JsonObject elementDef, JsonArray array, NavigableResultSetImpl.EntryImpl entry) throws SQLException {
    JsonArray elements = getElementsFromType(elementDef);
    for (int j = 0; j < elements.size(); j++) {
      String colName = elements.getJsonObject(j).getString("name");
      entry.setValue(colName, getSQLValue(entry, colName, array.get(j)));
    }
  }

  /**
   * Each array item must be a JSON object and becomes its own row.
   */
  private void fillResultSetForJsonArray(NavigableResultSetImpl rs, JsonArray resultJsonArray, JsonObject result) throws SQLException {
    for (int i = 0; i < resultJsonArray.size(); i++) {
      JsonObject object = (JsonObject) resultJsonArray.get(i);
      fillResultSetForJsonObject(rs, object, result);
    }
  }

  /**
   * A boolean reply becomes one row whose only value goes in the first column (JDBC indexes start
   * at 1).
   */
  private void fillResultForJsonBoolean(NavigableResultSetImpl rs, JsonValue resultJsonObject) throws SQLException {
    rs.createAndAddEntry()
            .setValue(rs.getMetaData().getColumnName(1), resultJsonObject.getValueType() == ValueType.TRUE);
  }

  /**
   * Unknown methods yield no columns rather than an error. Otherwise the parameter-free variant is
   * used, or the first definition when none exists (e.g. insert-only methods). Columns then come
   * from the first result, or from the first parameter when "result" is empty.
   */
  private List<ResultMetaDataImpl.ColInfo> getColumnsForMethod(String methodName) throws SQLException {
    JsonObject methodJson;
    List<JsonObject> methodList = null;

    try {
      methodList = methods.get(replaceLegacySep(methodName));
      if (methodList == null) {
        // Table or function does not exist, return 'error' accordingly
        return Collections.<ResultMetaDataImpl.ColInfo>emptyList();
      }
      // Throws when every variant takes parameters, which the catch below turns into a fallback
      // instead of an error.
      methodJson = getMethodWithoutParams(methodList);
    } catch (SQLFeatureNotSupportedException e) {
      // getColumnsForMethod: Insert into sql_test.ManageVlan(vlanid) values(VLAN_ZERO)
      methodJson = methodList.get(0);
    }

    JsonArray resultArray = methodJson.getJsonArray("result");
    JsonArray paramArray = methodJson.getJsonArray("params");

    // Write-only definitions declare no result, so their first parameter describes the columns.
    return fillColumnsForParameter(methodName, resultArray.isEmpty()
            ? paramArray.getJsonObject(0)
            : resultArray.getJsonObject(0));
  }

  /**
   * A named type with elements or an inline type is flattened into columns; a named scalar type
   * yields one column named after the parameter or result; any other "type" value yields no
   * columns. Each ColInfo gets the attribute's Syntax copied explicitly.
   */
  private List<ResultMetaDataImpl.ColInfo> fillColumnsForParameter(String methodName, JsonObject paramOrResultJsonObject) throws SQLException {
    List<ResultMetaDataImpl.ColInfo> colInfoList = new ArrayList<>();
    List<Attribute> attributeNameList = new ArrayList<>();

    JsonValue jsonType = paramOrResultJsonObject.get("type");

    if (jsonType instanceof JsonString) {
      JsonArray elements = getElementsFromType(((JsonString) jsonType).getString());
      // A type without elements yields a single column named after the parameter/result
      if (elements != null) {
        attributeNameList.addAll(evaluateElements(methodName, elements));
      } else {
        attributeNameList.add(new Attribute(paramOrResultJsonObject.getString("name")));
      }
    } else if (jsonType instanceof JsonObject) {
      attributeNameList.addAll(evaluateElements(methodName, getElementsFromType((JsonObject) jsonType)));
    }

    for (Attribute attr : attributeNameList) {
      ResultMetaDataImpl.ColInfo colInfo = new ResultMetaDataImpl.ColInfo(attr);
      colInfo.syntax = attr.getSyntax();
      colInfoList.add(colInfo);
    }
    return colInfoList;
  }

  /**
   * The root must be an object with "types", "groups" and "methods" arrays. Types and groups are
   * replaced on duplicate names, whereas method definitions sharing a name are appended in spec
   * order to build the per-name variant list.
   */
  private void setJsonSpec(String jsonData) throws SQLException {
    if (!jsonData.isEmpty()) {
      try (final JsonReader jsonReader = Json.createReader(new StringReader(jsonData))) {
        JsonObject root = (JsonObject) jsonReader.read();
        JsonArray jsonArrayTypes = (JsonArray) root.get("types");
        JsonArray jsonArrayGroups = (JsonArray) root.get("groups");
        JsonArray jsonArrayMethods = (JsonArray) root.get("methods");

        jsonArrayTypes.forEach(element -> {
          JsonObject jo = (JsonObject) element;
          types.put(jo.getString("type-name"), jo);
        });

        jsonArrayGroups.forEach(element -> {
          JsonObject jo = (JsonObject) element;
          groups.put(jo.getString("group-name"), jo);
        });

        jsonArrayMethods.forEach(element -> {
          JsonObject jo = (JsonObject) element;
          String methodName = jo.getString("method-name");
          // A first definition creates the list; later ones extend it so read and write variants
          // share one name.
          List<JsonObject> methodList = methods.get(methodName);
          if (methodList == null) {
            ArrayList<JsonObject> al = new ArrayList<>();
            al.add(jo);
            methods.put(methodName, al);
          } else {
            methodList.add(jo);
          }
        });
      } catch (JsonParsingException e) {
        // Only parse errors are converted to SQLException; other runtime failures while indexing
        // propagate unchanged.
        throw new SQLException(e);
      }
    }
  }

  /**
   * Every attribute whose label matches a derived column receives that column's type and Syntax;
   * attributes without a match are left as they are.
   */
  @Override
  void setupTypes(TableName tableName, List<Attribute> attrList) throws SQLException {
    String methodName = tableName.getMethodName();
    for (ResultMetaDataImpl.ColInfo info : getColumnsForMethod(methodName)) {
      for (Attribute attr : attrList) {
        if (attr.hasLabel(info.columnName)) {
          attr.setType(info.sqlType);
          attr.setSyntax(info.syntax);
        }
      }
    }
  }

  /**
   * Uses the table's method name rather than its plain name to derive the columns.
   */
  @Override
  void addAttributes(TableName tableName, List<Attribute> attributes) throws SQLException {
    String methodName = tableName.getMethodName();
    addColumnAttributes(methodName, attributes);
  }

  /**
   * The column layout comes from the first result of the parameter-free variant, not from the
   * reply, and rows are then filled from the reply. A named struct type gives one column per
   * flattened element, a named scalar type one column named after the result, and an inline type
   * its nested elements.
   */
  @Override
  public NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, String methodName) throws SQLException {
    List<Attribute> attributeNameList = new ArrayList<>();
    JsonObject result = getFirstResultObjectFromMethodWithoutParams(methodName);

    JsonValue resultType = result.get("type");
    if (resultType instanceof JsonString) {
      JsonArray elements = getElementsFromType(((JsonString) resultType).getString());
      if (elements != null) {
        attributeNameList.addAll(evaluateElements(methodName, elements));
      } else {
        // Build a NON empty result set. For example, in case of
        // Delete     from xyz.my_namespace as #namespace _
        // Lookup     from xyz.my_namespace as #namespace _
        // Insert  into xyz.my_namespace (#namespace) values ('A')
        Attribute attribute = new Attribute(result.getString("name"));
        attributeNameList.add(attribute);
      }
    } else {
      if (resultType instanceof JsonObject) {
        JsonObject jo = (JsonObject) resultType;
        JsonArray subElements = getElementsFromType(jo);
        attributeNameList.addAll(evaluateElements(methodName, subElements));
      } else {
        throw new SQLFeatureNotSupportedException("result type not supported");
      }
    }

    NavigableResultSetImpl rs = new NavigableResultSetImpl(attributeNameList);

    // Numbers, strings and JSON null add no rows, so the caller receives a result set with columns
    // but no entries.
    if (resultJsonValue instanceof JsonNumber) {
      // nothing to add; just return an empty resultset
    } else if (resultJsonValue instanceof JsonObject) {
      fillResultSetForJsonObject(rs, (JsonObject) resultJsonValue, result);
    } else if (resultJsonValue instanceof JsonArray) {
      fillResultSetForJsonArray(rs, (JsonArray) resultJsonValue, result);
    } else if (resultJsonValue.getValueType() == ValueType.FALSE || resultJsonValue.getValueType() == ValueType.TRUE) {
      fillResultForJsonBoolean(rs, resultJsonValue);
    }

    return rs;
  }

  /**
   * Normalizes the legacy separator before lookup; an unknown name is reported as unsupported
   * instead of returning null.
   */
  private List<JsonObject> getMethod(String methodName) throws SQLException {
    List<JsonObject> methodList = methods.get(replaceLegacySep(methodName));
    if (methodList == null) {
      throw new SQLFeatureNotSupportedException("No methods found for: " + methodName);
    }
    return methodList;
  }

  /**
   * Well-known integer, boolean and string type names get fixed SQL types and value ranges, e.g.
   * uint16_t becomes INTEGER limited to 0..65535. Other names fall back to the type's
   * json-encoding-type. The encoding is read first, so even the fixed names must exist in types
   * with that key.
   */
  private void setColumnType(String typeName, Attribute attribute) throws SQLException {
    String jsonEncodingType = getJsonEncodingTypeFromTypeName(typeName);
    switch (typeName) {
    case "uint8_t": {
      attribute.setType(Types.TINYINT);
      Syntax uint8 = Syntax.create(Integer32.class);
      uint8.setSize(new Ranges(new Ranges.Range(0, 255)));
      attribute.setSyntax(uint8);
      return;
    }
    case "int16_t": {
      attribute.setType(Types.INTEGER);
      Syntax int16 = Syntax.create(Integer32.class);
      int16.setSize(new Ranges(new Ranges.Range(-32768, 32767)));
      attribute.setSyntax(int16);
      return;
    }
    case "uint16_t": {
      attribute.setType(Types.INTEGER);
      Syntax uint16 = Syntax.create(Integer32.class);
      uint16.setSize(new Ranges(new Ranges.Range(0, 65535)));
      attribute.setSyntax(uint16);
      return;
    }
    case "uint32_t": {
      attribute.setType(Types.INTEGER);
      Syntax uint32 = Syntax.create(Integer32.class);
      uint32.setSize(new Ranges(new Ranges.Range(0, 4294967295L)));
      attribute.setSyntax(uint32);
      return;
    }
    case "int64_t": {
      attribute.setType(Types.INTEGER);
      Syntax int64 = Syntax.create(Integer32.class);
      int64.setSize(new Ranges(new Ranges.Range(Long.MIN_VALUE, Long.MAX_VALUE)));
      attribute.setSyntax(int64);
      return;
    }
    case "vtss_bool_t": {
      attribute.setType(Types.BOOLEAN);
      attribute.setSyntax(Syntax.create(Integer32.class));
      return;
    }
    case "string": {
      attribute.setType(Types.VARCHAR);
      attribute.setSyntax(getOctetStringSyntax());
      return;
    }
    }
    
    // Applied only when the type name matched none of the fixed cases above.
    switch (jsonEncodingType) {
      case "String": {
        Syntax syntax = getOctetStringSyntax();
        attribute.setSyntax(syntax);
        attribute.setType(Types.VARCHAR);
        return;    
      }
      case "Number": {
        attribute.setType(Types.INTEGER);
        attribute.setSyntax(Syntax.create(Integer32.class));
        // Note: Returning here from sub-case
        return;        
      }
      case "Array": {
        // Array columns get only a SQL type here; no Syntax is set.
        attribute.setType(Types.ARRAY);
        return;
      }
            
      default:
        // Any other encoding cannot be mapped to a column type.
        throw new SQLFeatureNotSupportedException("todo for typeName: " + typeName + ", json-encoding-type: " + jsonEncodingType);
    }
  }

  /**
   * Parses bracketed comma-separated text by dropping the first and last character, trimming, and
   * splitting on commas. "[1,2, 3]" gives "1", "2" and " 3", since items are not trimmed
   * individually; "[]" gives an empty array; input shorter than two characters makes substring
   * throw and is reported as NotConvertableException.
   */
  static Syntax getArrraySyntax() {
    Syntax syntax = new Syntax("array") {
      @Override
      public boolean supportsDisplayHintInputFormat() {
        return true;
      }

      @Override
      public ASN1Class convertString2ASN1Object(String input, Format format, Converter convert) throws NotConvertableException {

        try {
          String strippedString = input.substring(1, input.length() - 1);
          strippedString = strippedString.trim();
          return new Asn1Array((strippedString.isEmpty()) ? new String[0] : strippedString.split(","));
        } catch (StringIndexOutOfBoundsException e) {
          throw new NotConvertableException("", input);
        }
      }

      @Override
      public String convertAsn1Object2String(ASN1Class asn1Object, Format format, Converter converter) {
        return ((Asn1Array) asn1Object).toString();
      }
    };

    return syntax;
  }

  /**
   * Converts text to an OctetString on input and renders it back as UTF-8 on output.
   */
  static Syntax getOctetStringSyntax() {
    Syntax syntax = new Syntax(Syntax.ASN1BASETYPE_OCTETSTRING) {
      @Override
      public boolean supportsDisplayHintInputFormat() {
        return true;
      }

      @Override
      public ASN1Class convertString2ASN1Object(String string, Format format, Converter convert) throws NotConvertableException {
        return OctetString.valueOf(string);
      }

      @Override
      public String convertAsn1Object2String(ASN1Class asn1Object, Format format, Converter converter) {
        return ((OctetString) asn1Object).toUTF8String();
      }
    };
    return syntax;
  }

  /**
   * Only an exact "Enum" class counts here, while convertEnumValue compares classes ignoring case;
   * a type without "class" is not an enum.
   */
  private boolean isReferencedTypeClassEnum(JsonObject type) {
    boolean enumType = false;
    JsonValue className = type.get("class");
    if (className != null) {
      enumType = ((JsonString) className).getString().equals("Enum");
    }
    return enumType;
  }

  /**
   * Flattens element definitions into columns using semantic or plain names. An element whose
   * "type" is JSON null becomes an untyped column, a named type goes through
   * fillAttributeNameList, and an inline type is recursed into, so the element's own name is
   * dropped in favour of its inner elements. For example,
   * {"name":"key","type":{"elements":[{"name":"id",...}]}} yields a column "id", not "key".
   */
  private List<Attribute> evaluateElements(String methodName, JsonArray elements) throws SQLException {
    List<Attribute> attributeNameList = new ArrayList<>();

    for (int index = 0; index < elements.size(); index++) {
      JsonObject jsonElement = elements.getJsonObject(index);
      String name = getSemanticOrSimpleName(jsonElement);
      JsonValue jsonValueType = jsonElement.get("type");

      if (jsonValueType.getValueType().equals(ValueType.NULL)) {
        // Element without a type
        attributeNameList.add(Attribute.createWithTableName(name, methodName));
      } else if (jsonValueType instanceof JsonString) {
        String typeName = ((JsonString) jsonValueType).getString();
        attributeNameList.addAll(fillAttributeNameList(name, methodName, types.get(typeName), typeName));
      } else if (jsonValueType instanceof JsonObject) {
        attributeNameList.addAll(evaluateElements(methodName, ((JsonObject) jsonValueType).getJsonArray("elements")));
      } else {
        throw new SQLFeatureNotSupportedException();
      }
    }
    return attributeNameList;
  }

  /**
   * A type without "elements" is scalar and typed by setColumnType; an Enum class becomes an
   * INTEGER column whose Syntax carries the enum mapping; any other type with an elements array is
   * flattened further. Listeners fire only for the first two cases, and again on every evaluation,
   * because columns are re-derived on each lookup.
   */
  private List<Attribute> fillAttributeNameList(String name, String methodName, JsonObject jsonType, String typeName) throws SQLException {
    List<Attribute> attributeNameList = new ArrayList<>();
    boolean isEnumClass = isReferencedTypeClassEnum(jsonType);
    JsonValue jsonElements = jsonType.get("elements");
    if (jsonElements == null) {
      Attribute attribute = Attribute.createWithTableName(name, methodName);
      setColumnType(typeName, attribute);
      attributeNameList.add(attribute);
      fireMetaDataChangedEvent(attribute.getSyntax(), name, methodName);
    } else if (isEnumClass) {
      Attribute attribute = Attribute.createWithTableName(name, methodName);
      Syntax syntax = Syntax.create(Integer32.class);
      syntax.setEnum(createMibEnum(typeName));
      attribute.setSyntax(syntax);
      attribute.setType(Types.INTEGER);
      attributeNameList.add(attribute);
      fireMetaDataChangedEvent(attribute.getSyntax(), name, methodName);
    } else if (jsonElements instanceof JsonArray) {
      attributeNameList.addAll(evaluateElements(methodName, (JsonArray) jsonElements));
    } else {
      throw new SQLFeatureNotSupportedException();
    }
    return attributeNameList;
  }

  /**
   * Each element's "value" string is parsed as an int, e.g. {"name":"on","value":"1"} adds entry 1
   * labelled "on"; a non-numeric value throws NumberFormatException.
   */
  private MibEnum createMibEnum(String typeName) throws SQLException {
    MibEnum mibEnum = new MibEnum();
    JsonArray elementArray = getElementsFromType(typeName);
    for (int i=0; i<elementArray.size(); i++) {
      JsonObject element = elementArray.getJsonObject(i);
      mibEnum.addEntry(new MibEnum.Entry(Integer.parseInt(element.getString("value")), element.getString("name")));
    }

    return mibEnum;
  }

  // GET_CUSTOM_VLAN must be ignored since GET_CUSTOM_VLAN requires a parameter
  //
  // ALL_VLAN   -> [ GET,   GET_CUSTOM_VLAN   ]
  // STP_BRIDGE -> [ GET,   ADD               ]
  // ALL_IF     -> [ GET                      ]
  //
  private JsonObject getMethodWithoutParams(List<JsonObject> methodList) throws SQLFeatureNotSupportedException {
    // Returns the first definition in spec order whose "params" array is empty; "params" must be
    // present on every definition.
    for (JsonObject methodJson : methodList) {
      if (((JsonArray) methodJson.get("params")).isEmpty()) {
        return methodJson;
      }
    }
    throw new SQLFeatureNotSupportedException("No method found without parameters");
  }

  private JsonObject getMethodWithoutParams(String methodName) throws SQLException {
    return getMethodWithoutParams(getMethod(methodName));
  }

  /**
   * Compares the semantic name when present, otherwise the plain name.
   */
  private boolean hasName(JsonObject elementDef, String columnName) {
    return getSemanticOrSimpleName(elementDef).equals(columnName);
  }

  @Override
  void addAttributes2Map(TableName tableName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
    // not required
  }

  @Override
  void addNaturalJoinAttributes2Map(TableName objectName, TableName baseName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
    // not required    
  }

  /**
   * Creates the request entry on first use with an empty HashSet and returns the live set, so
   * attributes the caller adds are recorded in requestMap.
   */
  @Override
  Set<NSIdentifier> getAttributeList(TableName name, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
    SQLDataProviderAdapter.RequestData requestData = requestMap.get(new SQLDataProviderAdapter.JsonRpcKey(name));
    if (requestData == null) {
      requestData = new SQLDataProviderAdapter.RequestData();
      requestData.attributeList = new HashSet<>();
      SQLDataProviderAdapter.addToMap(requestMap, new SQLDataProviderAdapter.JsonRpcKey(name), requestData);
    }
    return requestData.attributeList;
  }

  /**
   * Augmented tables use the same column derivation as plain tables.
   */
  @Override
  void addAugmentedAttributes(TableName cjName, List<Attribute> al) throws SQLException {
    addAttributes(cjName, al);
  }

  /**
   * Maps a numeric value to its enum label using the first definition's parameters. A parameter of
   * Enum type is matched directly; a struct parameter is searched for an element named like the
   * value, whose type's elements are then matched. A later match replaces an earlier one, and null
   * means nothing matched; every parameter type with elements needs a "class".
   */
  String convertEnumValue(String tableName, AbstractStmt.Value value) throws SQLException {
    String enumStringValue = null;
    List<JsonObject> l = getMethod(tableName);
    JsonObject methodJson = l.get(0);
    JsonArray methodParams = methodJson.getJsonArray("params");
    for (int k = 0; k < methodParams.size(); k++) {
      JsonObject methodParam = methodParams.getJsonObject(k);
      JsonArray elements = getElementsFromType(methodParam.getString("type"));
      if (elements != null) {
        String clazz = types.get(methodParam.getString("type")).getString("class");
        if (clazz.equalsIgnoreCase("Enum")) {
          enumStringValue = mapEnumValueFromEnumType(elements, value.getValue().toString(), enumStringValue);
        } else {
          enumStringValue = mapEnumValueFromStruct(elements, value, enumStringValue);
        }
      }
    }
    return enumStringValue;
  }

  /**
   * Only a struct element whose name equals value.getName() and whose type has elements is
   * consulted; otherwise the incoming label is passed through unchanged.
   */
  private String mapEnumValueFromStruct(JsonArray elements, AbstractStmt.Value value, String enumStringValue) {
    for (int j = 0; j < elements.size(); j++) {
      JsonObject element = elements.getJsonObject(j);
      String elementName = element.getString("name");
      if (elementName.equals(value.getName())) {
        JsonArray e = getElementsFromType(element.getString("type"));
        if (e != null) {
          enumStringValue = mapEnumValueFromEnumType(e, value.getValue().toString(), enumStringValue);
        }
      }
    }
    return enumStringValue;
  }

  /**
   * Compares the "value" strings with the value's string form, so 1 matches "1" but not "01"; the
   * first match wins and the previous label is returned when nothing matches.
   */
  private String mapEnumValueFromEnumType(JsonArray elements, String value, String enumStringValue) {
    for (int i = 0; i < elements.size(); i++) {
      JsonObject element = elements.getJsonObject(i);
      JsonString enumElementName = element.getJsonString("name");
      JsonString enumElementValue = element.getJsonString("value");
      if (enumElementValue.getString().equals(value)) {
        enumStringValue = enumElementName.getString();
        break;
      }
    }
    return enumStringValue;
  }

  /**
   * Checks whether the passed method relates to a 'Struct' type.
   *
   * @param methodName a method name
   */
  boolean isStructType(String methodName) throws SQLException {
    // A scalar result type (no elements) is not a struct. If a "val" element exists, its named
    // type's class decides, compared ignoring case; if it does not, the result counts as a struct.
    JsonArray elements = getElementsFromMethod(methodName);
    if (elements != null) {
      for (int i = 0; i < elements.size(); i++) {
        JsonObject ja = elements.getJsonObject(i);
        if (ja.getString("name").equals(VALUE_IDENTIFIER)) {
          String type = ja.getString("type");
          return types.get(type).getString("class").equalsIgnoreCase("struct");
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns a list of all elements that represent a key element.
   *
   * @param methodName a method name
   * @return list of keys (identifier)
   * @throws SQLException May be thrown
   */
  List<String> getAllKeys(String methodName) throws SQLException {
    // Unlike getKeys, only a first "key" element that has a semantic-name and a named type with
    // elements contributes, and only that type's raw element names are returned.
    List<String> l = new ArrayList<>();
    JsonArray elements = getElementsFromMethod(methodName);
    if (elements != null) {
      JsonObject ja = elements.getJsonObject(0);
      if (ja.getString("name").equals(KEY_IDENTIFIER) && ja.containsKey("semantic-name")) {
        String type = ja.getString("type");
        JsonArray array = getElementsFromType(type);
        if (array != null) {
          for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.getJsonObject(i);
            l.add(object.getJsonString("name").getString());
          }
        }
      }
    }
    return l;
  }

  /**
   * Returns whether the passed element is contained in a key.
   *
   * @param methodName a method name
   * @param name name
   * @return whether the passed element is contained in a key
   * @throws SQLException May be thrown
   */
  boolean isPartOfKey(String methodName, String name) throws SQLException {
    // Uses the same conditions as getAllKeys: the first element must be "key", carry a
    // semantic-name and reference a named type whose raw element names are compared with name.
    JsonArray elements = getElementsFromMethod(methodName);
    if (elements == null) {
      return false;
    }
    JsonObject ja = elements.getJsonObject(0);
    if (ja.getString("name").equals(KEY_IDENTIFIER) && ja.containsKey("semantic-name")) {
      String type = ja.getString("type");
      JsonArray array = getElementsFromType(type);
      if (array != null) {
        for (int i = 0; i < array.size(); i++) {
          JsonObject object = array.getJsonObject(i);
          if (object.getJsonString("name").getString().equals(name)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  void fireMetaDataChangedEvent(Syntax syntax, String name, String methodName) {
    // Each listener receives its own event, called synchronously in registration order.
    metaDataChangedListeners.forEach(listener -> listener.metaDataChanged(new JsonSpecMetaDataChangedListener.MetaDataEvent(name, methodName, syntax)));
  }

  public void addMetaDataChangedListener(JsonSpecMetaDataChangedListener listener) {
    // Duplicates are allowed, so a listener added twice is notified twice.
    metaDataChangedListeners.add(listener);
  }

  public void removeMetaDataChangedListener(JsonSpecMetaDataChangedListener listener) {
    // ArrayList.remove removes only the first occurrence of a listener that was added more than
    // once.
    metaDataChangedListeners.remove(listener);
  }

  /**
   * Checks whether there is a delete method (name ending in {@code del}) associated
   * to the passed method.
   *
   * @param methodName the name of the method that creates/gets a method
   * @return boolean, whether a respective delete method can be found
   */
  boolean deleteSupported(String methodName) {
    // For example, "vlan.get" is checked as "vlan.del"; only the presence of that name in the
    // parsed methods is tested.
    return methods.containsKey(changeToRemoveMethodName(replaceLegacySep(methodName)));
  }

  /**
   * Replaces the last three characters (e.g. {@code get} or {@code add}) by {@code del}.
   *
   * @param methodName string name
   * @return string name of remove method
   */
  private static String changeToRemoveMethodName(String methodName) {
    // Requires at least three characters, e.g. "if.add" becomes "if.del".
    methodName = methodName.substring(0, methodName.length()-3);
    methodName += "del";
    return methodName;
  }

  private String replaceLegacySep(String methodName) {
    // The regex matches a literal backslash followed by an underscore, so "port\_status" becomes
    // "port.status"; names without that pair are unchanged.
    return methodName.replaceAll("\\\\_", ".");
  }
}
