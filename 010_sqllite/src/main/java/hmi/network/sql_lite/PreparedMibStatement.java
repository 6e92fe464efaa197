/*
 * Parses a statement once in the constructor, then runs it with parameters bound by index.
 * setString and setInteger check each value by parsing it as an SQL literal and store it in
 * parameterMap; executeQuery and execute number the wildcards of the parsed tree from 1, fill them
 * from that map, build the statement list and hand it with the callback to the inherited
 * execution. Bound values stay in the map across executions until replaced.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PreparedMibStatement extends MibStatement {

  private final SQLStart start;
  private final Map<Integer, Object> parameterMap = new HashMap<>();

  public PreparedMibStatement(MibConnection mibConnection, SQLDataProvider provider, SQLTransformer sqlTransformer, String statement) throws SQLException {
    super(mibConnection, provider, sqlTransformer);
    try {
      // A syntax error is wrapped in a plain SQLException, so the statement cannot be constructed.
      start = mibConnection.getSQLProcessor().parse(statement);

    } catch (SQLSyntaxErrorException e) {
    	throw new SQLException(e);
    }
  }
  
  /** Execute SQL query statement
   */
  public void executeQuery(final SelectCB cb) {

    Map<Integer, SQLwildcard> wildCardMap = new HashMap<>();
    // Replace wildcards with literal values
    SQLUtils.buildWildcardMap(start, wildCardMap, 1);
    SQLUtils.fillWildcardMap(parameterMap, wildCardMap);
    
    try {
      // Failures, including a statement that is not a query, go to the callback rather than being
      // thrown.
      final List<Statement> l = connection.getSQLProcessor().getStmtList(start, "");
      if (!isQueryStatement(l))
        cb.onFailure(new SQLException("Expected query statement"));
      else
        executeQuery((List) l, cb);
    } catch (SQLException e) {
      cb.onFailure(e);
    }
  }
  
  /** Executes a parsed and validated DML statement
   */
  public void execute(final DmlCB cb) {

    final Map<Integer, SQLwildcard> wildCardMap = new HashMap<>();
    // Replace wildcards with literal values
    SQLUtils.buildWildcardMap(start, wildCardMap, 1);
    SQLUtils.fillWildcardMap(parameterMap, wildCardMap);
    try {
      final List<Statement> l = connection.getSQLProcessor().getStmtList(start, "");
      // Only the first statement of the list is checked for being DML.
      if (l.get(0) instanceof DMLStmt == false)
        cb.onFailure(new SQLException("Expected DML statement"));
      else
        execute((List) l, new Properties(), cb);
    } catch (SQLException ex) {
    	cb.onFailure(ex);
    }
  }

  public void setString(final int parameterIndex, final String parameterValue) throws SQLException {
    // The value is wrapped in double quotes and parsed as a literal; it is accepted only if the
    // parser yields a character string, and the raw value, not the quoted text, is stored.
    final SQLasn1Value asn1Value = connection.getSQLProcessor().parseValue("\"" + parameterValue + "\"");
    final Node child = asn1Value.jjtGetChild(0);
    if (!(child instanceof SQLCharString))
      throw new SQLException();
    parameterMap.put(parameterIndex, parameterValue);
  }
  
  public void setInteger(final int parameterIndex, final int parameterValue) throws SQLException {
    final SQLasn1Value asn1Value = connection.getSQLProcessor().parseValue(Integer.toString(parameterValue));
    final Node child = asn1Value.jjtGetChild(0);
    if (!(child instanceof SQLinteger))
      throw new SQLException();
    parameterMap.put(parameterIndex, parameterValue);
  } 
}
