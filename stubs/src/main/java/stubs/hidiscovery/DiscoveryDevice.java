/*
 * Discovery device stand-in. A device that answers HiDiscovery v2 (UDP port 51973, multicast group
 * 239.255.16.12, in the JSON and in the SNMP v2c data format) cannot be had on this machine, so
 * this program plays one: it answers get requests (scans included) and applies set requests that
 * carry its own UUID, replying by unicast to the sender. Its state (UUID, MAC, addresses, name,
 * signaling, enterprise number, ...) comes from a properties file and changes only through sets.
 * It is a test peer for 004's discovery jobs, not part of the product. Multicast is sent and
 * received on the link, so run it only inside a network namespace made for the run.
 */
package stubs.hidiscovery;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Starts a discovery device stand-in.
 *
 * <pre>
 * java stubs.hidiscovery.DiscoveryDevice [--state FILE] [--interface NAME]...
 * </pre>
 *
 * <ul>
 * <li>{@code --state}: the device's state, a UTF-8 properties file; a set that is applied is
 * written back to it. Default: the sample device /stubs/hidiscovery/device.properties, kept in
 * memory only.</li>
 * <li>{@code --interface}: an interface to receive the group on and whose IPv4 addresses receive
 * unicast, repeatable. Default: every interface that is up and has an IPv4 address.</li>
 * </ul>
 *
 * State keys, named as in the JSON format: {@code uuid}, {@code mac_address}, {@code discovery_mode}
 * (read-write or read-only; a read-only device refuses sets), {@code interface_type}
 * (loopback-interface, router-interface or management-interface), {@code vendor_name},
 * {@code software_version}, {@code product_description}, {@code link_local_ipv6_address},
 * {@code password_change} (true/false), {@code system_name}, {@code network_protocol} (none, bootp
 * or dhcp), {@code ipv4_address}, {@code ipv4_netmask}, {@code ipv4_gateway}, {@code signaling}
 * (true/false) and {@code enterprise}, the number under 1.3.6.1.4.1 of the SNMP objects. An
 * address that is set is reported, the interfaces stay as they are.
 * <p>
 * Each datagram is printed as one line on standard output: format, request, sender, whether it
 * came by multicast or unicast, and what was done.
 */
public final class DiscoveryDevice {

    public static final int PORT = 51973;
    public static final String GROUP = "239.255.16.12";
    private static final String COMMUNITY = "@discover@";
    private static final String DEFAULT_STATE = "/stubs/hidiscovery/device.properties";

    private static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    private static final OID ENTERPRISES = new OID("1.3.6.1.4.1");
    private static final List<String> PROTOCOLS = List.of("none", "bootp", "dhcp");
    private static final List<String> INTERFACE_TYPES = List.of("loopback-interface", "router-interface", "management-interface");
    private static final List<String> CONFIG_KEYS = List.of("system_name", "network_protocol", "ipv4_address", "ipv4_netmask", "ipv4_gateway", "signaling");

    private final Map<String, String> state;
    private final Path stateFile;
    private DatagramSocket ephemeral;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    /** The unicast sockets by the interface address they are bound to; replies leave through them. */
    private final Map<InterfaceAddress, DatagramSocket> unicastSockets = new LinkedHashMap<>();

    private DiscoveryDevice(Map<String, String> state, Path stateFile) {
        this.state = state;
        this.stateFile = stateFile;
    }

    public static void main(String[] args) {
        try {
            DiscoveryDevice device = start(args);
            System.out.println("Discovery device stand-in " + device.get("uuid") + " listening on " + device.describe());
        } catch (IllegalArgumentException ex) {
            System.err.println(ex.getMessage());
            System.err.println("usage: DiscoveryDevice [--state FILE] [--interface NAME]...");
            System.exit(2);
        } catch (IOException ex) {
            System.err.println("Discovery device stand-in not started: " + ex);
            System.exit(1);
        }
    }

