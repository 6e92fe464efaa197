/*
 * Turns a parsed SQL JSON path into an ordered list of JsonField steps and walks JSON values along
 * it. getResult feeds each step's output into the next step. getChilds and getChildsAsText flatten
 * either one JsonArray or an ArrayList of JsonArrays into a flat element list. getChilds applies
 * the path to each element, while the text variants refuse any path and only stringify elements.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.json.JsonArray;
import javax.json.JsonString;
import javax.json.JsonValue;

class JsonPath {

  private final List<JsonField> path = new ArrayList<>();

  JsonPath(SQLjsonPath jsonPath) throws SQLException {
    // The parser node's children come in pairs: a type node at each even index, followed by the
    // node that names the step.
    for (int index = 0; index < jsonPath.jjtGetNumChildren(); index += 2) {
      Node typeNode = jsonPath.jjtGetChild(index);
      SimpleNode node = (SimpleNode)jsonPath.jjtGetChild(index + 1);
      if (node instanceof SQLjsonNode || node instanceof SQLarrayIndex) {
        // A key or an array index both become the step identifier as a string. JsonField decides
        // at lookup time whether it is used as a key or an index.
        final String id = node.jjtGetValue().toString();
        path.add(new JsonField(typeNode, id));
      }
      else if (node instanceof SQLtextArray) {
        final String id = node.jjtGetValue().toString();

        // The value's first and last characters are dropped and the rest is split on commas,
        // without trimming spaces. For "{a,b,c}" this gives steps a and b as JsonObject and c with
        // the declared type. An empty list makes nextToken throw NoSuchElementException.
        final StringTokenizer tokenizer = new StringTokenizer(id.substring(1, id.length() - 1), ",");
        String name;
        for (;;) {
          name = tokenizer.nextToken();
          if (!tokenizer.hasMoreTokens()) {
            break;
          }
          path.add(new JsonField(JsonField.Field.JsonObject, name));
        }
        path.add(new JsonField(typeNode, name));        
      }
      else {
        throw new SQLFeatureNotSupportedException(node == null ? "NULL" : node.getClass().getName());
      }
    }
  }
 
  /**
   * Follows the path from the given value and returns the value found at its end.
   */
  Object getResult(Object result) throws SQLException {
    // An empty path returns the input unchanged. A missing member mid-path makes the following
    // step throw because it receives null.
    for (JsonField field : path) {
      result = field.getChild(result);
    }
    return result;
  }

  /**
   * Returns the Json-Values from an ArrayList of JsonArrays or from a JsonArray.
   * The path is used to specify sub-values of the values of the json-array.
   */
  List<Object> getChilds(Object value) throws SQLException {
    List<Object> returnList = new ArrayList<>();
    // Checked before JsonArray. The cast is unchecked, so every element of the list is assumed to
    // be a JsonArray or null.
    if (value instanceof ArrayList) {
      returnList = getArrayListChilds((List<JsonArray>) value);
    }
    else if (value instanceof JsonArray) {
      returnList = getJsonArrayChilds((JsonArray)value);
    }
    else {
      throw new SQLFeatureNotSupportedException("Value type is unsupported: " + (value == null ? "NULL" : value.getClass().getName()));
    }
    return returnList;
  }

  List<String> getChildsAsText(Object value) throws SQLException {
    List<String> returnList = new ArrayList<>();
    if (value instanceof ArrayList) {
      returnList = getArrayListAsText((List<JsonArray>) value);
    }
    else if (value instanceof JsonArray) {
      returnList = getJsonArrayAsText((JsonArray)value);
    }
    else {
      throw new SQLFeatureNotSupportedException("Value type is unsupported: " + (value == null ? "NULL" : value.getClass().getName()));
    }
    return returnList;
  }

  private List<String> getArrayListAsText(List<JsonArray> jsonArrayList) throws SQLException {
    List<String> returnList = new ArrayList<>();
    // A path cannot be applied because these elements are converted to plain text.
    if (!path.isEmpty()) {
      /*
       * Cannot get value of <String>["A", "B", "C"]->value
       */
      throw new SQLFeatureNotSupportedException();
    }
    // Null arrays are skipped, but a null element inside an array throws. Strings lose their
    // quotes ("A" becomes A), and other values keep their JSON text (5 becomes "5").
    for (final JsonArray jsonArray : jsonArrayList) {
      if (jsonArray != null) {
        for (final JsonValue jsonValue : jsonArray) {
          if (jsonValue == null) {
            throw new SQLException();
          }
          else {
            returnList.add(jsonValue instanceof JsonString ? ((JsonString)jsonValue).getString() : jsonValue.toString());
          }
        }
      }
    }
    return returnList;
  }

  private List<Object> getArrayListChilds(List<JsonArray> jsonArrayList) throws SQLFeatureNotSupportedException {
    List<Object> returnList = new ArrayList<>();
    // With no path, the elements of every non-null array are appended in list order.
    if (path.isEmpty()) {
      for (JsonArray array : jsonArrayList) {
        if (array != null) {
          returnList.addAll(array);
        }
      }
    }
    else {
      // The fields are chained for every element, each applied to the previous result. Null arrays
      // are skipped.
      for (final JsonArray array : jsonArrayList) {
        if (array != null) {
          for (final JsonValue jsonValue : array) {
            Object element = jsonValue;
            for (final JsonField field : path) {
              // Uses get rather than getChild, so every step treats the current element as an
              // object key lookup. Array indexes are not followed here.
              element = field.get((JsonValue) element);
            }
            returnList.add(element);
          }
        }
      }
    }
    return returnList;
  }

  /**
   * There is no empty-path branch because an empty path leaves each element unchanged.
   */
  private List<Object> getJsonArrayChilds(JsonArray jsonArrayValue) throws SQLException {
    List<Object> returnList = new ArrayList<>();
    for (Object element : jsonArrayValue) {
      for (final JsonField jsonField : path) {
        element = jsonField.get((JsonValue) element);
      }
      returnList.add(element);
    }
    return returnList;
  }

  private List<String> getJsonArrayAsText(JsonArray jsonArrayValue) throws SQLException {
    List<String> returnList = new ArrayList<>();
    // Rejected for the same reason as in getArrayListAsText, but with a plain SQLException
    // carrying a message.
    if (!path.isEmpty()) {
      /*
       * Cannot get value of <String>["A", "B", "C"]->value
       */
      throw new SQLException("Path not allowed for string type");
    }
    for (Object element : jsonArrayValue) {
      if (element == null) {
        throw new SQLException();
      }
      else {
        returnList.add(element instanceof JsonString ? ((JsonString)element).getString() : element.toString());
      }
    }
    return returnList;
  }

  /**
   * Steps are joined with "=>", for example "a (JsonObject)=>b (Text)".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (JsonField field : path) {
      if (!sb.toString().isEmpty()) {
        sb.append("=>");
      }
      sb.append(field);
    }
    return sb.toString();
  }

}
