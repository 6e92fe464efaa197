package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;

import javax.json.JsonNumber;
import javax.json.JsonValue;

/**
 * This metadata provider builds result sets from a native Json result value.
 * It currently supports only numeric results, which are returned as:
 * <ul>
 * <li>ResultSet:   {@code 	0: String("result"), 
 *                   row 0: Integer(__result-id__)}
 * </li>
 * </ul>
 */
class NativeJsonRpcProvider extends MetaData
  {

    /**
     * Builds a single-column, single-row result set. Any value that is not a number, including
     * null, throws SQLFeatureNotSupportedException naming its type.
     */
    @Override
    public NavigableResultSetImpl buildResultSet(JsonValue resultJsonValue, String methodName) throws SQLException
      {
        final NavigableResultSetImpl resultSet = new NavigableResultSetImpl(Arrays.asList(new Attribute("result")));
        if(resultJsonValue instanceof JsonNumber)
          {
            // intValue drops any fraction, e.g. 3.7 becomes 3.
            resultSet.createAndAddEntry().setValue("result", ((JsonNumber) resultJsonValue).intValue());
          }
        else
          {
            throw new SQLFeatureNotSupportedException("ResultSet for type: " + (resultJsonValue != null ? resultJsonValue.getValueType() : "null"));
          }
        return resultSet;
      }

    /**
     * The result has only the fixed "result" column, so a join contributes no attributes.
     */
    @Override
    void addAttributesFromNaturalJoin(SelectStmt selectStmt, TableName tableName, List<Attribute> attributeList) throws SQLException
      {
        //do nothing
      }
  }