    /**
     * Reads the state, opens the sockets and starts one receiving thread per socket; the arguments
     * are those of main.
     *
     * @throws IllegalArgumentException for a bad argument or state
     */
    public static DiscoveryDevice start(String... args) throws IOException {
        Path file = null;
        List<NetworkInterface> interfaces = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value of " + args[i]);
            }
            switch (args[i]) {
                case "--state":
                    file = Path.of(args[i + 1]);
                    break;
                case "--interface":
                    NetworkInterface nif = NetworkInterface.getByName(args[i + 1]);
                    if (nif == null) {
                        throw new IllegalArgumentException("no interface " + args[i + 1]);
                    }
                    interfaces.add(nif);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Properties p = new Properties();
        try (InputStream in = file == null ? DiscoveryDevice.class.getResourceAsStream(DEFAULT_STATE) : Files.newInputStream(file);
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map<String, String> state = new TreeMap<>();
        p.stringPropertyNames().forEach(k -> state.put(k, p.getProperty(k).trim()));
        DiscoveryDevice device = new DiscoveryDevice(state, file);
        device.check();
        if (interfaces.isEmpty()) {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !ipv4Addresses(nif).isEmpty()) {
                    interfaces.add(nif);
                }
            }
        }
        device.open(interfaces);
        return device;
    }

    private void check() {
        for (String key : List.of("uuid", "mac_address", "discovery_mode", "enterprise")) {
            if (get(key).isEmpty()) {
                throw new IllegalArgumentException("state lacks " + key);
            }
        }
        macBytes();
        enterprisePrefix();
        Map<String, String> config = new TreeMap<>();
        CONFIG_KEYS.stream().filter(k -> !get(k).isEmpty()).forEach(k -> config.put(k, get(k)));
        String error = validate(config);
        if (error != null) {
            throw new IllegalArgumentException("state: " + error);
        }
    }

    private void open(List<NetworkInterface> interfaces) throws IOException {
        MulticastSocket group = new MulticastSocket(null);
        group.setReuseAddress(true);
        group.bind(new InetSocketAddress(InetAddress.getByName(GROUP), PORT));
        sockets.add(group);
        for (NetworkInterface nif : interfaces) {
            group.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), 0), nif);
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address) {
                    DatagramSocket unicast = new DatagramSocket(null);
                    unicast.setReuseAddress(true);
                    unicast.bind(new InetSocketAddress(a.getAddress(), PORT));
                    sockets.add(unicast);
                    unicastSockets.put(a, unicast);
                }
            }
        }
        for (DatagramSocket s : sockets) {
            Thread t = new Thread(() -> receive(s), "discovery " + s.getLocalSocketAddress());
            t.start();
        }
    }

    private String describe() {
        StringBuilder sb = new StringBuilder();
        for (DatagramSocket s : sockets) {
            InetSocketAddress a = (InetSocketAddress) s.getLocalSocketAddress();
            sb.append(sb.length() == 0 ? "" : ", ").append(a.getAddress().getHostAddress()).append(':').append(a.getPort());
        }
        return sb.toString();
    }

    private static List<InetAddress> ipv4Addresses(NetworkInterface nif) {
        List<InetAddress> l = new ArrayList<>();
        Collections.list(nif.getInetAddresses()).stream().filter(a -> a instanceof Inet4Address).forEach(l::add);
        return l;
    }

    /**
     * A socket bound to the group cannot send, so a reply leaves from port 51973 of the address on
     * the sender's subnet, or of the first address, or from an ephemeral port.
     */
    private DatagramSocket replySocket(DatagramSocket received, InetAddress sender) throws SocketException {
        if (!received.getLocalAddress().isMulticastAddress()) {
            return received;
        }
        for (Map.Entry<InterfaceAddress, DatagramSocket> e : unicastSockets.entrySet()) {
            long mask = number(netmask(e.getKey().getNetworkPrefixLength()));
            if ((number(e.getKey().getAddress().getAddress()) & mask) == (number(sender.getAddress()) & mask)) {
                return e.getValue();
            }
        }
        if (!unicastSockets.isEmpty()) {
            return unicastSockets.values().iterator().next();
        }
        if (ephemeral == null) {
            ephemeral = new DatagramSocket();
            sockets.add(ephemeral);
        }
        return ephemeral;
    }

    private void receive(DatagramSocket socket) {
        boolean multicast = socket.getLocalAddress().isMulticastAddress();
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            try {
                socket.receive(p);
            } catch (IOException ex) {
                return; // closed
            }
            byte[] data = Arrays.copyOf(p.getData(), p.getLength());
            String via = multicast ? "multicast" : "unicast to " + socket.getLocalAddress().getHostAddress();
            String line;
            byte[] reply = null;
            try {
                synchronized (this) {
                    Answer a = data.length == 0 ? new Answer("empty", null, "ignored")
                            : data[0] == '{' ? json(data)
                            : data[0] == 0x30 ? snmp(data)
                            : new Answer("unknown", null, "ignored");
                    reply = a.reply;
                    line = a.what + " from " + p.getSocketAddress() + " by " + via + ": " + a.result;
                }
            } catch (Exception ex) {
                line = "bad datagram from " + p.getSocketAddress() + " by " + via + ": " + ex;
            }
            if (reply != null) {
                try {
                    DatagramSocket out;
                    synchronized (this) {
                        out = replySocket(socket, p.getAddress());
                    }
                    out.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException ex) {
                    line += ", reply not sent: " + ex;
                }
            }
            System.out.println(line);
        }
    }

    private static final class Answer {

        final String what;
        final byte[] reply;
        final String result;

        Answer(String what, byte[] reply, String result) {
            this.what = what;
            this.reply = reply;
            this.result = result;
        }
    }

    // ---- JSON format ----

    private Answer json(byte[] data) {
        JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject d = root.has("discovery") && root.get("discovery").isJsonObject() ? root.getAsJsonObject("discovery") : null;
        if (d == null) {
            return new Answer("json", null, "ignored (no \"discovery\" object)");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("version", "v2");
        if (d.has("message-id")) {
            reply.add("message-id", d.get("message-id"));
        }
        if (d.has("get-request")) {
            JsonElement r = d.get("get-request");
            String uuid = r.isJsonObject() && r.getAsJsonObject().has("uuid") && !r.getAsJsonObject().get("uuid").isJsonNull()
                    ? r.getAsJsonObject().get("uuid").getAsString() : null;
            if (uuid != null && !uuid.equals(get("uuid"))) {
                return new Answer("json get-request " + uuid, null, "ignored (not this device)");
            }
            reply.add("get-response", getResponse());
            return new Answer("json get-request" + (uuid == null ? "" : " " + uuid), wrap(reply), "answered");
        }
        if (d.has("set-request") && d.get("set-request").isJsonObject()) {
            JsonObject r = d.getAsJsonObject("set-request");
            String uuid = r.has("uuid") && !r.get("uuid").isJsonNull() ? r.get("uuid").getAsString() : null;
            if (!get("uuid").equals(uuid)) {
                return new Answer("json set-request " + uuid, null, "ignored (not this device)");
            }
            Map<String, String> config = new TreeMap<>();
            JsonObject c = r.has("config-data") && r.get("config-data").isJsonObject() ? r.getAsJsonObject("config-data") : new JsonObject();
            for (String key : c.keySet()) {
                config.put(key, c.get(key).isJsonNull() ? "" : c.get(key).getAsString());
            }
            String error = "read-only".equals(get("discovery_mode")) ? "device is read-only" : validate(config);
            JsonObject response = new JsonObject();
            if (error == null) {
                apply(config);
                response.addProperty("ok", "");
            } else {
                response.addProperty("error", error);
            }
            reply.add("set-response", response);
            return new Answer("json set-request " + uuid + " " + config, wrap(reply), error == null ? "applied" : "refused: " + error);
        }
        return new Answer("json", null, "ignored (no request)");
    }

    private static byte[] wrap(JsonObject discovery) {
        JsonObject root = new JsonObject();
        root.add("discovery", discovery);
        return new Gson().toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject getResponse() {
        JsonObject config = new JsonObject();
        for (String key : CONFIG_KEYS) {
            if (key.equals("signaling")) {
                config.addProperty(key, Boolean.parseBoolean(get(key)));
            } else if (!get(key).isEmpty()) {
                config.addProperty(key, get(key));
            }
        }
        JsonObject op = new JsonObject();
        for (String key : List.of("uuid", "discovery_mode", "mac_address", "interface_type", "vendor_name", "software_version",
                "product_description", "link_local_ipv6_address")) {
            if (!get(key).isEmpty()) {
                op.addProperty(key, get(key));
            }
        }
        op.addProperty("password_change", Boolean.parseBoolean(get("password_change")));
        JsonObject response = new JsonObject();
        response.add("config-data", config);
        response.add("operational-data", op);
        return response;
    }

    // ---- SNMP format ----

    private Answer snmp(byte[] data) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(data));
        BER.MutableByte tag = new BER.MutableByte();
        BER.decodeHeader(in, tag);
        int version = BER.decodeInteger(in, tag);
        String community = new String(BER.decodeString(in, tag), StandardCharsets.UTF_8);
        if (version != 1 || !COMMUNITY.equals(community)) {
            return new Answer("snmp version " + version + " community " + community, null, "ignored");
        }
        PDU request = new PDU();
        request.decodeBER(in);
        OID prefix = enterprisePrefix();
        boolean ours = false;
        for (VariableBinding vb : request.getVariableBindings()) {
            if (vb.getOid().startsWith(prefix)) {
                ours = true;
            } else if (vb.getOid().startsWith(ENTERPRISES)) {
                return new Answer("snmp " + PDU.getTypeString(request.getType()), null, "ignored (other enterprise " + vb.getOid() + ")");
            }
        }
        if (!ours) {
            return new Answer("snmp " + PDU.getTypeString(request.getType()), null, "ignored (not enterprise " + get("enterprise") + ")");
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        String result;
        if (request.getType() == PDU.GET) {
            for (VariableBinding vb : request.getVariableBindings()) {
                response.add(new VariableBinding(vb.getOid(), read(vb.getOid())));
            }
            result = "answered";
        } else if (request.getType() == PDU.SET) {
            Variable uuid = request.getVariableBindings().stream().filter(vb -> vb.getOid().equals(object(prefix, "2.1.0")))
                    .map(VariableBinding::getVariable).findFirst().orElse(null);
            if (!(uuid instanceof OctetString) || !get("uuid").equals(new String(((OctetString) uuid).getValue(), StandardCharsets.UTF_8))) {
                return new Answer("snmp SET " + uuid, null, "ignored (not this device)");
            }
            response.addAll(request.getVariableBindings());
            result = write(request.getVariableBindings(), response);
        } else {
            return new Answer("snmp " + PDU.getTypeString(request.getType()), null, "ignored");
        }
        return new Answer("snmp " + PDU.getTypeString(request.getType()), encode(response), result);
    }

    private OID enterprisePrefix() {
        try {
            return new OID(ENTERPRISES.toDottedString() + "." + Long.parseLong(get("enterprise")) + ".16.100");
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("enterprise is not a number: " + get("enterprise"));
        }
    }

    private static OID object(OID prefix, String suffix) {
        return new OID(prefix.toDottedString() + "." + suffix);
    }

    /** The value of one object, noSuchObject for an object the device lacks. */
    private Variable read(OID oid) {
        if (oid.equals(SYS_NAME)) {
            return utf8(get("system_name"));
        }
        OID prefix = enterprisePrefix();
        String suffix = oid.startsWith(prefix) ? new OID(Arrays.copyOfRange(oid.getValue(), prefix.size(), oid.size())).toDottedString() : "";
        switch (suffix) {
            case "1.1.0":
                return new Integer32("read-write".equals(get("discovery_mode")) ? 1 : 2);
            case "1.2.0":
                return new OctetString(macBytes());
            case "1.3.0":
                return get("interface_type").isEmpty() ? Null.noSuchObject : new Integer32(INTERFACE_TYPES.indexOf(get("interface_type")) + 1);
            case "1.4.0":
                return optional("software_version");
            case "1.5.0":
                return optional("product_description");
            case "1.7.0":
                return get("link_local_ipv6_address").isEmpty() ? Null.noSuchObject : new OctetString(ipv6(get("link_local_ipv6_address")));
            case "1.10.0":
                return new Integer32(Boolean.parseBoolean(get("password_change")) ? 1 : 2);
            case "2.1.0":
                return utf8(get("uuid"));
            case "2.2.0":
                return new Integer32(PROTOCOLS.indexOf(get("network_protocol")) + 1);
            case "2.3.0":
            case "2.6.0":
                return new Integer32(1);
            case "2.4.0":
                return new OctetString(ipv4(get("ipv4_address")));
            case "2.5.0":
                return new Gauge32(prefixLength(ipv4(get("ipv4_netmask"))));
            case "2.7.0":
                return new OctetString(ipv4(get("ipv4_gateway")));
            case "2.8.0":
                return new Integer32(1);
            case "2.9.0":
                return new Integer32(Boolean.parseBoolean(get("signaling")) ? 1 : 2);
            default:
                return Null.noSuchObject;
        }
    }

    private Variable optional(String key) {
        return get(key).isEmpty() ? Null.noSuchObject : utf8(get(key));
    }

    /**
     * Checks every binding of a set, then applies all of them or none; fills in the response's
     * error status and index.
     */
    private String write(List<? extends VariableBinding> bindings, PDU response) {
        if ("read-only".equals(get("discovery_mode"))) {
            response.setErrorStatus(PDU.noAccess);
            response.setErrorIndex(1);
            return "refused: device is read-only";
        }
        OID prefix = enterprisePrefix();
        Map<String, String> config = new TreeMap<>();
        for (int i = 0; i < bindings.size(); i++) {
            OID oid = bindings.get(i).getOid();
            Variable v = bindings.get(i).getVariable();
            String suffix = oid.startsWith(prefix) ? new OID(Arrays.copyOfRange(oid.getValue(), prefix.size(), oid.size())).toDottedString() : "";
            int error = PDU.noError;
            if (oid.equals(SYS_NAME)) {
                error = v instanceof OctetString ? put(config, "system_name", new String(((OctetString) v).getValue(), StandardCharsets.UTF_8)) : PDU.wrongType;
            } else {
                switch (suffix) {
                    case "2.1.0":
                        break;
                    case "2.2.0":
                        error = !(v instanceof Integer32) ? PDU.wrongType
                                : v.toInt() < 1 || v.toInt() > 3 ? PDU.wrongValue : put(config, "network_protocol", PROTOCOLS.get(v.toInt() - 1));
                        break;
                    case "2.3.0":
                    case "2.6.0":
                        error = !(v instanceof Integer32) ? PDU.wrongType : v.toInt() != 1 ? PDU.wrongValue : PDU.noError;
                        break;
                    case "2.4.0":
                    case "2.7.0":
                        error = !(v instanceof OctetString) ? PDU.wrongType : ((OctetString) v).length() != 4 ? PDU.wrongLength
                                : put(config, suffix.equals("2.4.0") ? "ipv4_address" : "ipv4_gateway", dotted(((OctetString) v).getValue()));
                        break;
                    case "2.5.0":
                        error = v.getSyntax() != SMIConstants.SYNTAX_GAUGE32 ? PDU.wrongType
                                : v.toLong() > 32 ? PDU.wrongValue : put(config, "ipv4_netmask", dotted(netmask((int) v.toLong())));
                        break;
                    case "2.8.0":
                        error = !(v instanceof Integer32) ? PDU.wrongType : v.toInt() < 1 || v.toInt() > 2 ? PDU.wrongValue : PDU.noError;
                        break;
                    case "2.9.0":
                        error = !(v instanceof Integer32) ? PDU.wrongType
                                : v.toInt() < 1 || v.toInt() > 2 ? PDU.wrongValue : put(config, "signaling", Boolean.toString(v.toInt() == 1));
                        break;
                    default:
                        error = PDU.notWritable;
                }
            }
            if (error != PDU.noError) {
                response.setErrorStatus(error);
                response.setErrorIndex(i + 1);
                return "refused: " + PDU.toErrorStatusText(error) + " at " + oid;
            }
        }
        String error = validate(config);
        if (error != null) {
            response.setErrorStatus(PDU.inconsistentValue);
            response.setErrorIndex(1);
            return "refused: " + error;
        }
        apply(config);
        return "applied " + config;
    }

    private static int put(Map<String, String> config, String key, String value) {
        config.put(key, value);
        return PDU.noError;
    }

    private static byte[] encode(PDU pdu) throws IOException {
        Integer32 version = new Integer32(1);
        OctetString community = new OctetString(COMMUNITY);
        int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        return out.toByteArray();
    }

    // ---- state ----

    private String get(String key) {
        return state.getOrDefault(key, "");
    }

    /** @return null, or what is wrong with the values of a set */
    private String validate(Map<String, String> config) {
        for (Map.Entry<String, String> e : config.entrySet()) {
            String v = e.getValue();
            try {
                switch (e.getKey()) {
                    case "network_protocol":
                        if (!PROTOCOLS.contains(v)) {
                            return "invalid network_protocol: " + v;
                        }
                        break;
                    case "ipv4_address":
                    case "ipv4_gateway":
                        ipv4(v);
                        break;
                    case "ipv4_netmask":
                        prefixLength(ipv4(v));
                        break;
                    case "signaling":
                        if (!v.equals("true") && !v.equals("false")) {
                            return "invalid signaling: " + v;
                        }
                        break;
                    case "system_name":
                        break;
                    default:
                        return "unknown key " + e.getKey();
                }
            } catch (IllegalArgumentException ex) {
                return "invalid " + e.getKey() + ": " + ex.getMessage();
            }
        }
        return null;
    }

    /** Applies checked values and writes the state file, if there is one. */
    private void apply(Map<String, String> config) {
        state.putAll(config);
        if (stateFile != null) {
            Properties p = new Properties();
            p.putAll(state);
            try (Writer w = Files.newBufferedWriter(stateFile, StandardCharsets.UTF_8)) {
                p.store(w, "discovery device stand-in state");
            } catch (IOException ex) {
                System.err.println("state not written: " + ex);
            }
        }
    }

    private static OctetString utf8(String s) {
        return new OctetString(s.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] macBytes() {
        String[] parts = get("mac_address").split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("invalid mac_address: " + get("mac_address"));
        }
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** Parses a dotted quad; no name is looked up. */
    private static byte[] ipv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException(s);
        }
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new IllegalArgumentException(s);
            }
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    private static byte[] ipv6(String s) {
        try {
            InetAddress a = s.contains(":") ? InetAddress.getByName(s) : null; // a literal, not looked up
            if (a instanceof Inet6Address) {
                return a.getAddress();
            }
        } catch (IOException ex) {
            // fall through
        }
        throw new IllegalArgumentException("invalid link_local_ipv6_address: " + s);
    }

    private static String dotted(byte[] b) {
        return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
    }

    private static byte[] netmask(int prefix) {
        long m = prefix == 0 ? 0 : 0xffffffffL << (32 - prefix);
        return new byte[] { (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m };
    }

    private static long number(byte[] ipv4) {
        return ((ipv4[0] & 0xffL) << 24) | ((ipv4[1] & 0xff) << 16) | ((ipv4[2] & 0xff) << 8) | (ipv4[3] & 0xff);
    }

    private static int prefixLength(byte[] mask) {
        long m = number(mask);
        int prefix = Long.bitCount(m);
        if (!Arrays.equals(netmask(prefix), mask)) {
            throw new IllegalArgumentException("not a contiguous netmask: " + dotted(mask));
        }
        return prefix;
    }
}
