package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jsonrpc.JsonRpcDevice;

/**
 * SQL over JSON-RPC against the JSON-RPC device stand-in (its sample data, kept in a copy of the
 * data file): MOPS login, /json_spec, queries with where, updates through the set methods, raw
 * calls, the firmware upload and reboot the back end uses, and DemoJsonRpc.
 */
class JsonRpcJobsTest {

    @TempDir
    static Path dir;

    private static Path data;
    private static JsonRpcDevice device;

    @BeforeAll
    static void start() throws Exception {
        data = dir.resolve("device.json");
        try (InputStream in = JsonRpcDevice.class.getResourceAsStream("/stubs/jsonrpc/device.json")) {
            Files.copy(in, data);
        }
        device = JsonRpcDevice.start("--port", "0", "--data", data.toString());
    }

    @AfterAll
    static void stop() {
        device.stop();
    }

    private static MibConnection connect() throws Exception {
        return Peers.connect("jdbc:json-rpc:http://127.0.0.1:" + device.getPort(), null);
    }

    @Test
    void selectWithWhere() throws Exception {
        MibConnection c = connect();
        assertEquals(List.of("admin\t15"), Peers.rows(c, "select Argument1, Privilege from [users.config.global.get] where Privilege > 5"));
        assertEquals(List.of("GigabitEthernet 1/2\t2"), Peers.rows(c, "select * from [port.namemap.get] where Argument2 = 2"));
        assertEquals(List.of("neighbour-b"), Peers.rows(c, "select SystemName from [lldp.status.neighbors.get] where Argument1 = 'GigabitEthernet 1/2'"));
        c.close();
    }

    @Test
    void updateThroughSet() throws Exception {
        MibConnection c = connect();
        assertEquals(List.of(1), c.createStatement().execute("update [systemUtility.config.systemInfo.get] set Location = 'rack 9'"));
        assertEquals(List.of("rack 9"), Peers.rows(c, "select Location from [systemUtility.config.systemInfo.get]"));
        c.createStatement().execute("update [ip.config.interface.ipv4.get] set prefixSize = 16 where Argument1 = 'VLAN 1'");
        assertEquals(List.of("192.0.2.10\t16"), Peers.rows(c, "select ipv4Address, prefixSize from [ip.config.interface.ipv4.get]"));
        String file = Files.readString(data);
        assertTrue(file.contains("\"rack 9\"") && file.contains("\"prefixSize\": 16"), file);
        c.close();
    }

    @Test
    void rawCall() throws Exception {
        MibConnection c = connect();
        String boots = "select Boots from [systemUtility.status.systemUptime.get]";
        int before = Integer.parseInt(Peers.rows(c, boots).get(0));
        c.createStatement().execute("call '{ \"method\": \"systemUtility.control.reboot.set\", \"params\": [1, {\"Type\": \"coldReboot\"}],"
                + " \"id\": 1, \"jsonrpc\": \"2.0\"}'");
        // The reboot ended the session; the connection logs in again.
        assertEquals(List.of(String.valueOf(before + 1)), Peers.rows(c, boots));
        assertEquals(List.of("1\t0"), Peers.rows(c, "select Argument1, Type from [systemUtility.control.reboot.get]"));
        c.close();
    }

    @Test
    void firmwareUploadThenReboot() throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"fw.img\"\r\n\r\n"
                + "BRARILIX-FIRMWARE 2.1.0\nimage\r\n--b--\r\n";
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest
                .newBuilder(URI.create("http://127.0.0.1:" + device.getPort() + "/config/firmware/chunkupload"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:private".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        MibConnection c = connect();
        String status = "select Status, Version from [firmware.status.upload.get]";
        for (int i = 0; i < 50 && !Peers.rows(c, status).equals(List.of("2\t2.1.0")); i++) {
            Thread.sleep(100); // inProgress (1) for installMillis, then success (2)
        }
        assertEquals(List.of("2\t2.1.0"), Peers.rows(c, status));
        c.createStatement().execute("update [systemUtility.control.reboot.get] set Type = 'warmReboot'");
        assertEquals(List.of("2.1.0\t"), Peers.rows(c, "select ActiveVersion, PendingVersion from [firmware.status.image.get]"));
        assertEquals(List.of("0\t0"), Peers.rows(c, "select Status, Size from [firmware.status.upload.get]"));
        c.close();
    }

    @Test
    void demoJsonRpcPrintsTheUsers() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Ddemojsonrpc.address=127.0.0.1:" + device.getPort(), "hmi.network.sql_lite.demo.DemoJsonRpc")
                .redirectErrorStream(true).redirectOutput(dir.resolve("demo.out").toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        List<String> out = Files.readAllLines(dir.resolve("demo.out"));
        int header = 0;
        while (header < out.size() - 1 && !out.get(header).startsWith("Username (")) {
            header++;
        }
        assertTrue(out.get(header).matches("Username \\(.*\\) Privilege \\(.*\\) Encrypted \\(.*\\) Password \\(.*\\) "), String.join("\n", out));
        assertEquals(List.of("admin\t15\tfalse\tprivate\t", "guest\t1\tfalse\tguest\t"), out.subList(header + 1, header + 3), String.join("\n", out));
    }
}
