/*
 * Runs the device jobs end to end: a MOPS device and a JSON-RPC device start once for the class,
 * and each test builds agent configurations for them and drives the Spring-wired function blocks,
 * implementations, connection cache and gateway adapter, checking results and the ErrorKey of
 * failures. The devices and the connection cache persist from one test to the next, so tests leave
 * state as they found it: the unsigned-firmware flag ends false, a JSON-RPC firmware upload ends
 * with a reboot, and tests that start their own device remove its cached connection before
 * stopping it.
 */
package com.brarilix.southbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarilix.southbound.functionblocks.BaseDto;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.UploadStatus;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareDto;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareFunctionBlock;
import com.brarilix.southbound.functionblocks.certificate.CertificateDto;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusDto;
import com.brarilix.southbound.functionblocks.fpc.FpcDto;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeDto;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4Dto;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.reboot.RebootDto;
import com.brarilix.southbound.functionblocks.reboot.RebootImplementation;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootDto;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootFunctionBlock;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootStatus;
import com.brarilix.southbound.functionblocks.signaling.SignalingDto;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupDto;
import com.brarilix.southbound.functionblocks.systemname.SystemNameDto;
import com.brarilix.southbound.functionblocks.tempipv4.TempIpv4Dto;
import com.brarilix.southbound.functionblocks.topology.lldp.HostDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.lldp.PortDiscoveryLldpFunctionBlock;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;
import com.brarilix.southbound.functionblocks.topology.model.TopologyPort;
import com.brarilix.southbound.functionblocks.uploadcli.CLIDto;
import com.brarilix.southbound.functionblocks.uploadcli.CliUploadInfo;
import com.brarilix.southbound.functionblocks.uploadcli.UploadCLIImplementation;
import com.brarilix.southbound.functionblocks.uploadfirmware.FirmwareDto;
import com.brarilix.southbound.functionblocks.uploadfirmware.UploadFirmwareImplementation;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import io.netty.handler.ssl.SslContextBuilder;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import stubs.jsonrpc.JsonRpcDevice;
import stubs.mops.MopsDevice;

/**
 * The device jobs through the Spring context, against the MOPS and JSON-RPC device stand-ins on
 * 127.0.0.1 (sample devices: stubs/src/main/resources/stubs/{mops,jsonrpc}).
 */
@SpringBootTest
class SouthboundJobsTest {

    /**
     * The host of every device here, and the address the MOPS discovery test expects to find.
     */
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();

    /**
     * Both devices are started in startDevices and shared by all tests; configurations take their
     * port from getPort.
     */
    static MopsDevice mops;
    static JsonRpcDevice jsonRpc;

    /**
     * Beans of the test's application context, shared by every test method, so a connection cached
     * in one test can still be cached in the next.
     */
    @Autowired SecureBootFunctionBlock secureBoot;
    @Autowired AllowUnsignedFirmwareFunctionBlock allowUnsigned;
    @Autowired HostDiscoveryLldpFunctionBlock hostDiscovery;
    @Autowired PortDiscoveryLldpFunctionBlock portDiscovery;
    @Autowired RebootImplementation reboot;
    @Autowired UploadCLIImplementation uploadCli;
    @Autowired UploadFirmwareImplementation uploadFirmware;
    @Autowired ConnectionCache connectionCache;
    @Autowired FunctionBlockImplementationSupportRepository supportRepository;
    @Autowired AgentConfigurationRepository agentRepository;
    @Autowired ObjectMapper objectMapper;
    @Autowired ProtocolGatewayAdapter pga;

    @BeforeAll
    static void startDevices() throws Exception {
        // Each device is asked for port 0, and the tests read the port it ends up on through
        // getPort.
        mops = MopsDevice.start("--port", "0");
        // The sample JSON-RPC device with its firmware installed at once, so the status poll need not wait.
        String data = new String(JsonRpcDevice.class.getResourceAsStream("/stubs/jsonrpc/device.json").readAllBytes(), StandardCharsets.UTF_8);
        Path copy = Files.createTempFile("jsonrpc-device", ".json");
        // Only the first installMillis value is rewritten, with any whitespace after the colon,
        // e.g. "installMillis":  30000 becomes "installMillis": 0.
        Files.writeString(copy, data.replaceFirst("\"installMillis\":\\s*\\d+", "\"installMillis\": 0"));
        // The JSON-RPC device loads the patched copy given by --data.
        jsonRpc = JsonRpcDevice.start("--port", "0", "--data", copy.toString());
    }

