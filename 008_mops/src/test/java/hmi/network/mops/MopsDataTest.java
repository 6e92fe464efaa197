/*
 * Exercises /mops_data get-config and edit-config the way the MOPS client writes and reads them.
 * Each test logs in once in start and sends every request over one socket with that session key.
 * Requests are built through TestServer.Request, where node adds a module's node element and u
 * adds the Get, Set and Attribute children. server.send returns the reply as a DOM Document, which
 * entries and okCount flatten. Writes are then checked directly in server.table, not through
 * another read.
 */
package hmi.network.mops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.http.HttpMessage;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTableEntry;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * /mops_data as the MOPS client (010 SQLMopsDataProvider) writes and reads it.
 */
class MopsDataTest {

    private TestServer server;
    private Socket socket;
    private String key;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer().start();
        socket = server.connect();
        // The key from a real login makes every later request pass the authenticator.
        key = TestServer.login(socket);
    }

    @AfterEach
    void stop() throws Exception {
        socket.close();
        server.close();
    }

    /** The Attribute texts of each Entry, "name=value" or "name!error". */
    private static List<List<String>> entries(Document reply) {
        List<List<String>> rows = new ArrayList<>();
        // getElementsByTagName matches the tag name as written and returns every descendant Entry
        // in document order, so the rows of all Nodes come out as one flat list in the order they
        // were sent.
        NodeList entries = reply.getDocumentElement().getElementsByTagName("Entry");
        for (int i = 0; i < entries.getLength(); i++) {
            List<String> row = new ArrayList<>();
            NodeList attributes = ((Element) entries.item(i)).getElementsByTagName("Attribute");
            for (int j = 0; j < attributes.getLength(); j++) {
                Element a = (Element) attributes.item(j);
                // For example, an Attribute named sysBogus with error="noSuchName" becomes
                // "sysBogus!noSuchName", and one without an error attribute becomes its name, '='
                // and its text.
                row.add(a.getAttribute("name") + (a.hasAttribute("error") ? "!" + a.getAttribute("error") : "=" + a.getTextContent()));
            }
            rows.add(row);
        }
        return rows;
    }

    private static int okCount(Document reply) {
        // Counts ok elements anywhere in the reply: the tests expect 1 for an accepted edit and 0
        // for a refused one.
        return reply.getDocumentElement().getElementsByTagName("ok").getLength();
    }

    @Test
    void getConfigReturnsTableRowsAndScalarGroup() throws Exception {
        TestServer.Request get = server.new Request(false);
        Element ifEntry = get.node("IF-MIB", "ifEntry");
        get.u.createGet(new ObjectName("ifIndex"), ifEntry);
        get.u.createGet(new ObjectName("ifDescr"), ifEntry);
        get.u.createGet(new ObjectName("ifPhysAddress"), ifEntry);
        Element system = get.node("SNMPv2-MIB", "system");
        get.u.createGet(new ObjectName("sysName"), system);
        get.u.createGet(new ObjectName("sysLocation"), system);
        // sysBogus is not a column of the group, and the read still succeeds but reports it as
        // noSuchName, while sysLocation, which has no value, comes back as noSuchInstance.
        get.u.createGet(new ObjectName("sysBogus"), system);

        Document reply = server.send(socket, get, key);
        assertEquals(List.of(
                List.of("ifIndex=1", "ifDescr=50:6f:72:74:20:31", "ifPhysAddress=00:80:63:00:00:01"),
                List.of("ifIndex=2", "ifDescr=50:6f:72:74:20:32", "ifPhysAddress=00:80:63:00:00:02"),
                List.of("sysName=73:77:69:74:63:68:2d:31", "sysLocation!noSuchInstance", "sysBogus!noSuchName")), entries(reply));
        // The Node element's parent carries the module name, so the reply nests Node inside its
        // module.
        Element node = (Element) reply.getElementsByTagName("Node").item(0);
        assertEquals("IF-MIB", ((Element) node.getParentNode()).getAttribute("name"));
        assertEquals("ifEntry", node.getAttribute("name"));
    }

    /** An edit of the vacmSecurityToGroupEntry row (3, "operator"); group null sets no group. */
    private TestServer.Request groupRow(String rowStatus, String group) {
        TestServer.Request request = server.new Request(true);
        Element row = request.node("SNMP-VIEW-BASED-ACM-MIB", "vacmSecurityToGroupEntry");
        // Index holds the index columns as Attribute elements, naming the row (3, "operator") that
        // the edit addresses.
        Element index = MopsUtils.addMopsElement(request.doc, row, "Index");
        request.u.createAttribute("vacmSecurityModel", index, "3");
        request.u.createAttribute("vacmSecurityName", index, "operator");
        if (group != null) {
            request.u.createSet("vacmGroupName", row, group);
        }
        // The RowStatus Set is appended after any other Set: 4 (createAndGo) creates the row and 6
        // (destroy) removes it.
        MopsUtils.addMopsElement(request.doc, "vacmSecurityToGroupStatus", row, "Set").setTextContent(rowStatus);
        return request;
    }

    @Test
    void editConfigSetsValueAndCreatesAndDestroysRow() throws Exception {
        TestServer.Request set = server.new Request(true);
        set.u.createSet("sysName", set.node("SNMPv2-MIB", "system"), "core-2");
        Element ifEntry = set.node("IF-MIB", "ifEntry");
        // ifIndex 2 addresses the second row, which is entry 1 in the table.
        set.u.createAttribute("ifIndex", MopsUtils.addMopsElement(set.doc, ifEntry, "Index"), "2");
        set.u.createSet("ifAdminStatus", ifEntry, "2");
        // Both Sets, in two different nodes, are answered by a single ok.
        assertEquals(1, okCount(server.send(socket, set, key)));
        assertEquals(OctetString.valueOf("core-2"), server.table("system").getEntryAt(0).getValue("sysName"));
        assertEquals(Integer32.valueOf(2), server.table("ifEntry").getEntryAt(1).getValue("ifAdminStatus"));

        // An INSERT: index under Index, other columns as Set, the RowStatus Set (createAndGo) last.
        assertEquals(1, okCount(server.send(socket, groupRow("4", "ops"), key)));
        // The new row follows the one row the table already holds, and the storage type is filled
        // in although the request never set it.
        MibTableEntry created = server.table("vacmSecurityToGroupEntry").getEntryAt(1);
        assertEquals(OctetString.valueOf("operator"), created.getValue("vacmSecurityName"));
        assertEquals(Integer32.valueOf(1), created.getValue("vacmSecurityToGroupStatus"));
        assertEquals(Integer32.valueOf(3), created.getValue("vacmSecurityToGroupStorageType"));

        // Creating it again is refused and changes nothing.
        Document again = server.send(socket, groupRow("4", "ops"), key);
        // A duplicate create is refused as a whole: there is no ok and the row count stays at 2.
        assertEquals(0, okCount(again));
        assertEquals(2, server.table("vacmSecurityToGroupEntry").getEntryList().size());

        // A DELETE: the RowStatus Set to destroy.
        assertEquals(1, okCount(server.send(socket, groupRow("6", null), key)));
        assertEquals(1, server.table("vacmSecurityToGroupEntry").getEntryList().size());
    }

    @Test
    void unknownAttributeGivesErrorAndWritesNothing() throws Exception {
        TestServer.Request set = server.new Request(true);
        Element system = set.node("SNMPv2-MIB", "system");
        // sysLocation is writable on its own, yet it stays unset because the other two Sets in the
        // same edit fail.
        set.u.createSet("sysLocation", system, "lab");
        set.u.createSet("sysBogus", system, "1");
        set.u.createSet("sysDescr", system, "read-only");
        Document reply = server.send(socket, set, key);

        assertEquals(0, okCount(reply));
        NodeList attributes = reply.getDocumentElement().getElementsByTagName("Attribute");
        // Only the two failing Sets are reported, in the order they were sent; the valid
        // sysLocation gets no Attribute element.
        assertEquals(2, attributes.getLength());
        assertEquals("sysBogus", ((Element) attributes.item(0)).getAttribute("name"));
        assertEquals("noSuchName", ((Element) attributes.item(0)).getAttribute("error"));
        assertEquals("notWritable", ((Element) attributes.item(1)).getAttribute("error"));
        assertNull(server.table("system").getEntryAt(0).getValue("sysLocation"));
    }

    @Test
    void dataWithoutSessionKeyIsUnauthorized() throws Exception {
        TestServer.Request get = server.new Request(false);
        get.u.createGet(new ObjectName("sysName"), get.node("SNMPv2-MIB", "system"));
        HttpMessage reply = TestServer.exchange(socket, TestServer.dataMessage(get.text(), null));
        // Without a key the reply also carries the WWW-Authenticate challenge, and an unknown key
        // is refused the same way.
        assertEquals(HttpMessage.StatusCode.CT_UNAUTHORIZED, reply.getStatusCode());
        assertEquals("Mops realm=mops", reply.getRequestProperty("WWW-Authenticate"));
        assertEquals(HttpMessage.StatusCode.CT_UNAUTHORIZED,
                TestServer.exchange(socket, TestServer.dataMessage(get.text(), "no-such-key")).getStatusCode());
    }
}
