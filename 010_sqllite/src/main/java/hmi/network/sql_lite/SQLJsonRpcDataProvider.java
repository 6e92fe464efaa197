package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;

/**
 * Base of the JSON-RPC data providers: a "table" is a JSON-RPC method of the device, named in
 * square brackets, e.g. {@code select * from [port.status.get]}; the methods and their types come
 * from the device's JSON spec ({@code GET /json_spec}, see {@link JsonSpecMetaData}).
 * <p>
 * Requests are JSON-RPC 2.0, sent as {@code POST /json_rpc} with content type
 * {@code application/json}:
 * <ul>
 * <li>a query calls the method without parameters:
 * {@code {"jsonrpc":"2.0","method":"port.status.get","params":[],"id":1}}; the {@code result} of
 * the answer with the same id becomes the result set;</li>
 * <li>insert, update and delete call the write twin of the table's method: the method with the
 * last name part replaced by {@code add}, {@code set} or {@code del}, when the spec has it,
 * otherwise the named method itself. Its parameters are built from the {@code params} of its
 * spec: a struct type becomes an object of its elements, any other type one value; each value is
 * taken from the column named like the element (its {@code semantic-name}, else its
 * {@code name}), for a top-level parameter also from the column named by the
 * {@code semantic-name} of the same-named element of the {@code get} twin's result (so that a
 * parameter {@code key} finds the key column). An update takes the SET values, the other columns
 * from the row read before; a delete takes the row read before; an insert takes its values, a
 * statement with several value lists becomes a batch (a JSON array of requests, ids from 1).
 * Values are written by the type: enum values as their names, then by the
 * {@code json-encoding-type} (Number, String, Boolean, Array), else by the Java type. Struct
 * elements without a value are left out; a top-level parameter without a value is an error.
 * Writes have id 1.</li>
 * </ul>
 * An answer with an {@code error} member, also within a batch answer, raises
 * {@link SQLJsonRequestException} with its {@code message} (and {@code data}) and its
 * {@code code} as vendor code.
 * <p>
 * Method names may use the legacy separator {@code \_} for {@code .}; it is replaced before a
 * method is looked up or sent.
 */
public abstract class SQLJsonRpcDataProvider extends SQLDataProviderAdapter {

    static final Logger LOGGER = Logger.getLogger("SQL.JSON-RPC");

    static final String JSON_RPC_URI = "/json_rpc";

    private static final String LEGACY_SEPARATOR = "\\_";

    /**
     * Wraps an SQLException where only unchecked exceptions may be thrown, e.g. in lambdas.
     */
    static class InternalException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        InternalException(SQLException cause) {
            super(cause);
        }