    @AfterAll
    static void stopDevices() {
        // Stops both shared devices after the last test.
        mops.stop();
        jsonRpc.stop();
    }

    /**
     * Each call builds a new object with equal values, so repeated calls reach the same device ID
     * and the same cached connection.
     */
    static AgentConfigurationHttp mops() {
        return device(AgentConfigurationHttp.Type.MOPS, mops.getPort());
    }

    static AgentConfigurationHttp jsonRpc() {
        return device(AgentConfigurationHttp.Type.JSON_RPC, jsonRpc.getPort());
    }

    /**
     * The device ID is a name-based UUID of type and port, e.g. "MOPS:40123", so one type and port
     * always give the same ID and the two shared devices get different ones.
     */
    static AgentConfigurationHttp device(AgentConfigurationHttp.Type type, int port) {
        AgentConfigurationHttp cfg = new AgentConfigurationHttp();
        cfg.setDeviceId(UUID.nameUUIDFromBytes((type + ":" + port).getBytes(StandardCharsets.UTF_8)));
        cfg.setType(type);
        cfg.setHost(HOST);
        cfg.setPort(port);
        // The login used for the SQL connection; the connectionCache test shows a changed password
        // ending in UNAUTHORIZED.
        cfg.setUsername("admin");
        cfg.setPassword("private");
        // 5000 ms gives loginTimeout=5 in getSqlUrl.
        cfg.setTimeout(5000);
        return cfg;
    }

    /**
     * Blocks the job, requires it to fail with SouthboundException (success fails the test), and
     * returns that exception's key.
     */
    static ErrorKey keyOf(Mono<?> job) {
        return assertThrows(SouthboundException.class, job::block).getKey();
    }

    /**
     * A minimal upload part whose content is the UTF-8 bytes of the given text in one buffer;
     * transferTo fails, so only content() can supply the bytes.
     */
    static FilePart file(String name, String content) {
        return new FilePart() {
            public String filename() { return name; }
            public Mono<Void> transferTo(Path dest) { return Mono.error(new UnsupportedOperationException()); }
            public String name() { return "file"; }
            public HttpHeaders headers() { return HttpHeaders.EMPTY; }
            public Flux<DataBuffer> content() { return Flux.just(DefaultDataBufferFactory.sharedInstance.wrap(content.getBytes(StandardCharsets.UTF_8))); }
        };
    }

    /**
     * A successful read also records the function as supported for this device and protocol and
     * stores the configuration used.
     */
    @Test
    void secureBootStatus() {
        assertEquals(SecureBootStatus.ENABLED, secureBoot.getData(mops()).block().getSecureBootStatus());
        assertEquals(Optional.of(true), supportRepository.isSupported(mops().getDeviceId(), "secure-boot", "httpmops"));
        // One stored configuration, equal by value to a freshly built one.
        assertEquals(List.of(mops()), agentRepository.findByDeviceId(mops().getDeviceId()));
        // No implementation serves JSON-RPC.
        assertEquals(ErrorKey.NOT_SUPPORTED, keyOf(secureBoot.getData(jsonRpc())));
        // The failed read is recorded as well, as false rather than an empty Optional.
        assertEquals(Optional.of(false), supportRepository.isSupported(jsonRpc().getDeviceId(), "secure-boot", "httpjson-rpc"));
    }

