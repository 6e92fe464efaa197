/*
 * Converts MOPS authentication messages between Java values and JSON text, wrapping every message
 * in a single top-level "mops-auth" object. Each build method assembles the inner object with
 * JsonObjectBuilder, passes it to buildRootElement for the wrapper and serializes it through
 * toString. Each parse method reads the text back and walks down from "mops-auth". Builders and
 * parsers come in pairs: login, login-ok, password change, password-change request, and the ok or
 * failed replies read by parsePasswordChangeResponse. The class holds no fields, so one instance
 * can serve any number of calls.
 */
package hmi.network.mops;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonWriter;

/**
 * Json based implementation of a Mops Authenticator
 * 
 */
class MopsAuthenticatorUtilsJson extends MopsAuthenticator
{

    MopsAuthenticatorUtilsJson()
    {
    }

    @Override
    public MopsAuthenticatorUtils.PasswordChangeRequest parsePasswordChange(String pwChangeRequest)
    {
        // The reader is closed by try-with-resources. Text that isn't a JSON object fails the cast
        // with ClassCastException. A missing "mops-auth", "pwchange" or "credentials" object gives
        // null and then a NullPointerException on the next lookup, and getString throws for a
        // missing string key.
        try (JsonReader jsonReader = Json.createReader(new StringReader(pwChangeRequest)))
        {
            JsonObject root = (JsonObject) jsonReader.read();
            final JsonObject mopsAuthElement = root.getJsonObject("mops-auth");
            final JsonObject pwChangeElement = mopsAuthElement.getJsonObject("pwchange");
            final JsonObject credentials = pwChangeElement.getJsonObject("credentials");
            final String user = credentials.getString("user");
            final String password = credentials.getString("password");
            final String newPassword = pwChangeElement.getString("new-password");
            return new MopsAuthenticatorUtils.PasswordChangeRequest(user, password, newPassword);
        }
    }

    @Override
    public boolean parsePasswordChangeRequest(String pwChangeRequest) throws Exception
    {
        try (JsonReader jsonReader = Json.createReader(new StringReader(pwChangeRequest)))
        {
            JsonObject root = (JsonObject) jsonReader.read();
            final JsonObject mopsAuthElement = root.getJsonObject("mops-auth");
            // isNull is true only when the key maps to JSON null, as written by
            // buildPasswordChangeRequest; if "pwchange-request" is absent, JsonObject.isNull
            // throws NullPointerException instead of returning false.
            return mopsAuthElement.isNull("pwchange-request");
        }
    }

    @Override
    public boolean parsePasswordChangeResponse(String pwChangeResponse) throws Exception
    {
        try (JsonReader jsonReader = Json.createReader(new StringReader(pwChangeResponse)))
        {
            JsonObject root = (JsonObject) jsonReader.read();
            final JsonObject mopsAuthElement = root.getJsonObject("mops-auth");
            // Only "pwchange-ok" counts as success. A "pwchange-failed" reply has no such key and
            // gives false, as in the XML form.
            return mopsAuthElement.containsKey("pwchange-ok") && mopsAuthElement.isNull("pwchange-ok");

        }
    }

    @Override
    public MopsAuthenticatorUtils.LoginResponse parseLoginOk(String loginOk) throws Exception
    {

        try (JsonReader jsonReader = Json.createReader(new StringReader(loginOk)))
        {

            JsonObject root = (JsonObject) jsonReader.read();
            final JsonObject mopsAuthElement = root.getJsonObject("mops-auth");
            final JsonObject loginElement = mopsAuthElement.getJsonObject("ok");
            final String sessionKey = loginElement.getString("session-key");
            // The group name is optional on input:
            // {"mops-auth":{"ok":{"session-key":"k","auth-type":"t"}}} yields role "", whereas
            // "session-key" and "auth-type" must be present.
            final String role = loginElement.containsKey("vacmGroupName") ? loginElement.getString("vacmGroupName") : "";
            final String authType = loginElement.getString("auth-type");
            return new MopsAuthenticatorUtils.LoginResponse(sessionKey, role, authType);
        }

    }

