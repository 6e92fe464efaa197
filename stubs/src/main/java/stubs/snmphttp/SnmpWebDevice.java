/*
 * SNMP-over-HTTP device stand-in. The device whose web server logs users in for SNMP
 * (/base/hmlogin_snmp.html) and tunnels SNMP messages through HTTP cannot be had on this machine,
 * so this small web server plays its web side: it checks the login form against its own accounts,
 * answers with the ConnectionInfo XML (005) inside <BODY>, and relays every tunnelled SNMP message
 * (POST /snmp, the BER bytes; see SnmpOverHttpChannel in 011) over UDP to a real SNMP agent, e.g.
 * a net-snmp snmpd, whose answer goes back as the reply body. It is a test peer for the SQL
 * engine's jdbc:snmp:http URLs, not part of the product.
 */
package stubs.snmphttp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.network.http.tunnel.ConnectionInfo;
import hmi.network.mib.constants.SNMP_FRAMEWORK_MIB;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the SNMP-over-HTTP device stand-in on 127.0.0.1.
 *
 * <pre>
 * java stubs.snmphttp.SnmpWebDevice [--port N] [--agent HOST:PORT] [--user NAME:PASSWORD]...
 * </pre>
 *
 * <ul>
 * <li>{@code --port}: TCP port, default 8080; 0 picks a free one.</li>
 * <li>{@code --agent}: the SNMP agent the tunnel leads to, default 127.0.0.1:161.</li>
 * <li>{@code --user}: a web account, repeatable; default md5only:authpass1. A client logged in as
 * NAME then speaks SNMPv3 as user NAME with MD5 authentication keyed by PASSWORD, so the agent
 * needs that USM user (snmpd.conf: {@code createUser NAME MD5 "PASSWORD"} and
 * {@code rwuser NAME auth}).</li>
 * </ul>
 *
 * {@code POST /base/hmlogin_snmp.html} takes the form fields username and password and answers a
 * page whose BODY holds the ConnectionInfo XML: access allowed for a known account (its user
 * name, role 15, security level authNoPriv), access denied otherwise. {@code POST /snmp} sends its
 * body as one datagram to the agent and answers the agent's datagram (application/octet-stream),
 * or 504 when none comes within 2 s. SNMP security is the agent's: the tunnel relays every
 * message, and the agent checks its HMAC.
 */
public final class SnmpWebDevice {

    /** The login form's URI, as SnmpOverHttpClientAuthenticator posts it. */
    public static final String LOGIN_URI = "/base/hmlogin_snmp.html";

    /** The tunnel's URI, as SnmpOverHttpChannel.URI. */
    public static final String TUNNEL_URI = "/snmp";

    private static final int AGENT_TIMEOUT_MS = 2000;

    private final HttpServer server;

    private final InetSocketAddress agent;

    private final Map<String, String> accounts;

    private SnmpWebDevice(HttpServer server, InetSocketAddress agent, Map<String, String> accounts) {
        this.server = server;
        this.agent = agent;
        this.accounts = accounts;
    }

    public static void main(String[] args) throws IOException {
        SnmpWebDevice device = start(args);
        System.out.println("SNMP web device on 127.0.0.1:" + device.getPort() + ", tunnel to " + device.agent.getHostString() + ":" + device.agent.getPort());
    }

    /**
     * Starts the stand-in with the arguments of {@link #main}.
     *
     * @throws IllegalArgumentException for an unknown or malformed argument
     */
    public static SnmpWebDevice start(String... args) throws IOException {
        int port = 8080;
        InetSocketAddress agent = new InetSocketAddress("127.0.0.1", 161);
        Map<String, String> accounts = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) {
                throw usage(args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(value);
                    break;
                case "--agent":
                    int colon = value.lastIndexOf(':');
                    agent = new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
                    break;
                case "--user":
                    int sep = value.indexOf(':');
                    accounts.put(value.substring(0, sep), value.substring(sep + 1));
                    break;
                default:
                    throw usage(args[i]);
            }
        }
        if (accounts.isEmpty()) {
            accounts.put("md5only", "authpass1");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SnmpWebDevice device = new SnmpWebDevice(server, agent, accounts);
        server.createContext(LOGIN_URI, device::login);
        server.createContext(TUNNEL_URI, device::relay);
        server.start();
        return device;
    }

    private static IllegalArgumentException usage(String arg) {
        return new IllegalArgumentException("Bad argument " + arg
                + "; usage: SnmpWebDevice [--port N] [--agent HOST:PORT] [--user NAME:PASSWORD]...");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.get("username");
        boolean allowed = user != null && accounts.containsKey(user) && accounts.get(user).equals(form.get("password"));
        SynchronizedXmlJavaDocHelper xml = new SynchronizedXmlJavaDocHelper();
        ConnectionInfo info = allowed
                ? ConnectionInfo.createAccessAllowed(xml, "stub-switch", "1.0", user, 15,
                        SNMP_FRAMEWORK_MIB.SnmpSecurityLevel.authNoPriv, false)
                : ConnectionInfo.createAccessNotAllowed(xml, "stub-switch", "1.0");
        String page = "<HTML><BODY>" + info.build() + "</BODY></HTML>";
        answer(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private void relay(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        byte[] request = exchange.getRequestBody().readAllBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(AGENT_TIMEOUT_MS);
            socket.send(new DatagramPacket(request, request.length, agent));
            DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
            socket.receive(reply);
            answer(exchange, 200, "application/octet-stream", Arrays.copyOf(reply.getData(), reply.getLength()));
        } catch (SocketTimeoutException e) {
            answer(exchange, 504, "text/plain", ("No answer from " + agent).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
