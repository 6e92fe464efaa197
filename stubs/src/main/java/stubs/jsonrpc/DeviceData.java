/*
 * The data of the JSON-RPC device stand-in (JsonRpcDevice): the types and tables of its data file,
 * the JSON spec derived from them (GET /json_spec) and the JSON-RPC 2.0 methods (POST /json_rpc)
 * that read and change the tables. Not part of the product.
 */
package stubs.jsonrpc;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Types and tables of the device, and the methods on them. Each table {@code T} of the data file
 * gives the methods {@code T.get} and those of its {@code write} list: {@code T.set},
 * {@code T.add}, {@code T.del}.
 * <ul>
 * <li>A keyed table (with {@code key}) holds {@code rows} {@code {"key": K, "val": V}}.
 * {@code T.get} without parameters answers all rows, {@code T.get [key]} the value of one;
 * {@code T.set [key, val]} changes a row, {@code T.add [key, val]} adds one,
 * {@code T.del [key]} removes one.</li>
 * <li>A table without key holds one {@code value}: {@code T.get} answers it, {@code T.set [val]}
 * changes it.</li>
 * </ul>
 * Values are checked against their types: a struct takes only its elements, and those it leaves
 * out keep their value (or get the type's default in an add); an enum takes the name of one of its
 * elements; a Number type an integer, in range for {@code [u]intN_t}; a Boolean type true or false;
 * a String type a string, matching the type's {@code pattern} when it has one.
 */
final class DeviceData
{
    static final int PARSE_ERROR = -32700, INVALID_REQUEST = -32600, METHOD_NOT_FOUND = -32601, INVALID_PARAMS = -32602,
            DEVICE_ERROR = -32000;

    private static final Pattern INT_TYPE = Pattern.compile("(u?)int(8|16|32|64)_t");

    /** A JSON-RPC error. */
    static final class RpcException extends Exception
    {
        private static final long serialVersionUID = 1L;

        final int code;

        RpcException(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** What the device does around a method, called with the data locked. */
    interface Hooks
    {
        void beforeRead(String table);

        void afterWrite(String table);
    }

    private final JsonObject data;
    private final Path file;
    private final Map<String, JsonObject> types = new LinkedHashMap<>();
    private final Map<String, JsonObject> tables = new LinkedHashMap<>();
    private final String spec;
    private Hooks hooks = new Hooks()
    {
        @Override
        public void beforeRead(String table)
        {
        }

        @Override
        public void afterWrite(String table)
        {
        }
    };

    /**
     * @param file where each change is written back, or null to keep the data in memory only
     * @throws IllegalArgumentException for a data file that does not fit its types
     */
    DeviceData(Reader reader, Path file)
    {
        this.data = JsonParser.parseReader(reader).getAsJsonObject();
        this.file = file;
        for (JsonElement type : data.getAsJsonArray("types"))
        {
            types.put(type.getAsJsonObject().get("type-name").getAsString(), type.getAsJsonObject());
        }
        for (JsonElement table : data.getAsJsonArray("tables"))
        {
            tables.put(table.getAsJsonObject().get("name").getAsString(), table.getAsJsonObject());
        }
        try
        {
            for (JsonObject table : tables.values())
            {
                String name = table.get("name").getAsString();
                if (table.has("key"))
                {
                    for (JsonElement row : table.getAsJsonArray("rows"))
                    {
                        JsonObject r = row.getAsJsonObject();
                        r.add("key", check(r.get("key"), null, typeOf(table, "key"), name + " key"));
                        r.add("val", check(r.get("val"), null, typeOf(table, "val"), name + " val"));
                    }
                }
                else
                {
                    table.add("value", check(table.get("value"), null, typeOf(table, "val"), name));
                }
                for (JsonElement operation : table.has("write") ? table.getAsJsonArray("write") : new JsonArray())
                {
                    if (!Set.of("set", "add", "del").contains(operation.getAsString()) || !table.has("key") && !operation.getAsString().equals("set"))
                    {
                        throw new IllegalArgumentException(name + " cannot have the write method " + operation);
                    }
                }
            }
        }
        catch (RpcException | RuntimeException ex)
        {
            throw new IllegalArgumentException("data file: " + ex.getMessage(), ex);
        }
        spec = buildSpec();
    }

    void setHooks(Hooks hooks)
    {
        this.hooks = hooks;
    }

    String getSpec()
    {
        return spec;
    }

    String getSetting(String section, String name, String fallback)
    {
        JsonObject settings = data.getAsJsonObject(section);
        return settings != null && settings.has(name) ? settings.get(name).getAsString() : fallback;
    }

    /** The value of a table without key, changed in place; null when there is no such table. */
    synchronized JsonObject value(String table)
    {
        JsonObject t = tables.get(table);
        return t == null || !t.has("value") ? null : t.getAsJsonObject("value");
    }

    /** The rows of a keyed table, changed in place; null when there is no such table. */
    synchronized JsonArray rows(String table)
    {
        JsonObject t = tables.get(table);
        return t == null || !t.has("rows") ? null : t.getAsJsonArray("rows");
    }

    /**
     * Answers a JSON-RPC request or batch.
     *
     * @return the answer, empty when the request holds only notifications
     */
    String rpc(String body)
    {
        JsonElement request;
        try
        {
            request = JsonParser.parseString(body);
        }
        catch (JsonParseException ex)
        {
            return error(JsonNull.INSTANCE, PARSE_ERROR, "Parse error").toString();
        }
        if (!request.isJsonArray())
        {
            JsonObject answer = answer(request);
            return answer == null ? "" : answer.toString();
        }
        if (request.getAsJsonArray().isEmpty())
        {
            return error(JsonNull.INSTANCE, INVALID_REQUEST, "Empty batch").toString();
        }
        JsonArray answers = new JsonArray();
        for (JsonElement single : request.getAsJsonArray())
        {
            JsonObject answer = answer(single);
            if (answer != null)
            {
                answers.add(answer);
            }
        }
        return answers.isEmpty() ? "" : answers.toString();
    }

    /** The answer to one request, null for a notification. */
    private JsonObject answer(JsonElement request)
    {
        if (!request.isJsonObject() || !isString(request.getAsJsonObject().get("method"))
                || !new JsonPrimitive("2.0").equals(request.getAsJsonObject().get("jsonrpc")))
        {
            return error(JsonNull.INSTANCE, INVALID_REQUEST, "Invalid request");
        }
        JsonObject object = request.getAsJsonObject();
        // Any JSON value given as id, an object or an array too, is echoed back unchecked, while
        // JSON-RPC 2.0 allows only a string, a number or null there.
        JsonElement id = object.has("id") ? object.get("id") : null;
        JsonElement params = object.has("params") ? object.get("params") : new JsonArray();
        JsonElement result;
        try
        {
            // JSON-RPC 2.0 also allows params as an object of named values; this stub takes only
            // an array and answers an object with INVALID_PARAMS.
            if (!params.isJsonArray())
            {
                throw new RpcException(INVALID_PARAMS, "params must be an array");
            }
            result = call(object.get("method").getAsString(), params.getAsJsonArray());
        }
        catch (RpcException ex)
        {
            // Only an RpcException becomes an error answer here; any other exception, such as the
            // IllegalStateException of a failed save, propagates out of rpc with no answer, where
            // JSON-RPC 2.0 answers with -32603 Internal error.
            return id == null ? null : error(id, ex.code, ex.getMessage());
        }
        if (id == null)
        {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("result", result);
        return answer;
    }

    private static JsonObject error(JsonElement id, int code, String message)
    {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("error", error);
        return answer;
    }

    /** Runs one method. */
    synchronized JsonElement call(String method, JsonArray params) throws RpcException
    {
        int dot = method.lastIndexOf('.');
        JsonObject table = dot < 0 ? null : tables.get(method.substring(0, dot));
        String operation = method.substring(dot + 1);
        if (table == null || !operation.equals("get") && !(table.has("write") && table.getAsJsonArray("write").contains(new JsonPrimitive(operation))))
        {
            throw new RpcException(METHOD_NOT_FOUND, "Method not found: " + method);
        }
        String name = table.get("name").getAsString();
        boolean keyed = table.has("key");
        int expected = operation.equals("get") ? (keyed ? Math.min(params.size(), 1) : 0) : operation.equals("set") ? (keyed ? 2 : 1)
                : operation.equals("add") ? 2 : 1;
        if (params.size() != expected)
        {
            throw new RpcException(INVALID_PARAMS, method + " takes " + expected + " parameter(s)");
        }
        if (operation.equals("get"))
        {
            hooks.beforeRead(name);
            if (!keyed)
            {
                return table.get("value").deepCopy();
            }
            if (params.isEmpty())
            {
                return table.get("rows").deepCopy();
            }
        }
        if (!keyed)
        {
            table.add("value", check(params.get(0), table.get("value"), typeOf(table, "val"), "value"));
        }
        else
        {
            JsonElement key = check(params.get(0), null, typeOf(table, "key"), "key");
            JsonArray rows = table.getAsJsonArray("rows");
            JsonObject row = null;
            for (JsonElement candidate : rows)
            {
                if (candidate.getAsJsonObject().get("key").equals(key))
                {
                    row = candidate.getAsJsonObject();
                }
            }
            if (operation.equals("add") ? row != null : row == null)
            {
                throw new RpcException(DEVICE_ERROR, (row == null ? "No entry " : "Entry exists: ") + key);
            }
            switch (operation)
            {
            case "get":
                return row.get("val").deepCopy();
            case "set":
                row.add("val", check(params.get(1), row.get("val"), typeOf(table, "val"), "value"));
                break;
            case "add":
                row = new JsonObject();
                row.add("key", key);
                row.add("val", check(params.get(1), defaultOf(typeOf(table, "val")), typeOf(table, "val"), "value"));
                rows.add(row);
                break;
            default:
                rows.remove(row);
            }
        }
        hooks.afterWrite(name);
        save();
        return JsonNull.INSTANCE;
    }

    /** Writes the data back to its file, if it has one. */
    synchronized void save()
    {
        if (file == null)
        {
            return;
        }
        try
        {
            Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "device", ".json");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(data) + "\n",
                    StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("cannot write " + file, ex);
        }
    }

    private static String typeOf(JsonObject table, String part)
    {
        return table.getAsJsonObject(part).get("type").getAsString();
    }

    private JsonObject type(String name)
    {
        JsonObject type = types.get(name);
        if (type == null)
        {
            throw new IllegalArgumentException("no type " + name);
        }
        return type;
    }

    private static boolean isString(JsonElement value)
    {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * Checks a value against its type.
     *
     * @param old the value it replaces, whose struct members stay when the value leaves them out;
     *        null when there is none
     * @return the value to keep
     */
    private JsonElement check(JsonElement value, JsonElement old, String typeName, String path) throws RpcException
    {
        JsonObject type = type(typeName);
        String typeClass = type.has("class") ? type.get("class").getAsString() : "";
        String encoding = type.has("json-encoding-type") ? type.get("json-encoding-type").getAsString() : "";
        if (value == null)
        {
            throw new RpcException(INVALID_PARAMS, path + " is missing");
        }
        if (typeClass.equals("Struct"))
        {
            if (!value.isJsonObject())
            {
                throw new RpcException(INVALID_PARAMS, path + " is not an object");
            }
            JsonObject result = new JsonObject();
            Set<String> names = new LinkedHashSet<>();
            for (JsonElement e : type.getAsJsonArray("elements"))
            {
                String name = e.getAsJsonObject().get("name").getAsString();
                String elementType = e.getAsJsonObject().get("type").getAsString();
                names.add(name);
                JsonElement given = value.getAsJsonObject().get(name);
                JsonElement before = old == null ? null : old.getAsJsonObject().get(name);
                result.add(name, given != null ? check(given, before, elementType, path + "." + name)
                        : before != null ? before : check(null, null, elementType, path + "." + name));
            }
            for (String member : value.getAsJsonObject().keySet())
            {
                if (!names.contains(member))
                {
                    throw new RpcException(INVALID_PARAMS, path + " has no member " + member);
                }
            }
            return result;
        }
        if (typeClass.equals("Enum"))
        {
            for (JsonElement e : type.getAsJsonArray("elements"))
            {
                if (isString(value) && e.getAsJsonObject().get("name").getAsString().equals(value.getAsString()))
                {
                    return value;
                }
            }
            throw new RpcException(INVALID_PARAMS, path + ": " + value + " is not one of " + type.getAsJsonArray("elements"));
        }
        switch (encoding)
        {
        case "Number":
            BigInteger number;
            try
            {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
                {
                    throw new ArithmeticException();
                }
                number = new BigDecimal(value.getAsString()).toBigIntegerExact();
            }
            catch (ArithmeticException | NumberFormatException ex)
            {
                throw new RpcException(INVALID_PARAMS, path + ": " + value + " is not an integer");
            }
            Matcher m = INT_TYPE.matcher(typeName);
            if (m.matches())
            {
                int bits = Integer.parseInt(m.group(2));
                BigInteger min = m.group(1).isEmpty() ? BigInteger.ONE.shiftLeft(bits - 1).negate() : BigInteger.ZERO;
                BigInteger max = m.group(1).isEmpty() ? BigInteger.ONE.shiftLeft(bits - 1).subtract(BigInteger.ONE)
                        : BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
                if (number.compareTo(min) < 0 || number.compareTo(max) > 0)
                {
                    throw new RpcException(INVALID_PARAMS, path + ": " + value + " is out of range of " + typeName);
                }
            }
            return new JsonPrimitive(number);
        case "Boolean":
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
            {
                throw new RpcException(INVALID_PARAMS, path + ": " + value + " is not true or false");
            }
            return value;
        case "String":
            if (!isString(value) || type.has("pattern") && !value.getAsString().matches(type.get("pattern").getAsString()))
            {
                throw new RpcException(INVALID_PARAMS, path + ": " + value + " is no " + typeName);
            }
            return value;
        default:
            return value;
        }
    }

    /** The value a type starts with. */
    private JsonElement defaultOf(String typeName)
    {
        JsonObject type = type(typeName);
        String typeClass = type.has("class") ? type.get("class").getAsString() : "";
        if (typeClass.equals("Struct"))
        {
            JsonObject result = new JsonObject();
            for (JsonElement e : type.getAsJsonArray("elements"))
            {
                result.add(e.getAsJsonObject().get("name").getAsString(), defaultOf(e.getAsJsonObject().get("type").getAsString()));
            }
            return result;
        }
        if (typeClass.equals("Enum"))
        {
            return type.getAsJsonArray("elements").get(0).getAsJsonObject().get("name");
        }
        switch (type.has("json-encoding-type") ? type.get("json-encoding-type").getAsString() : "")
        {
        case "Number":
            return new JsonPrimitive(0);
        case "Boolean":
            return new JsonPrimitive(false);
        default:
            return new JsonPrimitive("");
        }
    }

    /**
     * The JSON spec: the types, a row type {@code T.row} (elements key and val) per keyed table,
     * a group per first name part, and the methods.
     */
    private String buildSpec()
    {
        JsonArray specTypes = new JsonArray();
        types.values().forEach(t -> specTypes.add(t.deepCopy()));
        Set<String> groups = new LinkedHashSet<>();
        JsonArray methods = new JsonArray();
        for (JsonObject table : tables.values())
        {
            String name = table.get("name").getAsString();
            groups.add(name.split("\\.")[0]);
            JsonObject val = element("val", table.getAsJsonObject("val"));
            if (table.has("key"))
            {
                JsonObject key = element("key", table.getAsJsonObject("key"));
                JsonObject row = new JsonObject();
                row.addProperty("type-name", name + ".row");
                row.addProperty("class", "Struct");
                row.addProperty("json-encoding-type", "Object");
                row.add("elements", array(key, val));
                specTypes.add(row);
                JsonObject entries = new JsonObject();
                entries.addProperty("name", "entries");
                entries.addProperty("type", name + ".row");
                methods.add(method(name + ".get", new JsonArray(), array(entries)));
                methods.add(method(name + ".get", array(key), array(val)));
            }
            else
            {
                methods.add(method(name + ".get", new JsonArray(), array(val)));
            }
            for (JsonElement operation : table.has("write") ? table.getAsJsonArray("write") : new JsonArray())
            {
                JsonArray params = !table.has("key") ? array(val)
                        : operation.getAsString().equals("del") ? array(element("key", table.getAsJsonObject("key")))
                        : array(element("key", table.getAsJsonObject("key")), val);
                methods.add(method(name + "." + operation.getAsString(), params, new JsonArray()));
            }
        }
        JsonArray specGroups = new JsonArray();
        for (String group : groups)
        {
            JsonObject g = new JsonObject();
            g.addProperty("group-name", group);
            specGroups.add(g);
        }
        JsonObject root = new JsonObject();
        root.add("types", specTypes);
        root.add("groups", specGroups);
        root.add("methods", methods);
        return root.toString();
    }

    private static JsonObject element(String name, JsonObject part)
    {
        JsonObject element = new JsonObject();
        element.addProperty("name", name);
        part.entrySet().forEach(e -> element.add(e.getKey(), e.getValue().deepCopy()));
        return element;
    }

    private static JsonArray array(JsonElement... elements)
    {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements)
        {
            array.add(e);
        }
        return array;
    }

    private static JsonObject method(String name, JsonArray params, JsonArray result)
    {
        JsonObject method = new JsonObject();
        method.addProperty("method-name", name);
        method.add("params", params);
        method.add("result", result);
        return method;
    }
}
