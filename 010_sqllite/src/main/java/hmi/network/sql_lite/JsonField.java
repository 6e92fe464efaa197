/*
 * Looks up one key or array index in a JSON value and converts what it finds into the Java value a
 * SQL result column should hold. The kind of conversion comes from the parser's type node, or is
 * given directly, and stays fixed for the instance. get reads an object member, while getChild
 * also accepts arrays and is the step used when walking a path. Both hand the found value to cast,
 * which applies the kind-specific rules and rejects types the kind cannot represent with
 * SQLFeatureNotSupportedException.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

class JsonField {

  /**
   * The kind chosen here decides which JSON value types cast accepts and what Java type it returns
   * for them.
   */
  enum Field {

    //                                                SQL-Type   Value Encoding one Level   Many Levels
    //                                                ---------- -----          ----------   ----------
    JsonObject,      // ColumnName->Field1:           TEXT       JSON  JsonValue
    
    Text,            // ColumnName->Field1:           TEXT       String  TEXT.toString(), INT.bigInteger().toString()
    JsonObjectByPath,// ColumnName->indexBy->indexBy: JSONR      JSON    JsonObject with children at path
    TextByPath;      // ColumnName->indexBy->indexBy: JSONR      JSON    JsonString with the value at the path
  }
  private final String identifier;
  private final Field field;

  JsonField(Field field, String identifier) {
    this.field = field;
    this.identifier = identifier;
  }

  /**
   * Maps the parser node class onto a kind. Any other node class, or a null node, is rejected with
   * an exception naming that class or "NULL".
   */
  JsonField(Node typeNode, String id) throws SQLException {
    if (typeNode instanceof SQLasText) {
      field = Field.Text;
    }
    else if (typeNode instanceof SQLasJsonObject) {
      field = Field.JsonObject;
    }
    else if (typeNode instanceof SQLasJsonObjectByPath) {
      field = Field.JsonObjectByPath;
    }
    else if (typeNode instanceof SQLasTextByPath) {
      field = Field.TextByPath;
    }
    else {
      throw new SQLFeatureNotSupportedException(typeNode == null ? "undefined for " + "NULL" : typeNode.getClass().getName());
    }
    identifier = id;
  }

  /**
   * Assumes the value is a JsonObject, so any other JSON type fails with ClassCastException. A
   * missing key yields null, which cast passes through unchanged.
   */
  Object get(JsonValue jsonValue) throws SQLFeatureNotSupportedException {
    return cast(((JsonObject)jsonValue).get(identifier));
  }

  Object getChild(Object result) throws SQLFeatureNotSupportedException {
    if (result instanceof JsonValue) {
      JsonValue value = ((JsonValue)result);
      switch (value.getValueType()) {
        case OBJECT :
          value = ((JsonObject)result).get(identifier);
          break;
        case ARRAY :
          // The identifier is parsed as a decimal index, so "2" on ["a","b","c"] selects "c". A
          // non-numeric identifier throws NumberFormatException, and an index past the end throws
          // IndexOutOfBoundsException.
          value = ((JsonArray)result).get(Integer.parseInt(identifier));
          break;
        // Strings, numbers, booleans and JSON null cannot be stepped into.
        default:
          throw new SQLFeatureNotSupportedException("Value type not supported: " + value.getValueType());
      }
      result = cast(value);
    }
    else {
      // A null input also lands here, for example when an earlier path step found no member.
      throw new SQLFeatureNotSupportedException(result == null ? "null" : result.getClass().getName());
    }
    return result;
  }

  private Object cast(JsonValue result) throws SQLFeatureNotSupportedException {
    Object castedValue = result;
    // A missing value stays null whatever the kind, so callers must handle null results.
    if (result == null) {
      // nothing to do
    }
    else {
      switch (field) {
        // Text unwraps a string to its content and writes an object as its JSON text. A number
        // becomes integer digits, and bigIntegerValue drops any fraction, so 3.7 becomes "3".
        // Arrays, booleans and JSON null are rejected.
        case Text:
          if (result instanceof JsonString) {
            castedValue = ((JsonString)result).getString();
          }
          else if (result instanceof JsonNumber) {
            // BigInteger is resistent to digit character String
            // Long, Double can raise excepriont when cast to String
            castedValue = ((JsonNumber)result).bigIntegerValue().toString();
          }
          else if (result instanceof JsonObject) {
            // SQL is not really typed:
            castedValue = ((JsonObject)result).toString();
          }
          else {
            throw new SQLFeatureNotSupportedException(result.getClass().getName());
          }
          break;
        // Objects, arrays and strings are returned as the JsonValue itself, while JSON booleans
        // become Boolean. Numbers and JSON null are rejected.
        case JsonObject:
          if ((result instanceof JsonObject) || (result instanceof JsonArray) || (result instanceof JsonString)) {
            castedValue = result;
          }
          else if (result.getValueType() == JsonValue.ValueType.FALSE) {
            castedValue = Boolean.FALSE;
          }
          else if (result.getValueType() == JsonValue.ValueType.TRUE) {
            castedValue = Boolean.TRUE;
          }
          else {
            throw new SQLFeatureNotSupportedException(result.getClass().getName());
          }
          break;
        case JsonObjectByPath:
          if (result instanceof JsonObject) {
            castedValue = result;
          }
          else {
            throw new SQLFeatureNotSupportedException(result.getClass().getName());
          }
          break;
        // Only numbers are accepted here, and they become integer digit strings with any fraction
        // dropped. Strings and objects are rejected.
        case TextByPath:
          if (result instanceof JsonNumber) {
            castedValue = ((JsonNumber)result).bigIntegerValue().toString();
          }
          else {
            throw new SQLFeatureNotSupportedException(result.getClass().getName());
          }
          break;
        // All four constants have cases above, so this branch runs only for a constant that has no
        // case.
        default:
          throw new SQLFeatureNotSupportedException(field.name());
      }
    }
    return castedValue;

  }

  /**
   * Gives output such as "name (Text)", which JsonPath joins into its own text.
   */
  @Override
  public String toString() {
    return identifier + " (" + field.toString() + ")";
  }
}