    /**
     * The flag is set and reset through the function block and ends false, which
     * uploadFirmwareMops relies on.
     */
    @Test
    void allowUnsignedFirmware() throws Exception {
        assertEquals(false, allowUnsigned.getData(mops()).block().isAllowUnsignedFirmware());
        allowUnsigned.setData(mops(), new AllowUnsignedFirmwareDto(true)).block();
        assertEquals(true, allowUnsigned.getData(mops()).block().isAllowUnsignedFirmware());
        allowUnsigned.setData(mops(), new AllowUnsignedFirmwareDto(false)).block();
        assertEquals(false, allowUnsigned.getData(mops()).block().isAllowUnsignedFirmware());

        // A device whose flag is read-only refuses the set.
        String module = new String(MopsDevice.class.getResourceAsStream("/stubs/mops/STUB-DEVICE-MGMT-MIB.mib").readAllBytes(), StandardCharsets.UTF_8);
        // The modified module is written to a temporary file and passed by path.
        Path readOnly = Files.writeString(Files.createTempFile("STUB-DEVICE-MGMT-MIB", ".mib"), module.replaceFirst("read-write", "read-only"));
        // A separate device on its own port, loading the standard modules next to the modified
        // one.
        MopsDevice refusing = MopsDevice.start("--port", "0", "--mib", "SNMPv2-MIB", "--mib", "IF-MIB", "--mib", "MAU-MIB", "--mib", "LLDP-MIB",
                "--mib", readOnly.toString());
        try {
            AgentConfigurationHttp cfg = device(AgentConfigurationHttp.Type.MOPS, refusing.getPort());
            assertEquals(ErrorKey.ALLOW_UNSIGNED_FIRMWARE_FAILED, keyOf(allowUnsigned.setData(cfg, new AllowUnsignedFirmwareDto(true))));
            // Removes the cached connection before the device stops, so nothing stays cached for a
            // closed port.
            connectionCache.removeConnection(cfg).block();
        } finally {
            // The finally block stops the extra device even when an assertion fails.
            refusing.stop();
        }
    }

    @Test
    void rebootDropsTheCachedConnection() throws Exception {
        String uptime = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"systemUtility.status.systemUptime.get\"}";
        // Keeps only the digits after "Boots":, e.g. a reply with "Boots":3 gives "3"; (?s) lets
        // .* span line breaks.
        String bootsBefore = jsonRpc.rpc(uptime).replaceAll("(?s).*\"Boots\":(\\d+).*", "$1");
        // The same steps for each protocol: take a cached connection, reboot through it, then
        // check it is closed and replaced.
        for (AgentConfigurationHttp cfg : List.of(mops(), jsonRpc())) {
            Connection before = connectionCache.getConnection(cfg).block();
            reboot.setData(cfg, new RebootDto()).block();
            // The protocol name as message tells which loop pass failed.
            assertTrue(before.isClosed(), cfg.getProtocol());
            assertNotSame(before, connectionCache.getConnection(cfg).block());
        }
        // The JSON-RPC boot count must be exactly one higher, e.g. 3 before and "Boots":4 after,
        // so its reboot reached the device once.
        assertTrue(jsonRpc.rpc(uptime).contains("\"Boots\":" + (Integer.parseInt(bootsBefore) + 1)));
    }

    @Test
    void uploadCliScript() {
        // A four-line script, one of them a "!" comment line, which the device accepts.
        CLIDto script = new CLIDto(new CliUploadInfo("ok.cli", Flux.just(ByteBuffer.wrap("enable\nconfigure\n! comment\nexit\n".getBytes()))));
        uploadCli.setData(mops(), script).block();

        CLIDto rejected = new CLIDto(new CliUploadInfo("bad.cli", Flux.just(ByteBuffer.wrap("enable\nfrobnicate\n".getBytes()))));
        SouthboundException e = assertThrows(SouthboundException.class, () -> uploadCli.setData(mops(), rejected).block());
        assertEquals(ErrorKey.UPLOAD_CLI_SCRIPT_FAILED, e.getKey());
        // The device's line number and reason reach the exception message after the key.
        assertEquals("key: UPLOAD_CLI_SCRIPT_FAILED, message: Error in line 2: unknown command", e.getMessage());
    }

