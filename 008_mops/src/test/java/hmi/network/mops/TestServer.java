/*
 * Builds a MopsServer over three MIB-backed tables with fixed rows, starts it on loopback, and
 * gives tests the pieces to talk to it. exchange and dataMessage send raw HTTP on a socket, and
 * login obtains a session key. Request plus send build, validate and check a NETCONF-style rpc.
 * MIB and DOC_HELPER are static and shared by every instance, while tables, the server and the
 * message-id counter belong to one instance. Callers construct, optionally set knobs on server,
 * start, connect, and close to stop the server.
 */
package hmi.network.mops;

import static java.nio.charset.StandardCharsets.UTF_8;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.http.HttpMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test peer: a MopsServer on 127.0.0.1 (ephemeral port) over the shipped SNMPv2-MIB, IF-MIB and
 * SNMP-VIEW-BASED-ACM-MIB, with the tables system (one row), ifEntry (ifIndex 1 and 2) and
 * vacmSecurityToGroupEntry (one row, with RowStatus), fresh for each instance.
 */
class TestServer implements AutoCloseable {

    /**
     * Loaded once when the class initializes; table() needs it, and static initialization sets it
     * before any constructor runs.
     */
    static final Mib MIB = loadMib();
    /**
     * Handed to the server and also used by the client-side code here, so both sides serialize,
     * parse and validate with the same helper.
     */
    static final XmlDocHelper DOC_HELPER = new SynchronizedXmlJavaDocHelper();

    final List<MibTable> tables = new ArrayList<>();
    /**
     * Left visible so tests can set fault knobs on it before start or startSecure.
     */
    final MopsServer server;
    /**
     * Zero until start; connect uses it, so connect must come after start.
     */
    private int port;
    /**
     * Shared by every Request of this instance; each one takes the current value and increments
     * it.
     */
    private int messageId;

    /**
     * Rows are built fresh for each instance, so a test that changes a table does not affect
     * another TestServer.
     */
    TestServer() throws Exception {
        tables.add(table("SNMPv2-MIB", "system", "sysDescr=Test device, sysName=switch-1, sysUpTime=4711"));
        tables.add(table("IF-MIB", "ifEntry", "ifIndex=1, ifDescr=Port 1, ifPhysAddress=00:80:63:00:00:01, ifSpeed=100000000",
                "ifIndex=2, ifDescr=Port 2, ifPhysAddress=00:80:63:00:00:02, ifSpeed=1000000000"));
        tables.add(table("SNMP-VIEW-BASED-ACM-MIB", "vacmSecurityToGroupEntry",
                "vacmSecurityModel=3, vacmSecurityName=admin, vacmGroupName=admin, vacmSecurityToGroupStatus=active"));
        server = new MopsServer(tables, DOC_HELPER, MIB);
    }

