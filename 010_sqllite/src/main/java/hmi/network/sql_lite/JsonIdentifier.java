package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * JSON-Handling.
 * Identifies a column, optionally with a JSON path into its value.
 */
class JsonIdentifier {

  String columnName;
  String tableName;
  private JsonPath path;

  JsonIdentifier(SimpleNode refNode) throws SQLException {
    if (refNode instanceof SQLregular_identifier)  {
      if (refNode.jjtGetValue() != null) {
        // The value is a table/column pair. Without a value, both names stay null.
        final String[] parts = (String[])refNode.jjtGetValue();
        tableName = parts[0];
        columnName = parts[1];
      }
      // The path is optional and counts only as a direct child of the identifier node.
      final SQLjsonPath jsonPath = SQLUtils.getDirectChild(refNode, SQLjsonPath.class);
      if (jsonPath != null) {
        path = new JsonPath(jsonPath);
      }
    }
    else {
      throw new SQLException();
    }
  }

  /**
   * Path-only identifier: the table and column names stay null.
   */
  JsonIdentifier(SQLjsonPath jsonPath) throws SQLException {
    path = new JsonPath(jsonPath);
  }
  
  JsonIdentifier() {
  }

  String getName() {
    // For example, table "t" and column "c" give "t.c"; without a table the result is just "c".
    return tableName == null ? columnName : tableName + "." + columnName;
  }

  ColumnName getColName() {
    return new ColumnName(columnName, tableName);
  }

  /**
   * Returns the value at the path, or the given value itself if there is no path.
   */
  Object getResult(Object result) throws SQLException {
    return path == null ? result : path.getResult(result);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(getName() == null ? "" : getName());
    if (path != null) {
      sb.append("->").append(path);
    }
    return sb.toString();
  }
}