    @Test
    void uploadFirmwareMops() {
        // The device takes an unsigned image only while the flag is set; the job sets it and resets it.
        uploadFirmware.setData(mops(), new FirmwareDto(file("fw.bin", "UNSIGNED 9.9\n"), true)).block();
        // The flag is false again after the job.
        assertEquals(false, allowUnsigned.getData(mops()).block().isAllowUnsignedFirmware());
        // Without the flag the same unsigned image fails with the device's reason as message.
        SouthboundException e = assertThrows(SouthboundException.class,
                () -> uploadFirmware.setData(mops(), new FirmwareDto(file("fw.bin", "UNSIGNED 9.9\n"), false)).block());
        assertEquals(ErrorKey.UPLOAD_FIRMWARE_FAILED, e.getKey());
        assertEquals("key: UPLOAD_FIRMWARE_FAILED, message: Unsigned firmware image refused", e.getMessage());
        // A signed image needs no flag.
        uploadFirmware.setData(mops(), new FirmwareDto(file("fw.bin", "SIGNED 9.9\n"), false)).block();
    }

    @Test
    void uploadFirmwareJsonRpc() {
        // The image's first line carries the version the device reports as pending afterwards.
        uploadFirmware.setData(jsonRpc(), new FirmwareDto(file("fw.bin", "BRARILIX-FIRMWARE 2.1.0\nimage\n"), false)).block();
        assertTrue(jsonRpc.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"firmware.status.image.get\"}").contains("\"PendingVersion\":\"2.1.0\""));
        // Until a reboot the status is no longer none: the next upload is refused before it is sent.
        assertEquals(ErrorKey.UPLOAD_FIRMWARE_FAILED, keyOf(uploadFirmware.setData(jsonRpc(), new FirmwareDto(file("fw.bin", "x"), false))));
        // The reboot lets later uploads to this shared device proceed.
        reboot.setData(jsonRpc(), new RebootDto()).block();
    }

    @Test
    void discoveryMops() throws Exception {
        TopologyHost host = hostDiscovery.getData(mops()).block();
        assertEquals("stub-switch-1", host.getSysName());
        assertEquals("02:00:00:00:01:00", host.getLldpChassisId());
        // Exactly one address, the loopback address the device was reached at.
        assertEquals(Set.of(HOST), host.getIpAddresses());
        // Neighbour data is looked up by local port number, here port 1.
        TopologyHost.AuxPortInfo neighbour = host.getAuxPortInfo(1);
        assertEquals(List.of(InetAddress.getByName("127.0.0.2")), neighbour.getNeighborIps());
        assertEquals("stub-switch-2", neighbour.getLldpRemSysName());
        assertEquals("02:00:00:00:02:00", neighbour.getLldpRemChassisId());
        assertEquals("Port 1/5", neighbour.getLldpRemPortDescr());

        // Sorted by ifIndex so the comparison does not depend on the order in which rows arrive.
        List<TopologyPort> ports = portDiscovery.getData(mops()).block().getPorts().stream()
                .sorted(Comparator.comparingInt(TopologyPort::getIfIndex)).toList();
        // TopologyPort equality covers all eight constructor values.
        assertEquals(List.of(new TopologyPort(1, 1, "MS8x", "Port 1/1", 100.0, "Copper", 1, 1),
                new TopologyPort(2, 2, "MS8y", "Backbone", 1000.0, "Copper", 1, 2)), ports);

        // A neighbour whose chassis ID is no MAC address, followed by port 2's neighbour: port 1 keeps "1/5" (MS81), not "1/7".
        String rows = new String(MopsDevice.class.getResourceAsStream("/stubs/mops/device.rows").readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst("lldpRemChassisIdSubtype=macAddress", "lldpRemChassisIdSubtype=local") + "lldpRemEntry lldpRemTimeMark=0; "
                + "lldpRemLocalPortNum=2; lldpRemIndex=2; lldpRemChassisIdSubtype=local; lldpRemChassisId=01; lldpRemPortIdSubtype=interfaceName; lldpRemPortId=\"1/7\"\n";
        // A separate device serving the modified rows.
        MopsDevice device = MopsDevice.start("--port", "0", "--rows", Files.writeString(Files.createTempFile("device", ".rows"), rows).toString());
        try {
            AgentConfigurationHttp cfg = device(AgentConfigurationHttp.Type.MOPS, device.getPort());
            assertEquals("MS81", hostDiscovery.getData(cfg).block().getAuxPortInfo(1).getLldpRemPortId());
            // Removes the cached connection before the device stops.
            connectionCache.removeConnection(cfg).block();
        } finally {
            // The finally block stops the extra device even when an assertion fails.
            device.stop();
        }
    }

    @Test
    void discoveryJsonRpc() throws Exception {
        TopologyHost host = hostDiscovery.getData(jsonRpc()).block();
        assertEquals("jsonrpc-stand-in", host.getSysName());
        // JSON-RPC reports the chassis ID as space-separated hex, while the MOPS test expects
        // colon-separated hex.
        assertEquals("02 00 5e 10 00 01", host.getLldpChassisId());
        // Only membership is checked, not the whole address set.
        assertTrue(host.hasIpAddress(InetAddress.getByName("192.0.2.10")));
        assertEquals(List.of(InetAddress.getByName("192.0.2.21")), host.getAuxPortInfo(1).getNeighborIps());
        assertEquals("neighbour-a", host.getAuxPortInfo(1).getLldpRemSysName());

        // Sorted by local LLDP port number and reduced to the port descriptions.
        List<String> ports = portDiscovery.getData(jsonRpc()).block().getPorts().stream()
                .sorted(Comparator.comparingInt(TopologyPort::getLldpLocPortNum)).map(TopologyPort::getLldpLocPortDesc).toList();
        assertEquals(List.of("Module: 1 Port: 1", "Module: 1 Port: 2", "Module: 1 Port: 3", "Module: 1 Port: 4"), ports);
    }

    @Test
    void connectionCache() throws Exception {
        AgentConfigurationHttp cfg = jsonRpc();
        Connection first = connectionCache.getConnection(cfg).block();
        // A separately built but equal configuration gets the very same connection object.
        assertSame(first, connectionCache.getConnection(jsonRpc()).block());
        // Blocking only requires the check to complete without error; its value is not checked.
        connectionCache.isConnectionValid(first, cfg).block();

        // A new timeout makes the configuration unequal (loginTimeout 5 becomes 6), so the cache
        // opens a new connection and closes the old one.
        cfg.setTimeout(6000);
        Connection second = connectionCache.getConnection(cfg).block();
        assertNotSame(first, second);
        assertTrue(first.isClosed());
        // Removing the entry closes its connection, and the next request opens a new one.
        connectionCache.removeConnection(cfg).block();
        assertTrue(second.isClosed());
        assertNotSame(second, connectionCache.getConnection(cfg).block());
        connectionCache.removeConnection(cfg).block();
        // Two requests made before either has connected share one connection.
        Mono<Connection> one = connectionCache.getConnection(cfg);
        Mono<Connection> other = connectionCache.getConnection(cfg);
        assertSame(one.block(), other.block());
        connectionCache.removeConnection(cfg).block();

        AgentConfigurationHttp wrongPassword = mops();
        // A random device ID keeps this failing login apart from the shared MOPS device's entry.
        wrongPassword.setDeviceId(UUID.randomUUID());
        wrongPassword.setPassword("wrong");
        assertEquals(ErrorKey.UNAUTHORIZED, keyOf(connectionCache.getConnection(wrongPassword)));
        // The socket accepts connections but never answers, so some error is expected, of any key;
        // try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0, 50, HOST)) {
            assertNotNull(keyOf(connectionCache.getConnection(device(AgentConfigurationHttp.Type.MOPS, silent.getLocalPort()))));
        }
        // A configuration with protocol "snmp" is not HTTP, and the cache refuses it with
        // NOT_SUPPORTED.
        AgentConfiguration notHttp = new AgentConfiguration() {
            public String getProtocol() { return "snmp"; }
        };
        assertEquals(ErrorKey.NOT_SUPPORTED, keyOf(connectionCache.getConnection(notHttp)));

        // Shutting the application down closes its connections.
        ConfigurableApplicationContext application = new SpringApplicationBuilder(SouthboundApplication.class).run();
        // The connection comes from the second context's own cache, not from the test context's.
        Connection open = application.getBean(ConnectionCache.class).getConnection(mops()).block();
        application.close();
        assertTrue(open.isClosed());
    }

    @Test
    void dtosThroughBaseDtoToJsonAndBack() throws Exception {
        List<BaseDto> dtos = List.of(new SignalingDto(true), new SystemNameDto("switch-1"), new Ipv4Dto("192.0.2.1", "255.255.255.0", "192.0.2.254"),
                new FpcDto(true), new CertificateDto("-----BEGIN CERTIFICATE-----"), new SystemGroupDto("switch-1", "lab", "admin"),
                new HiDiscoveryModeDto("readOnly"), new TempIpv4Dto("192.0.2.2", "255.255.255.0", null), new RebootDto(),
                new FirmwareStatusDto(UploadStatus.IN_PROGRESS), new AllowUnsignedFirmwareDto(true), new SecureBootDto(SecureBootStatus.ENABLED));
        for (BaseDto dto : dtos) {
            // Writing through BaseDto adds the type property, so reading back as BaseDto restores
            // the concrete class.
            String json = objectMapper.writerFor(BaseDto.class).writeValueAsString(dto);
            // "@type" comes first and holds the simple class name, e.g. {"@type":"FpcDto",...}.
            assertTrue(json.startsWith("{\"@type\":\"" + dto.getClass().getSimpleName() + "\""), json);
            // Equality comes from Lombok's value-based equals; a null field such as TempIpv4Dto's
            // gateway must survive the trip.
            assertEquals(dto, objectMapper.readValue(json, BaseDto.class));
        }
        // A SecureBootDto built without arguments serializes to the type property alone.
        assertEquals("{\"@type\":\"SecureBootDto\"}", objectMapper.writerFor(BaseDto.class).writeValueAsString(new SecureBootDto()));
    }

    @Test
    void tlsWithThePinnedFingerprint() throws Exception {
        // A device certificate that does not name 127.0.0.1: only its fingerprint identifies it.
        Path keyStore = Files.createTempDirectory("device-tls").resolve("device.p12");
        // keytool writes a .p12 keystore with an EC key pair named "device" for CN=device.example;
        // waitFor blocks until it has finished.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keyStore.toString(),
                "-storepass", "secret", "-alias", "device", "-keyalg", "EC", "-dname", "CN=device.example").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        // The key manager lets the server present that key pair and its certificate.
        keys.init(store, "secret".toCharArray());
        // An HTTPS server on the loopback address at a free port whose /info route echoes the
        // request URI.
        DisposableServer device = HttpServer.create().host(HOST.getHostAddress()).port(0)
                .secure(ssl -> ssl.sslContext(SslContextBuilder.forServer(keys)))
                .route(routes -> routes.get("/info", (req, res) -> res.sendString(Mono.just("device " + req.uri())))).bindNow();
        try {
            HttpRequest request = new HttpRequest();
            request.setHost(HOST);
            request.setPort(device.port());
            request.setSecure(true);
            // No leading '/', and the echo still shows /info.
            request.setPath("info");
            // The space in the value arrives encoded, giving q=1%202.
            request.setQueryParams(Map.of("q", List.of("1 2")));
            // The pinned value is the SHA-256 of the certificate's encoded form as colon-separated
            // hex, e.g. "ab:cd:...".
            request.setFingerprint(HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("device").getEncoded())));
            assertEquals("device /info?q=1%202", pga.send(request).block().getBody());
            // A tunnel message's request URI comes already encoded.
            request.setPath("info?x=a%26b");
            // Without query parameters nothing is appended, so %26 reaches the server as written.
            request.setQueryParams(Map.of());
            assertEquals("device /info?x=a%26b", pga.send(request).block().getBody());
            // A fingerprint of the right length that does not match the certificate ends the
            // exchange with SECURITY.
            request.setFingerprint("00".repeat(32));
            assertEquals(ErrorKey.SECURITY, keyOf(pga.send(request)));
        } finally {
            // Disposed in finally so the server stops even when an assertion fails.
            device.disposeNow();
        }
    }
}
