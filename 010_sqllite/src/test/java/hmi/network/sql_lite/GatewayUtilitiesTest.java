package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The gateway framing (4-byte big-endian length + UTF-8) and the XML table form.
 */
class GatewayUtilitiesTest {

    @Test
    void framesRoundTrip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GatewayUtilities.sendMsg(out, "jdbc:snmp:udp://127.0.0.1:161");
        GatewayUtilities.sendMsg(out, "");
        GatewayUtilities.sendMsg(out, "select ifDescr from ifEntry where ifDescr = 'Größe'");

        byte[] bytes = out.toByteArray();
        assertArrayEquals(new byte[] {0, 0, 0, 29}, Arrays.copyOf(bytes, 4));
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals("jdbc:snmp:udp://127.0.0.1:161", GatewayUtilities.readMsg(in));
        assertEquals("", GatewayUtilities.readMsg(in));
        assertEquals("select ifDescr from ifEntry where ifDescr = 'Größe'", GatewayUtilities.readMsg(in));
        assertThrows(EOFException.class, () -> GatewayUtilities.readMsg(in));
    }

    @Test
    void rejectsBrokenFrames() {
        assertThrows(EOFException.class, () -> GatewayUtilities.readMsg(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 'a', 'b'})));
        assertThrows(IOException.class, () -> GatewayUtilities.readMsg(new ByteArrayInputStream(new byte[] {(byte) 0xff, 0, 0, 0})));
    }

    @Test
    void readsTables() throws Exception {
        Element table = (Element) new XmlJavaDocHelper().parseDocument("<result><table>"
                + "<column name=\"ifIndex\" type=\"INTEGER\"/><column name=\"ifDescr\"/><column name=\"mac\" type=\"VARBINARY\"/>"
                + "<row><value>1</value><value>port 1</value><value>00a0ff</value></row>"
                + "<row><value>2</value><value null=\"true\"/><value></value></row>"
                + "</table></result>").getDocumentElement().getElementsByTagName("table").item(0);

        NavigableResultSet rs = new GatewayUtilities.NavigableResultSetProxy(table);

        assertEquals(3, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals(Integer.valueOf(1), rs.getInt("ifIndex"));
        assertEquals("port 1", rs.getString("ifDescr"));
        assertArrayEquals(new byte[] {0, (byte) 0xa0, (byte) 0xff}, rs.getBytes("mac"));
        assertTrue(rs.next());
        assertEquals(Integer.valueOf(2), rs.getInt("ifIndex"));
        assertNull(rs.getObject("ifDescr", Object.class));
        assertFalse(rs.next());
    }

    @Test
    void rejectsBadTables() throws Exception {
        XmlJavaDocHelper xml = new XmlJavaDocHelper();
        Element wrongCount = xml.parseDocument("<table><column name=\"a\"/><row><value>1</value><value>2</value></row></table>").getDocumentElement();
        Element wrongType = xml.parseDocument("<table><column name=\"a\" type=\"INTEGER\"/><row><value>x</value></row></table>").getDocumentElement();

        assertThrows(SQLException.class, () -> new GatewayUtilities.NavigableResultSetProxy(wrongCount));
        assertThrows(SQLException.class, () -> new GatewayUtilities.NavigableResultSetProxy(wrongType));
    }
}
