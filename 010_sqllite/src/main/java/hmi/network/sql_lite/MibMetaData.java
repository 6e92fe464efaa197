/*
 * Answers the SQL layer's metadata questions from one MIB model. It turns table and column names
 * into MIB attributes and checks INSERT, DELETE, joins and column references against the MIB tree.
 * It converts parsed ASN.1 literal nodes into Java values that match each column's syntax, and it
 * fills attribute lists and per-table request maps with leaf object names. The Mib and data
 * resource given at construction are shared by all methods; load hands namespaces and that
 * resource to MibUtils.load. Lookup failures surface as SQLException subclasses carrying
 * VendorCodeError codes.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.ObjectIdentifier;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The MIB specific meta data capability. This class contains the MIB specific functional code.  */
class MibMetaData extends MetaData {

  /**
   * MIB model that the lookups below query. resolveTableName and getTypeResult accept null here;
   * the other methods call it directly, so they need a non-null model.
   */
  private final Mib mib;
  /**
   * Source passed to MibUtils.load on every load call.
   */
  private final MibUtils.DataResource mibStreamResource;

  MibMetaData(Mib mib, MibUtils.DataResource mibStreamResource) {
    this.mib = mib;
    this.mibStreamResource = mibStreamResource;
  }

  @Override
  void load(String... namespace) throws SQLException {
    // Any MibException is rethrown as SQLSyntaxErrorException with the INVALID_TABLE code and the
    // exception text as message, so callers only ever see SQLException.
    try {
      MibUtils.load(mib, mibStreamResource, namespace);
    } catch (MibException ex) {
      throw new SQLSyntaxErrorException(ex.toString(), "", VendorCodeError.Error.INVALID_TABLE.getCode());
    }
  }

