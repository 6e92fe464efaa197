/*
 * Writes a map of named JSON values to a stream as one JSON array. Each entry becomes its own
 * single-member object, so the output order follows the map's iteration order.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonWriter;

@GwtIncompatible
class JsonRpcWriter {

  private final Map<String, JsonValue> dataMap;

  /**
   * @param map String: object name, JsonValue: the json object
   */
  JsonRpcWriter(Map<String, JsonValue> map) {
    dataMap = map;
  }

  void write(OutputStream stream) throws SQLException {

    JsonArrayBuilder completeBuilder = Json.createArrayBuilder();

    dataMap.forEach((key, value) -> {
      JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
      // Backslash-underscore in a key becomes a dot, so key a\_b gives {"a.b": value}. Keys that
      // become equal stay in separate objects rather than colliding.
      objectBuilder.add(key.replace("\\_", "."), value);
      completeBuilder.add(objectBuilder);
    });
    // Closing the JsonWriter also closes the given output stream.
    try (JsonWriter jsonWriter = Json.createWriter(stream)) {
      jsonWriter.write(completeBuilder.build());
    }
  }

}
