package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.List;

import javax.json.Json;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * SQL over HTTP (jdbc:http with http() and httppost()) against the JDK's HTTP server, which serves
 * the JSON and XML files of the test resources' folder /http behind basic authentication
 * (admin / private) and answers a port POSTed to /ports.json with that file's list plus the port.
 */
class HttpJobsTest {

    private static HttpServer server;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpJobsTest::serve).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("admin") && password.equals("private");
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = HttpJobsTest.class.getResourceAsStream("/http" + path)) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        if (exchange.getRequestMethod().equals("POST") && body.length > 0) {
            body = Json.createArrayBuilder(Json.createReader(new ByteArrayInputStream(body)).readArray())
                    .add(Json.createReader(exchange.getRequestBody()).readObject()).build().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/xml" : "application/json");
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static MibConnection connect(boolean async, String user) throws Exception {
        String url = "jdbc:http://" + user + "@127.0.0.1:" + server.getAddress().getPort();
        return async ? Peers.connectAsync(url, null) : Peers.connect(url, null);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void jsonToRecordsetAndJsonEach(boolean async) throws Exception {
        MibConnection c = connect(async, "admin:private");
        assertEquals(List.of("1/1\t1000", "1/2\t100"), Peers.rows(c, "select * from (select content from http('/ports.json')) as r"
                + " cross join lateral json_to_recordset(r.content::json) as x(name text, speed int)"));
        assertEquals(List.of("name\t\"switch-1\"", "location\t\"lab\"", "ports\t2"), Peers.rows(c, "select * from json_each(http('/device.json'))"));
        c.close();
    }

    @Test
    void postXmlAndBasicAuthentication() throws Exception {
        MibConnection c = connect(false, "admin:private");
        assertEquals(List.of("1/1\t1000", "1/2\t100", "2/1\t10"), Peers.rows(c, "select * from (select content from"
                + " httppost('/ports.json', '{\"name\": \"2/1\", \"speed\": 10}')) as r"
                + " cross join lateral json_to_recordset(r.content::json) as x(name text, speed int)"));
        assertEquals(List.of("1\t1/1\t1000", "2\t1/2\t100"), Peers.rows(c, "select content from xmltable('//port' passing http('/ports.xml')"
                + " columns id int path '@id', name text, speed int)"));
        c.close();
        MibConnection wrong = connect(false, "admin:wrong");
        assertThrows(SQLInvalidAuthorizationSpecException.class, () -> Peers.rows(wrong, "select * from json_each(http('/device.json'))"));
    }

    @Test
    void twoRequestsInOneCallGiveOneResultEach() throws Exception {
        MibConnection c = connect(false, "admin:private");
        List<NavigableResultSet> results = c.createStatement().executeQuery("select * from json_each(http('/device.json'));"
                + " select * from json_each(http('/device.json?v=2'))");
        assertEquals(2, results.size());
        for (NavigableResultSet rs : results) {
            assertEquals(List.of("name\t\"switch-1\"", "location\t\"lab\"", "ports\t2"), Peers.rows(rs));
        }
        c.close();
    }
}