        @Override
        public synchronized SQLException getCause() {
            return (SQLException) super.getCause();
        }
    }

    /**
     * The values a write request may take, by column name.
     */
    private interface Values {

        boolean has(String column) throws SQLException;

        Object get(String column) throws SQLException;
    }

    final ClientChannel clientChannel;

    /** Types of the JSON spec by type-name. */
    private final Map<String, JsonObject> types = new HashMap<>();

    /** Definitions of the JSON spec by method-name, in spec order. */
    private final Map<String, List<JsonObject>> methods = new HashMap<>();

    SQLJsonRpcDataProvider(XmlDocHelper xmlHelper, ClientChannel clientChannel, Map<String, Object> propInfo) {
        super(xmlHelper, propInfo);
        this.clientChannel = clientChannel;
    }

    /**
     * Takes the JSON spec of the device as metadata.
     *
     * @param jsonSpec the answer to {@code GET /json_spec}
     * @throws SQLException when the spec is not valid JSON
     */
    void setJsonSpecProvider(String jsonSpec) throws SQLException {
        setMetaData(new JsonSpecMetaData(jsonSpec));
        types.clear();
        methods.clear();
        if (jsonSpec.isBlank()) {
            return;
        }
        try (JsonReader reader = Json.createReader(new StringReader(jsonSpec))) {
            JsonObject root = reader.readObject();
            for (JsonValue type : root.getJsonArray("types")) {
                types.put(((JsonObject) type).getString("type-name"), (JsonObject) type);
            }
            for (JsonValue method : root.getJsonArray("methods")) {
                methods.computeIfAbsent(((JsonObject) method).getString("method-name"), k -> new ArrayList<>())
                        .add((JsonObject) method);
            }
        } catch (JsonException | ClassCastException | NullPointerException ex) {
            throw new SQLException("Invalid JSON spec", ex);
        }
    }

    void addJsonSpecMetaDataChangedListener(JsonSpecMetaDataChangedListener listener) {
        ((JsonSpecMetaData) metaData).addMetaDataChangedListener(listener);
    }

    /**
     * @return whether the JSON spec has the method
     */
    boolean hasMethod(String methodName) {
        return methods.containsKey(normalize(methodName));
    }

    /**
     * Replaces the last part of a method name: {@code changeExtension("a.b.set", "get")} gives
     * {@code "a.b.get"}; a name without separator gets the extension appended.
     *
     * @return the name with {@code .} as separator
     */
    String changeExtension(String methodName, String extension) {
        String name = normalize(methodName);
        int dot = name.lastIndexOf('.');
        return (dot < 0 ? name : name.substring(0, dot)) + "." + extension;
    }

    /**
     * The request of a query: the method called without parameters.
     */
    ByteArrayOutputStream buildJsonRequest(TableName methodName, int id) throws SQLException {
        return write(request(normalize(methodName.getMethodName()), Json.createArrayBuilder().build(), id));
    }

    /**
     * One request per value list; several value lists make a batch.
     */
    ByteArrayOutputStream buildInsertIntoStmt(InsertIntoStmt insertStmt) throws SQLException {
        String method = writeMethod(insertStmt.getFullyQualifiedTableName(), "add");
        List<JsonObject> requests = new ArrayList<>();
        int id = 1;
        for (Map<String, AbstractStmt.Value> row : insertStmt.getValueList()) {
            Values values = new Values() {

                @Override
                public boolean has(String column) {
                    return row.containsKey(column);
                }

                @Override
                public Object get(String column) {
                    return row.get(column).getValue();
                }
            };
            requests.add(request(method, buildParams(method, values), id++));
        }
        if (requests.size() == 1) {
            return write(requests.get(0));
        }
        JsonArrayBuilder batch = Json.createArrayBuilder();
        requests.forEach(batch::add);
        return write(batch.build());
    }

    /**
     * @param entry the row read before, or null when the table cannot be read; the SET values
     *        replace its columns
     */
    ByteArrayOutputStream buildUpdateStmt(UpdateStmt updateStmt, NavigableResultSet.Entry entry) throws SQLException {
        String method = writeMethod(updateStmt.getFullyQualifiedTableName(), "set");
        Values values = new Values() {

            @Override
            public boolean has(String column) {
                return updateStmt.isValueUpdated(column) || entry != null && entry.hasName(column);
            }

            @Override
            public Object get(String column) throws SQLException {
                for (AbstractStmt.Value value : updateStmt.getValues()) {
                    if (value.getName().equals(column)) {
                        return value.getValue();
                    }
                }
                return entry.getObject(column);
            }
        };
        return write(request(method, buildParams(method, values), 1));
    }

    /**
     * @param entry the row to delete
     */
    ByteArrayOutputStream buildDeleteFromStmt(DeleteFromStmt deleteStmt, NavigableResultSet.Entry entry) throws SQLException {
        String method = writeMethod(deleteStmt.getFullyQualifiedTableName(), "del");
        Values values = new Values() {

            @Override
            public boolean has(String column) {
                return entry.hasName(column);
            }

            @Override
            public Object get(String column) throws SQLException {
                return entry.getObject(column);
            }
        };
        return write(request(method, buildParams(method, values), 1));
    }

    /**
     * The HTTP request carrying a JSON-RPC request (or batch).
     *
     * @throws IOException when the request cannot be built
     */
    HttpTunnelMessage createHttpMessage(ByteArrayOutputStream request) throws IOException {
        HttpTunnelMessage msg = new HttpTunnelMessage(HttpMessage.Method.POST, JSON_RPC_URI);
        msg.setContent(request.toByteArray());
        msg.setRequestProperty("Content-Type", "application/json");
        msg.setRequestProperty("Accept", "application/json");
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Send: " + request.toString(StandardCharsets.UTF_8));
        }
        return msg;
    }

    /**
     * Checks a JSON-RPC answer (or batch answer) for errors.
     *
     * @throws SQLJsonRequestException for an answer with an error member
     * @throws SQLException when the text is no JSON-RPC answer
     */
    void checkReceivedMessage(String received) throws SQLException {
        JsonStructure answer = parse(received);
        if (answer instanceof JsonArray) {
            for (JsonValue single : (JsonArray) answer) {
                if (!(single instanceof JsonObject)) {
                    throw new SQLException("Invalid JSON-RPC answer: " + received);
                }
                checkError((JsonObject) single);
            }
        } else {
            checkError((JsonObject) answer);
        }
    }

    /**
     * Builds the result set of a query from the {@code result} of the answer with the id and stores
     * it in the request map under the method.
     *
     * @throws SQLException when the answer has no result for the id or the result does not fit the
     *         spec of the method
     */
    void buildResultMap(String received, TableName methodName, Map<Key, RequestData> requestMap, int id) throws SQLException {
        JsonObject answer = null;
        JsonStructure parsed = parse(received);
        for (JsonValue single : parsed instanceof JsonArray ? (JsonArray) parsed : List.of((JsonValue) parsed)) {
            if (single instanceof JsonObject && hasId((JsonObject) single, id)) {
                answer = (JsonObject) single;
            }
        }
        if (answer == null || !answer.containsKey("result")) {
            throw new SQLException("No JSON-RPC result with id " + id + " in: " + received);
        }
        NavigableResultSetImpl resultSet;
        try {
            resultSet = ((JsonSpecMetaData) metaData).buildResultSet(answer.get("result"), normalize(methodName.getMethodName()));
        } catch (InternalException ex) {
            throw ex.getCause();
        }
        resultSet.setProcessor(processor);
        JsonRpcKey key = new JsonRpcKey(methodName);
        RequestData requestData = requestMap.get(key);
        if (requestData == null) {
            requestData = new RequestData();
            addToMap(requestMap, key, requestData);
        }
        requestData.resultSet = resultSet;
    }

    /**
     * The results of this provider are stored under {@link JsonRpcKey}s (one per method), not under
     * the NamedKeys of the MIB providers; an alias is resolved to its method first.
     */
    @Override
    NavigableResultSetImpl getMopsResultSet(SelectStmt select, TableName tableNameOrAlias, Map<Key, RequestData> requestMap)
            throws SQLException {
        String method = select.resolveToTableName(tableNameOrAlias.getObjectName().getName()).getName();
        for (Map.Entry<Key, RequestData> entry : requestMap.entrySet()) {
            if (entry.getKey() instanceof JsonRpcKey && ((JsonRpcKey) entry.getKey()).methodName.getMethodName().equals(method)) {
                return entry.getValue().resultSet;
            }
        }
        throw new SQLException("No JSON-RPC result for " + method);
    }

    private static boolean hasId(JsonObject answer, int id) {
        JsonValue value = answer.get("id");
        if (value instanceof JsonNumber) {
            return ((JsonNumber) value).isIntegral() && ((JsonNumber) value).longValue() == id;
        }
        return value instanceof JsonString && ((JsonString) value).getString().equals(Integer.toString(id));
    }

    private static void checkError(JsonObject answer) throws SQLException {
        JsonValue error = answer.get("error");
        if (error == null || error.getValueType() == JsonValue.ValueType.NULL) {
            return;
        }
        if (!(error instanceof JsonObject)) {
            throw new SQLJsonRequestException(error.toString());
        }
        JsonObject errorObject = (JsonObject) error;
        String message = errorObject.containsKey("message") ? errorObject.get("message").toString() : error.toString();
        if (errorObject.get("message") instanceof JsonString) {
            message = errorObject.getString("message");
        }
        if (errorObject.containsKey("data")) {
            message += " (" + errorObject.get("data") + ")";
        }
        JsonValue code = errorObject.get("code");
        if (code instanceof JsonNumber) {
            throw new SQLJsonRequestException(message, ((JsonNumber) code).intValue());
        }
        throw new SQLJsonRequestException(message);
    }

    private static JsonStructure parse(String received) throws SQLException {
        try (JsonReader reader = Json.createReader(new StringReader(received))) {
            return reader.read();
        } catch (JsonException ex) {
            throw new SQLException("Invalid JSON-RPC answer: " + received, ex);
        }
    }

    private static String normalize(String methodName) {
        return methodName.replace(LEGACY_SEPARATOR, ".");
    }

    /**
     * The write twin of the table's method when the spec has it, else the method itself.
     */
    private String writeMethod(String tableName, String extension) throws SQLException {
        String twin = changeExtension(tableName, extension);
        String method = methods.containsKey(twin) ? twin : normalize(tableName);
        if (!methods.containsKey(method)) {
            throw new SQLFeatureNotSupportedException("No JSON-RPC method " + method);
        }
        return method;
    }

    private static JsonObject request(String method, JsonArray params, int id) {
        return Json.createObjectBuilder().add("jsonrpc", "2.0").add("method", method).add("params", params).add("id", id).build();
    }

    private static ByteArrayOutputStream write(JsonStructure json) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonWriter writer = Json.createWriter(out)) {
            writer.write(json);
        }
        return out;
    }

    /**
     * The parameters of the method's first definition with parameters (or its first definition).
     */
    private JsonArray buildParams(String method, Values values) throws SQLException {
        List<JsonObject> definitions = methods.get(method);
        JsonObject definition = definitions.get(0);
        for (JsonObject candidate : definitions) {
            if (!candidate.getJsonArray("params").isEmpty()) {
                definition = candidate;
                break;
            }
        }
        Map<String, String> keyNames = resultSemanticNames(changeExtension(method, "get"));
        JsonArrayBuilder params = Json.createArrayBuilder();
        for (JsonValue param : definition.getJsonArray("params")) {
            JsonObject paramObject = (JsonObject) param;
            JsonValue value = buildValue(paramObject, values, keyNames.get(paramObject.getString("name", "")));
            if (value == null) {
                throw new SQLException("No value for parameter " + paramObject.getString("name", "?") + " of " + method);
            }
            params.add(value);
        }
        return params.build();
    }

    /**
     * Semantic names of the result elements of a method, by element name; empty when the method or
     * its element list is unknown.
     */
    private Map<String, String> resultSemanticNames(String method) {
        Map<String, String> names = new HashMap<>();
        for (JsonObject definition : methods.getOrDefault(method, List.of())) {
            JsonArray result = definition.getJsonArray("result");
            if (result == null || result.isEmpty()) {
                continue;
            }
            JsonArray elements = elementsOf(((JsonObject) result.get(0)).get("type"));
            if (elements != null) {
                for (JsonValue element : elements) {
                    JsonObject e = (JsonObject) element;
                    if (e.containsKey("semantic-name")) {
                        names.putIfAbsent(e.getString("name"), e.getString("semantic-name"));
                    }
                }
            }
        }
        return names;
    }

    /**
     * The JSON value of a parameter or struct element, null when no column gives a value.
     *
     * @param extraName a further column name to look for, or null
     */
    private JsonValue buildValue(JsonObject definition, Values values, String extraName) throws SQLException {
        JsonValue type = definition.get("type");
        JsonObject typeObject = type instanceof JsonString ? types.get(((JsonString) type).getString())
                : type instanceof JsonObject ? (JsonObject) type : null;
        JsonArray elements = elementsOf(type);
        if (elements != null && !isEnum(typeObject)) {
            JsonObjectBuilder struct = Json.createObjectBuilder();
            boolean any = false;
            for (JsonValue element : elements) {
                JsonValue value = buildValue((JsonObject) element, values, null);
                if (value != null) {
                    struct.add(((JsonObject) element).getString("name"), value);
                    any = true;
                }
            }
            return any ? struct.build() : null;
        }
        List<String> names = new ArrayList<>();
        if (definition.get("semantic-name") instanceof JsonString) {
            names.add(definition.getString("semantic-name"));
        }
        names.add(definition.getString("name", ""));
        if (extraName != null) {
            names.add(extraName);
        }
        for (String name : names) {
            if (values.has(name)) {
                return encode(values.get(name), typeObject, type instanceof JsonString ? ((JsonString) type).getString() : "");
            }
        }
        return null;
    }

    /**
     * The elements of a type given by name or inline, null for a type without elements.
     */
    private JsonArray elementsOf(JsonValue type) {
        JsonObject typeObject = type instanceof JsonString ? types.get(((JsonString) type).getString())
                : type instanceof JsonObject ? (JsonObject) type : null;
        if (typeObject == null) {
            return null;
        }
        JsonValue elements = typeObject.get("elements");
        return elements instanceof JsonArray ? (JsonArray) elements : null;
    }

    private static boolean isEnum(JsonObject typeObject) {
        return typeObject != null && typeObject.get("class") instanceof JsonString
                && typeObject.getString("class").equalsIgnoreCase("enum");
    }

    private JsonValue encode(Object value, JsonObject typeObject, String typeName) throws SQLException {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (isEnum(typeObject)) {
            for (JsonValue element : typeObject.getJsonArray("elements")) {
                JsonObject e = (JsonObject) element;
                if (value.toString().equals(e.getString("value", null)) || value.toString().equals(e.getString("name", null))) {
                    return Json.createValue(e.getString("name"));
                }
            }
            throw new SQLException("Value " + value + " is not in enum " + typeName);
        }
        String encoding = typeObject == null ? "" : typeObject.getString("json-encoding-type", "");
        if (typeName.equals("vtss_bool_t")) {
            encoding = "Boolean";
        }
        try {
            switch (encoding) {
                case "Number":
                    return value instanceof Boolean ? Json.createValue((Boolean) value ? 1 : 0) : Json.createValue(new BigDecimal(value.toString()));
                case "String":
                    return Json.createValue(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString());
                case "Boolean":
                    return value instanceof Boolean ? bool((Boolean) value)
                            : value instanceof Number ? bool(((Number) value).intValue() != 0) : bool(Boolean.parseBoolean(value.toString()));
                default:
                    return encodeByJavaType(value);
            }
        } catch (NumberFormatException ex) {
            throw new SQLException("Value " + value + " is not a number (type " + typeName + ")", ex);
        }
    }

    private static JsonValue encodeByJavaType(Object value) {
        if (value instanceof Object[]) {
            JsonArrayBuilder array = Json.createArrayBuilder();
            for (Object element : (Object[]) value) {
                array.add(encodeByJavaType(element));
            }
            return array.build();
        }
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof Boolean) {
            return bool((Boolean) value);
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return Json.createValue(((Number) value).longValue());
        }
        if (value instanceof BigDecimal) {
            return Json.createValue((BigDecimal) value);
        }
        if (value instanceof BigInteger) {
            return Json.createValue((BigInteger) value);
        }
        if (value instanceof Number) {
            return Json.createValue(((Number) value).doubleValue());
        }
        if (value instanceof JsonValue) {
            return (JsonValue) value;
        }
        if (value instanceof byte[]) {
            return Json.createValue(new String((byte[]) value, StandardCharsets.UTF_8));
        }
        return Json.createValue(value.toString());
    }

    private static JsonValue bool(boolean value) {
        return value ? JsonValue.TRUE : JsonValue.FALSE;
    }
}