    @Override
    public MopsAuthenticatorUtils.LoginRequest parseLogin(String loginRequest)
    {
        try (JsonReader jsonReader = Json.createReader(new StringReader(loginRequest)))
        {
            JsonObject root = (JsonObject) jsonReader.read();
            final JsonObject mopsAuthElement = root.getJsonObject("mops-auth");
            final JsonObject loginElement = mopsAuthElement.getJsonObject("login");
            final JsonObject credentialsElement = loginElement.getJsonObject("credentials");
            final String user = credentialsElement.getString("user");
            final String password = credentialsElement.getString("password");
            final String appName = loginElement.getString("app-name");
            final Map<String, String> properties = new HashMap<>();
            final JsonObject parameterElement = loginElement.getJsonObject("parameter");
            // A login without a "parameter" object, as buildLogin writes when its map is null,
            // still yields an empty, non-null properties map.
            if (parameterElement != null)
            {
                // Every parameter value must be a JSON string; a number or nested object fails the
                // cast with ClassCastException.
                parameterElement.entrySet().forEach(t -> properties.put(t.getKey(), ((JsonString) t.getValue()).getString()));
            }
            return new MopsAuthenticatorUtils.LoginRequest(user, password, appName, properties);
        }
    }

    @Override
    public String buildLoginOk(String sessionKey, String vacmGroupName, String authType)
    {
        JsonObjectBuilder loginOkBuilder = Json.createObjectBuilder();
        JsonObjectBuilder loginInfoBuilder = Json.createObjectBuilder();
        // Unlike parseLoginOk, which defaults a missing group name to "", this side needs all
        // three arguments non-null, because JsonObjectBuilder.add rejects a null String value with
        // NullPointerException.
        loginInfoBuilder.add("session-key", sessionKey).add("auth-type", authType).add("vacmGroupName", vacmGroupName);
        loginOkBuilder.add("ok", loginInfoBuilder);
        return toString(buildRootElement(loginOkBuilder));
    }

    @Override
    public String buildLogin(String userName, String password, String appName, Map<String, String> parameterMap)
    {

        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        JsonObjectBuilder loginBuilder = Json.createObjectBuilder();
        JsonObjectBuilder credentialsBuilder = Json.createObjectBuilder();
        credentialsBuilder.add("user", userName).add("password", password);
        loginBuilder.add("app-name", appName);
        // A null map omits the "parameter" key entirely, while an empty map writes "parameter":{};
        // parseLogin turns both into an empty map.
        if (parameterMap != null)
        {
            JsonObjectBuilder parameterBuilder = Json.createObjectBuilder();
            parameterMap.entrySet().forEach(t -> parameterBuilder.add(t.getKey(), t.getValue()));
            loginBuilder.add("parameter", parameterBuilder);
        }
        loginBuilder.add("credentials", credentialsBuilder);
        objectBuilder.add("login", loginBuilder);
        return toString(buildRootElement(objectBuilder));
    }

    @Override
    public String buildPasswordChange(String userName, String password, String newPassword)
    {
        JsonObjectBuilder pwChangeElement = Json.createObjectBuilder();
        JsonObjectBuilder credentialsElement = Json.createObjectBuilder();
        credentialsElement.add("user", userName).add("password", password);
        // Output shape:
        // {"mops-auth":{"pwchange":{"credentials":{"user":..,"password":..},"new-password":..}}},
        // the same path parsePasswordChange walks.
        pwChangeElement.add("pwchange", Json.createObjectBuilder().add("credentials", credentialsElement).add("new-password", newPassword));
        return toString(buildRootElement(pwChangeElement));
    }

    @Override
    public String buildPasswordChangeOk()
    {
        // The signal is a key whose value is JSON null, giving {"mops-auth":{"pwchange-ok":null}};
        // parsePasswordChangeResponse checks both that the key is present and that its value is
        // null.
        return toString(buildRootElement(Json.createObjectBuilder().addNull("pwchange-ok")));
    }

    @Override
    public String buildPasswordChangeFailed()
    {
        return toString(buildRootElement(Json.createObjectBuilder().addNull("pwchange-failed")));
    }

    @Override
    public String buildPasswordChangeRequest()
    {
        return toString(buildRootElement(Json.createObjectBuilder().addNull("pwchange-request")));
    }

    /**
     * Shared by every builder so that all outgoing messages carry the one "mops-auth" wrapper the
     * parsers look for first.
     */
    private static JsonObjectBuilder buildRootElement(JsonObjectBuilder builder)
    {
        return Json.createObjectBuilder()
                .add("mops-auth", builder);
    }

    private static String toString(JsonObjectBuilder builder)
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Json.createWriter on a stream encodes as UTF-8, matching the decode below. Closing the
        // writer first flushes it, so the byte array is complete.
        try (JsonWriter jsonWriter = Json.createWriter(outStream))
        {
            jsonWriter.write(builder.build());
        }
        return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
    }
}