    /**
     * Reads the three modules from /mibs on the class path in one load call. Any failure is
     * wrapped in IllegalStateException, because a static field initializer cannot throw checked
     * exceptions.
     */
    private static Mib loadMib() {
        try {
            Mib mib = new Mib();
            List<Reader> readers = new ArrayList<>();
            for (String module : new String[] {"SNMPv2-MIB", "IF-MIB", "SNMP-VIEW-BASED-ACM-MIB"}) {
                readers.add(new InputStreamReader(TestServer.class.getResourceAsStream("/mibs/" + module + ".mib"), UTF_8));
            }
            new MibLoader(mib).load(readers.toArray(new Reader[0]));
            return mib;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A table of all columns with rows given as "column=value, ..." in display format.
     */
    private static MibTable table(String module, String row, String... rows) throws Exception {
        MibTable table = new MibTable(MIB, new ObjectName(row, module), null);
        // Each string becomes one row, added in the order given.
        for (String values : rows) {
            // The entry gets no index values up front; index columns such as ifIndex are set from
            // the row text like any other column.
            MibTableEntry entry = table.createTableEntry(new ASN1Class[0]);
            // Pairs are split on ", " and then on the first "=" only, so a value may hold "=" but
            // not ", ". For example, "ifIndex=1" gives column ifIndex and text 1.
            for (String pair : values.split(", ")) {
                String[] nameValue = pair.split("=", 2);
                Syntax syntax = table.getAttribute(nameValue[0]).getSyntax();
                // The text is parsed by the column's own syntax in display-hint and enumeration
                // format, so labels such as active and display-formatted values are accepted as
                // written.
                entry.setValue(nameValue[0], syntax.convertString2ASN1Object(nameValue[1], Syntax.Format.displayHintAndEnumFormat, null));
            }
            table.addEntry(entry);
        }
        return table;
    }

    MibTable table(String name) {
        // Returns the first table with that name and throws NoSuchElementException when none
        // matches.
        return tables.stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    TestServer start() throws IOException {
        // Keeps the port the server reports so connect can reach it, and returns this so
        // construction and start can chain.
        port = server.start(50, InetAddress.getLoopbackAddress());
        return this;
    }

    int port() {
        return port;
    }

    Socket connect() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Reads time out after 10 seconds, so a server that never answers fails the test instead
        // of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    @Override
    public void close() {
        // Tests rely on try-with-resources to reach this even after a failed assertion.
        server.stop();
    }

    /** Sends one request on the socket and reads the response. */
    static HttpMessage exchange(Socket socket, HttpMessage request) throws IOException {
        // Writes and flushes the whole request before reading, since the reply is read from the
        // same stream as one message.
        socket.getOutputStream().write(request.getCompleteMsg());
        socket.getOutputStream().flush();
        return new HttpMessage(socket.getInputStream());
    }

    /** A POST to /mops_data with the session key, as the MOPS client sends it. */
    static HttpMessage dataMessage(String body, String sessionKey) {
        // With a null session key no authorization header is set; the TLS test uses this to get an
        // unauthorized reply.
        HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_data");
        msg.setContent(body.getBytes(UTF_8));
        msg.setRequestProperty("content-type", "application/xml");
        if (sessionKey != null) {
            // The key follows the word "Mops" and a space in the header value.
            msg.setRequestProperty("authorization", "Mops " + sessionKey);
        }
        return msg;
    }

    /** Logs in as admin/private in XML and returns the session key. */
    static String login(Socket socket) throws Exception {
        // The same XML codec builds the login message and parses the reply, so request and answer
        // use one format.
        MopsAuthenticator codec = AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.XML, DOC_HELPER);
        HttpMessage reply = exchange(socket, new MopsAuthenticatorMessageGenerator(codec).buildLoginMsg("admin", "private", "test"));
        // The key returned here is what dataMessage and send take as sessionKey.
        return codec.parseLoginOk(new String(reply.getContentData(), UTF_8)).getSessionKey();
    }

    /**
     * A request document as the MOPS client writes it (010 SQLMopsDataProvider.writeHeader).
     */
    final class Request {

        final Document doc = DOC_HELPER.createDocument();
        final MopsElementUtils u = new MopsElementUtils(null, doc);
        /**
         * Taken at construction, so ids follow the order in which Requests are created, not the
         * order they are sent; the first of an instance gets 0.
         */
        final int id = messageId++;
        final Element mibData;

        /**
         * A set request becomes edit-config, otherwise get-config with a running-config source.
         * Both end in an empty MIBData element that node() fills.
         */
        Request(boolean set) {
            Element rpc = MopsUtils.addElement(doc, doc, "rpc");
            // Namespace declarations are set in the xmlns namespace so the serialized document
            // carries them as real declarations.
            rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:ietf:params:xml:ns:netconf:base:1.0");
            rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            rpc.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "urn:x-mops:1.0 ../mops.xsd");
            rpc.setAttribute("message-id", Integer.toString(id));
            Element mibOp = MopsUtils.addMopsElement(doc, rpc, "mibOperation");
            Element operation = MopsUtils.addMopsElement(doc, mibOp, set ? "edit-config" : "get-config");
            if (!set) {
                Element source = MopsUtils.addMopsElement(doc, operation, "source");
                MopsUtils.addMopsElement(doc, source, "running-config");
            }
            mibData = MopsUtils.addMopsElement(doc, operation, "MIBData");
        }

        Element node(String module, String name) {
            // createMib's result for the module under MIBData becomes the parent of the new node.
            return u.createNode(name, u.createMib(module, mibData));
        }

        String text() throws Exception {
            String text = DOC_HELPER.transformToString(doc);
            // Validation against the MOPS schema happens before sending, so a wrongly built
            // request fails here rather than at the server.
            DOC_HELPER.validate(text, MopsConstants.MOPS_SCHEMA);
            return text;
        }
    }

    /** Sends the request with the key, checks status 200 and a valid reply, and parses it. */
    Document send(Socket socket, Request request, String sessionKey) throws Exception {
        HttpMessage reply = exchange(socket, dataMessage(request.text(), sessionKey));
        // Any status other than 200 ends the call, with the status in the message.
        if (reply.getStatusCode() != HttpMessage.StatusCode.ST_SUCCESS_OK) {
            throw new IllegalStateException("status " + reply.getStatusCode());
        }
        String text = new String(reply.getContentData(), UTF_8);
        DOC_HELPER.validate(text, MopsConstants.MOPS_SCHEMA);
        Document doc = DOC_HELPER.parseDocument(text);
        Element rpcReply = (Element) doc.getElementsByTagName("rpc-reply").item(0);
        // The reply must carry the request's message-id; a mismatch means the reply answers
        // another request on the connection.
        if (!Integer.toString(request.id).equals(rpcReply.getAttribute("message-id"))) {
            throw new IllegalStateException("message-id " + rpcReply.getAttribute("message-id"));
        }
        return doc;
    }
}