  @Override
  void checkTableAttribute(NSIdentifier tableName) throws SQLException {
    // Fails with TABLE_NOT_FOUND only when the name maps to no MIB attribute; the kind of
    // attribute is not checked.
    MibAttribute parentAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName));
    checkTableAttribute(parentAttribute, tableName);
  }

  @Override
  void checkInsert(NSIdentifier fullyQualifiedTableName, List<String> columnList) throws SQLException {
    // The checks run in a fixed order, so an unknown table reports TABLE_NOT_FOUND before
    // INVALID_TABLE (not an object type, or no RowStatus) and before MISSING_INDEX_VARS
    // (containsIndexAttributes rejects columnList).
    MibAttribute parentAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(fullyQualifiedTableName));
    checkTableAttribute(parentAttribute, fullyQualifiedTableName);
    if (!(parentAttribute instanceof ObjectType)) {
      throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
    }
    ObjectType tableAttribute = (ObjectType) parentAttribute;
    if (!tableAttribute.containsRowStatus()) {
      throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
    }
    if (!tableAttribute.containsIndexAttributes(columnList)) {
      throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.MISSING_INDEX_VARS.getCode());
    }
  }

  @Override
  void checkDelete(NSIdentifier tableName) throws SQLException {
    // Same table and RowStatus checks as for insert, with no column check, since a delete names no
    // columns.
    MibAttribute parentAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName));
    checkTableAttribute(parentAttribute, tableName);
    if (!(parentAttribute instanceof ObjectType)) {
      throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.INVALID_TABLE.getCode());
    }
    ObjectType tableAttribute = (ObjectType) parentAttribute;
    if (!tableAttribute.containsRowStatus()) {
      throw new SQLSyntaxErrorException("DeleteStatement only implemented for tables with RowStatus.", "", VendorCodeError.Error.INVALID_TABLE.getCode());
    }
  }

  @Override
  Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String columnName) throws SQLException {
    // The literal is the first child of the ASN.1 value node; the cast assumes that child is a
    // SimpleNode.
    SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
    String value;
    if (asn1Value instanceof SQLfalse_para) {
      value = Boolean.FALSE.toString();
    } else if (asn1Value instanceof SQLtrue_para) {
      value = Boolean.TRUE.toString();
    } else {
      // This test is reached for non-boolean nodes only; a null child fails both instanceof tests
      // above and ends up here.
      if (asn1Value == null) {
        throw new SQLException("Value from ASN.1 value is null");
      }
      value = asn1Value.jjtGetValue().toString();
    }
    Object sqlValue;
    try {
      // The column's MIB syntax picks the branch. Gauge is tested before integer, so a syntax for
      // which both answer true yields a Long rather than an Integer.
      ObjectType ot = mib.resolveObjectType(namespace, columnName);
      Syntax syntax = ot.getSyntax();
      if (syntax.isTruthValue()) {
        // The true and false tokens become "true" and "false" above and pass. Any other node
        // passes only if its text is true or false ignoring case, for example text False gives
        // Boolean.FALSE. An integer 1 is rejected as WRONG_DATA_TYPE.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
        {
          sqlValue = Boolean.valueOf(value);
        }
        else {
          throw new SQLDataException("", "22001", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
      } else if (syntax.isEncodedAsGauge()) {
        if (asn1Value instanceof SQLinteger) {
          sqlValue = Long.valueOf(value);
        } else {
          throw new SQLDataException("", "22002", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
      } else if (syntax.isEncodedAsInteger()) {
        if (asn1Value instanceof SQLinteger) {
          // Integer.valueOf throws the unchecked NumberFormatException for text outside int range,
          // such as 3000000000, and that exception leaves this method unchanged.
          sqlValue = Integer.valueOf(value);
        } else {
          throw new SQLDataException("", "22002", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
      } else if ((syntax.isEncodedAsIpAddress() || syntax.isEncodedAsObjectIdentifier()) && (asn1Value instanceof SQLCharString)) {
        sqlValue = value;
      } else if (syntax.isEncodedAsOctetString()) {
        if (asn1Value instanceof SQLbytea) {
          // skip the literal prefix, then parse the remaining hex digit pairs
          String data = value.substring(3);
          // Two hex digits make one byte. For example, remaining text 0aFF gives two bytes, 10 and
          // (byte) 255 = -1. With an odd digit count the last digit is dropped by the integer
          // division.
          byte[] ret = new byte[data.length() / 2];
          for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, (i * 2) + 2), 16);
          }
          sqlValue = ret;
        } else if (asn1Value instanceof SQLCharString || asn1Value instanceof SQLwildcard) {
          sqlValue = value;
        } else {
          throw new SQLDataException("", "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
      } else {
        throw new SQLDataException("", "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
      }
    } catch (MissingNamespaceException e) {
      throw new SQLSyntaxErrorException("", "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
    }
    return sqlValue;
  }

  @Override
  Mib getMib() {
    return mib;
  }

  @Override
  Collection<? extends NSIdentifier> getAllChilds(NSIdentifier objectName) {
    // Builds a new list on each call, with one namespace/name pair per leaf object under the named
    // attribute, in the order getAllLeafObjectNames yields them.
    List<NSIdentifier> list = new ArrayList<NSIdentifier>();
    for (ObjectName on : mib.getMibAttribute(SQLUtils.convert2ObjectName(objectName)).getAllLeafObjectNames()) {
      list.add(new NSIdentifier(on.getNamespace(), on.getName()));
    }
    return list;
  }

  @Override
  void addAttributes(TableName tableName, List<Attribute> attrList) throws SQLException {
    // Each leaf object becomes an Attribute tagged with the table's plain name and filled from its
    // resolved ObjectType.
    for (ObjectName leafName : mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName.getNameNS())).getAllLeafObjectNames()) {
      Attribute leafAttribute = Attribute.createWithNamespace(leafName.getName(), leafName.getNamespace(), tableName.getName());
      ObjectType leafObjectType = mib.resolveObjectType(leafName);
      // setType reads leafAttribute.getSyntax(), so setSyntax must come first in this chain or the
      // SQL type would be derived from an unset syntax.
      leafAttribute.setSyntax(leafObjectType.getSyntax()).
              setType(SQLUtils.getSQLType(leafAttribute.getSyntax())).
              setWritable(leafObjectType.isWriteable()).
              setDefaultValue(leafObjectType.getDefaultValue());
      attrList.add(leafAttribute);
    }
  }

  @Override
  void addAugmentedAttributes(TableName cjName, List<Attribute> al) throws SQLException {
    MibAttribute mibAttr = mib.getMibAttribute(SQLUtils.convert2ObjectName(cjName.getNameNS()));
    // Only row object types can augment another table. Any other attribute adds nothing. The added
    // columns carry name, table and namespace but no syntax or SQL type.
    if (mibAttr instanceof ObjectType) {
      ObjectType ot = (ObjectType) mibAttr;
      for (String s : ot.getAugmentedIndexList()) {
        Attribute attr = Attribute.createWithTableName(s, cjName.getObjectName().getName());
        attr.setNamespace(cjName.getNamespace());
        al.add(attr);
      }
    }
  }

  @Override
  void loadRequiredMib(SelectStmt selectStmt) throws SQLException {
    // Collects the namespaces of the FROM table and of every join; duplicates are kept, and tables
    // without a namespace are skipped.
    List<String> requiredMibs = new ArrayList<String>();
    TableName baseTable = selectStmt.getFromWithoutCheck();
    if (baseTable != null && baseTable.getNamespace() != null) {
      requiredMibs.add(baseTable.getNamespace());
    }
    for (TableName j : selectStmt.getJoins()) {
      if (j.getObjectName().getNamespace() != null) {
        requiredMibs.add(j.getObjectName().getNamespace());
      }
    }
    for (SQLselect columnSelect : selectStmt.getColummSelectWrapperList()) {
      // A SelectStmt is built for each column subselect, and the object itself is not kept.
      new SelectStmt(null, selectStmt.xmlHelper, selectStmt.sqlTransformer, selectStmt.viewMap, columnSelect, null);
    }

    // A single load call covers all gathered namespaces; it may receive an empty array when no
    // table names a namespace.
    load(requiredMibs.toArray(new String[requiredMibs.size()]));
  }

  @Override
  NSIdentifier resolveTableName(SimpleNode tableOrQueryName) throws SQLException {
    // Returns null when the node has no direct table_name child.
    SQLtable_name tableNameNode = SQLUtils.getDirectChild(tableOrQueryName, SQLtable_name.class);
    NSIdentifier objectName = null;
    if (tableNameNode != null) {
      NSIdentifier tableName = SQLUtils.getNSIdentifier(tableNameNode);
      if (mib == null) {
        objectName = new NSIdentifier(tableName.getNamespace(), tableName.getName());
      } else if (!tableName.isNamespaceSet()) {
        MibAttribute attribute = null;
        for (MibDefinition mibDef : mib.getMibDefinitionList()) {
          attribute = mibDef.getMibAttribute(tableName.getName());
          if (attribute != null) {
            objectName = new NSIdentifier(attribute.getNamespace(), attribute.getName());
            break;
          }
        }
        // Still null here means the loop found the name in no definition, including when the
        // definition list is empty.
        if (attribute == null) {
          throw new SQLSyntaxErrorException("Table not found: " + tableName, "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
        }
      } else {
        objectName = tableName;
      }
    }
    return objectName;
  }

  @Override
  void addAllLeafObjects(SelectStmt selectStmt, NSIdentifier objectName, List<Attribute> l) throws SQLException {
    // Works like addAttributes, but tags each attribute with the FROM table's name, so selectStmt
    // must have a FROM table.
    MibAttribute mibAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(objectName));

    for (ObjectName on : mibAttribute.getAllLeafObjectNames()) {
      ObjectType ot = mib.resolveObjectType(on);
      l.add(Attribute.createWithNamespace(on.getName(), on.getNamespace(), selectStmt.getFrom().getName()).
              setSyntax(ot.getSyntax()).
              setType(SQLUtils.getSQLType(ot.getSyntax())).
              setDefaultValue(ot.getDefaultValue()).
              setWritable(ot.isWriteable()));
    }
  }

  @Override
  void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName tableName, List<Attribute> attrList) throws SQLException {
    for (SQLunqualified_join jNode : selectStmt.getUnqualifiedJoins()) {
      // Each unqualified join node's parent is cast to SQLjoined_table, so these nodes must sit
      // directly under a joined_table node.
      TableName cjName = selectStmt.getName((SQLjoined_table) jNode.jjtGetParent());
      MibAttribute mibAttr = mib.getMibAttribute(SQLUtils.convert2ObjectName(cjName.getObjectName()));
      if (mibAttr instanceof ObjectType) {
        ObjectType ot = (ObjectType) mibAttr;
        for (String s : ot.getAugmentedIndexList()) {
          // Each augmented index of the joined row becomes a column of tableName, typed from the
          // MIB. The contains test, which uses Attribute.equals, keeps a key shared by several
          // natural joins from being added twice.
          Attribute attr = Attribute.createWithName(s).setTableName(tableName.getName()).setType(SQLUtils.getSQLType(mib.getObjectType(new ObjectName(s)).getSyntax()));
          if (!attrList.contains(attr)) {
            attrList.add(attr);
          }
        }
      }
    }
  }

  private void initTableAttributes(SelectStmt selectStmt, MibAttribute mibAttribute) throws SQLException {
    // A star request needs no per-column resolution, so only the FROM table's existence is
    // verified.
    checkTableAttribute(mibAttribute, selectStmt.getFrom().getNameNS());
  }

  private void checkTableAttribute(MibAttribute mibAttribute, NSIdentifier tableName) throws SQLSyntaxErrorException {
    // Shared existence check: a null attribute means the name resolved to nothing in the MIB.
    if (mibAttribute == null) {
      throw new SQLSyntaxErrorException("Table not found: " + tableName, "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
    }
  }

  @Override
  void add2AttributeListIfChild(TableName tableName, ColumnName columnName, Set<NSIdentifier> attributeList) {
    MibAttribute tableAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName.getNameNS()));
    // getColumns also counts index columns taken from another table. A name such as an augmented
    // index therefore counts as a child, and it is added under the table's own namespace.
    if (isChild(columnName.getColumnName(), getColumns(tableAttribute))) {
      attributeList.add(new NSIdentifier(tableName.getObjectName().getNamespace(), columnName.getColumnName()));
    }
  }

  @Override
  void checkAndInitColumns(SelectStmt selectStmt, ObjectName objectName) throws SQLException {
    // The namespace applied to qualified variables below comes from this FROM attribute, which is
    // also used for a derived-table match.
    MibAttribute tableAttribute = mib.getMibAttribute(objectName);
    if (selectStmt.isStarRequest()) {
      initTableAttributes(selectStmt, tableAttribute);
    } else {
      for (Column column : selectStmt.getColumns()) {
        for (Column.Variable variable : column.getVariableList()) {
          if (variable.getTableName() != null) {
            // A qualifier can match the FROM table, the derived table and several joins. Each
            // match overwrites the namespace, so the last matching join wins.
            if (selectStmt.getFrom() != null && selectStmt.getFrom().hasName(variable.getTableName())) {
              variable.setNamespace(tableAttribute.getNamespace());
            }
            if (selectStmt.getDerivedTableSelectStmt() != null && selectStmt.getDerivedTableName().hasName(variable.getTableName())) {
              variable.setNamespace(tableAttribute.getNamespace());
            }
            for (TableName j : selectStmt.getJoins()) {
              if (j.hasName(variable.getTableName())) {
                MibAttribute lfParent = mib.getMibAttribute(SQLUtils.convert2ObjectName(j.getNameNS()));
                variable.setNamespace(lfParent.getNamespace());
              }
            }
          } else {
            // Unqualified variables are resolved by searching the tables for a column of that
            // name.
            setupVariable(selectStmt, variable, tableAttribute);
          }
        }
      }
    }
  }

  private void setupVariable(SelectStmt selectStmt, Column.Variable a, MibAttribute tableAttribute) throws SQLException {
    // With no FROM table nothing is resolved or checked. Otherwise the FROM table must exist, and
    // the variable must match exactly one of FROM and joins. For example, a name found in both
    // FROM and a join raises AMBIGOUS_COLUMN, and a name found in neither raises
    // COLUMN_CANNOT_BE_RESOLVED.
    if (selectStmt.getFrom() != null) {
      checkTableAttribute(tableAttribute, selectStmt.getFrom().getNameNS());
      boolean found = setupVariable(selectStmt.getFrom(), a, false);
      for (TableName j : selectStmt.getJoins()) {
        found = setupVariable(j, a, found);
      }
      if (!found) {
        throw new SQLSyntaxErrorException(a.getName(), "", VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
      }
    }
  }

  /**
   * found says whether an earlier table already claimed the variable. Tables missing from the MIB
   * are skipped.
   */
  private boolean setupVariable(TableName tableName, Column.Variable variable, boolean found) throws SQLSyntaxErrorException {
    MibAttribute tableAttribute = mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName.getNameNS()));
    if (tableAttribute == null) {
      return found;
    }
    // An aliased table is skipped only while the variable has no table name. A match sets that
    // name, so aliased tables after the first match are checked and can still report ambiguity.
    if (tableName.isAliasSet() && variable.getTableName() == null) {
      return found;
    }
    if (isChild(variable.getName(), getColumns(tableAttribute))) {
      if (found) {
        throw new SQLSyntaxErrorException("Column is ambigous: " + variable.getName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
      } else {
        variable.setTableName(tableName.getName());
        variable.setNamespace(tableAttribute.getNamespace());
        found = true;
      }
    }
    return found;
  }

  /**
   * The columns of a table's rows: its leaf objects and the index columns that its rows take from
   * another table, through AUGMENTS (ifIndex of ifXEntry) or an INDEX clause naming another
   * table's column.
   */
  private static List<String> getColumns(MibAttribute table) {
    List<String> columns = new ArrayList<>(table.getAllLeafObjectsSorted());
    if (table instanceof ObjectType) {
      ObjectType row = (ObjectType) table;
      // For example, leaves [a, b] and index list [b, c] give [a, b, c]. An index that is already
      // a leaf appears once, and leaf order from getAllLeafObjectsSorted is kept.
      for (String index : row.getAugments() != null ? row.getAugmentedIndexList() : row.getIndexList()) {
        if (!columns.contains(index)) {
          columns.add(index);
        }
      }
    }
    return columns;
  }

  private static boolean isChild(String name, List<String> children) {
    // A null list means the name is not a child.
    if (children == null) {
      return false;
    }
    return children.contains(name);
  }

  @Override
  ObjectName checkAndSetupObjectName(ObjectName objectName, NSIdentifier fullyQualifiedName) throws SQLSyntaxErrorException {
    // An unqualified name that the MIB reports as ambiguous is refused outright. Otherwise it gets
    // the namespace of the first definition holding it, and the name itself is unchanged.
    if (!objectName.isNamespaceSet()) {
      if (mib.isAmbiguousName(objectName.getName())) {
        throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName, "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
      }
      MibAttribute attribute = null;
      for (MibDefinition mibDef : mib.getMibDefinitionList()) {
        attribute = mibDef.getMibAttribute(objectName.getName());
        if (attribute != null) {
          /* change namespace only, the name is kept */
          objectName = new ObjectName(objectName.getName(), attribute.getNamespace());
          break;
        }
      }
      if (attribute == null) {
        throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName + "(MIB name: " + objectName + ")", "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
      }
    } else if (mib.isAmbiguousName(objectName.getFullyQualifiedName())) {
      throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName, "", VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
    }
    return objectName;
  }

  @Override
  void checkConditionalJoin(SelectStmt selectStmt, NSIdentifier fullyQualifiedName, SQLsearch_condition onCondition) throws SQLException {
    MibAttribute lfParent = mib.getMibAttribute(SQLUtils.convert2ObjectName(fullyQualifiedName));
    // isEntry is taken to mean a row ObjectType, hence the cast. A row that augments the FROM
    // table joins without an ON clause. Any other row must have one, and its column references are
    // checked by selectStmt. A scalar object must have no ON clause.
    if (lfParent.isEntry()) {
      ObjectType ot = (ObjectType) lfParent;
      if (!ot.isAugmented(selectStmt.getFrom().getName())) {
        if (onCondition == null) {
          throw new SQLSyntaxErrorException("Conditional Join does not contain a on-clause for the table  <" + fullyQualifiedName + ">", "", VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
        }
        Collection<ColumnName> variables = SQLUtils.getVariables(onCondition);
        selectStmt.checkColumns(variables);
      }
    } else {
      if (onCondition != null) {
        throw new SQLSyntaxErrorException("An on-clause is not allowed for the scalar table <" + fullyQualifiedName + ">", "", VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
      }
    }
  }

  @Override
  void setupVariable(Column.Variable var, ObjectName objectName) {
    // Resolves the column by its own name and namespace and copies syntax, writability and default
    // value onto it.
    ObjectType ot = mib.resolveObjectType(new ObjectName(var.getName(), var.namespace));
    var.syntax = ot.getSyntax();
    var.writable = ot.isWriteable();
    var.setDefaultValue(ot.getDefaultValue());
  }

  @Override
  Column.TypeResult getTypeResult(String identifier, Column column) {
    // Falls back to Types.OTHER when there is no MIB or when no object type has this identifier.
    Column.TypeResult result = new Column.TypeResult(Types.OTHER);
    if (mib != null) {
      ObjectType ot = mib.getObjectType(identifier);
      if (ot != null) {
        result = new Column.TypeResult(SQLUtils.getSQLType(ot.getSyntax()));
      }
    }
    return result;
  }

  @Override
  boolean hasColumn(TableName tableName, ColumnName columnName, boolean ignoreColumnTableName) {
    // Unless ignoreColumnTableName is set, the column's qualifier must equal the table identifier
    // by equals, so an unqualified column never matches here.
    if (!ignoreColumnTableName && !tableName.getIdentifier().equals(columnName.getTableName())) {
      return false;
    } else {
      return getColumns(mib.getMibAttribute(SQLUtils.convert2ObjectName(tableName.getNameNS()))).contains(columnName.getColumnName());
    }
  }

  @Override
  void addAttributes2Map(TableName tableName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
    // An unknown object is reported as an unsupported feature. An OID node and an object type each
    // supply their own leaf list, and the leaves are requested under the table's namespace.
    hmi.network.mib.Attribute attribute = mib.getAttribute(SQLUtils.convert2ObjectName(tableName.getObjectName()));
    if (attribute == null) {
      throw new SQLFeatureNotSupportedException();
    }
    String[] leafObjects = attribute instanceof ObjectIdentifier ? ((ObjectIdentifier) attribute).getAllLeafObjects() : ((ObjectType) attribute).getAllLeafObjects();
    for (String s : leafObjects) {
      getAttributeList(tableName, requestMap).add(new NSIdentifier(tableName.getObjectName().getNamespace(), s));
    }
  }

  @Override
  void addNaturalJoinAttributes2Map(TableName objectName, TableName baseName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
    hmi.network.mib.Attribute a = mib.getAttribute(SQLUtils.convert2ObjectName(objectName.getObjectName()));
    if (a instanceof ObjectType) {
      ObjectType ot = (ObjectType) a;
      // Each augmented index is requested from both sides, under each table's own namespace, so
      // both result sets carry the join keys.
      for (String s : ot.getAugmentedIndexList()) {
        getAttributeList(objectName, requestMap).add(new NSIdentifier(ot.getNamespace(), s));
        getAttributeList(baseName, requestMap).add(new NSIdentifier(baseName.getObjectName().getNamespace(), s));
      }
    }

  }

  @Override
  void createExpressionStatement(TableName cjName, StringBuilder augment, SelectStmt selectStmt) throws SQLException {
    MibAttribute mibAttr = mib.getMibAttribute(SQLUtils.convert2ObjectName(cjName.getObjectName()));
    if (mibAttr instanceof ObjectType) {
      ObjectType ot = (ObjectType) mibAttr;
      for (String s : ot.getAugmentedIndexList()) {
        // The builder may already hold conditions, so even the first term gets " and " when it is
        // non-empty. For example, join ifXTable, FROM ifTable and index ifIndex append
        // ifXTable.ifIndex = ifTable.ifIndex.
        if (!augment.toString().isEmpty()) {
          augment.append(" and ");
        }
        augment.append(cjName.getObjectName().getName()).append(".").append(s);
        augment.append(" = ");
        augment.append(selectStmt.getFrom().getName()).append(".").append(s);
      }
    }
  }

  @Override
  Set<NSIdentifier> getAttributeList(TableName tableName, Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
    // Gets or creates the table's request entry, keyed by a NamedKey of its object name. The
    // returned set is the one stored in the map, so callers add to it directly.
    NSIdentifier name = tableName.getObjectName();
    SQLDataProviderAdapter.RequestData requestData = requestMap.get(new SQLDataProviderAdapter.NamedKey(name));
    if (requestData == null) {
      requestData = new SQLDataProviderAdapter.RequestData();
      requestData.attributeList = new HashSet<NSIdentifier>();
      SQLDataProviderAdapter.addToMap(requestMap, new SQLDataProviderAdapter.NamedKey(name), requestData);
    }
    return requestData.attributeList;
  }

}
