/*
 * Presents a single JSON-RPC method from JsonSpecMetaData through the TableMetaData interface. The
 * method name serves as both the simple and the fully qualified table name. Keys, delete support
 * and column lookups are delegated with that name, and checked SQLExceptions are rethrown wrapped
 * in RuntimeException. There is no namespace or augment, and column type and row-status queries
 * throw UnsupportedOperationException.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.util.List;

class JsonRpcMetaData implements TableMetaData{

  private final JsonSpecMetaData metaData;
  private final String methodName;

  JsonRpcMetaData(JsonSpecMetaData metaData, String methodName) {
    this.methodName = methodName;
    this.metaData = metaData;
  }

  /**
   * Only the name part of the identifier is kept, so its namespace is discarded.
   */
  JsonRpcMetaData(JsonSpecMetaData metaData, NSIdentifier methodName) {
    this.methodName = methodName.getName();
    this.metaData = metaData;
  }

  @Override
  public List<String> getKeys() {
    try {
      return metaData.getKeys(methodName);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public boolean deleteSupported() {
    return metaData.deleteSupported(methodName);
  }

  @Override
  public boolean hasColumn(String columnName) {
    try {
      // The lookup table name has a null namespace and uses the method name.
      return metaData.hasColumn(new TableName(null, getSimpleName()), new ColumnName(columnName), true);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public int getColumnType(String columnName) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean containsRowStatus() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public String getFullyQualifiedName() {
    return methodName;
  }

  @Override
  public String getSimpleName() {
    return methodName;
  }

  @Override
  public String getNamespace() {
    return null;
  }

  @Override
  public String getAugment() {
    return null;
  }

}
