package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The wire format between {@link SQLSyncGatewayDataProvider} and a gateway server.
 * <p>
 * <b>Framing.</b> Every message is a 4-byte big-endian length (the number of payload bytes, 0 to
 * {@value #MAX_MESSAGE_LENGTH}) followed by the payload, UTF-8 text. The client sends the database
 * URL, then (not for MOPS URLs) the MIB text, then per call the {@code ;}-joined statements; the
 * server answers each call with one XML message.
 * <p>
 * <b>Replies.</b> The root element is free; the client reads, at any depth, the {@code updateCount}
 * elements of a DML reply (text: the count) and the {@code table} elements of a query reply, one
 * per result, in this form:
 *
 * <pre>
 * &lt;table&gt;
 *   &lt;column name="ifIndex" type="INTEGER"/&gt;      one per column, in order
 *   &lt;column name="ifDescr"/&gt;
 *   &lt;row&gt;                                       one per row
 *     &lt;value&gt;1&lt;/value&gt;                          one per column, in column order
 *     &lt;value null="true"/&gt;
 *   &lt;/row&gt;
 * &lt;/table&gt;
 * </pre>
 *
 * A column type is a {@link JDBCType} name, VARCHAR when absent. Values are read as: INTEGER,
 * SMALLINT, TINYINT: Integer; BIGINT: Long; NUMERIC, DECIMAL: BigDecimal; BOOLEAN, BIT: Boolean;
 * BINARY, VARBINARY: hexadecimal text to byte[]; TIMESTAMP: {@link Timestamp#valueOf(String)};
 * DATE: {@link Date#valueOf(String)}; any other type: the text as String.
 */
@GwtIncompatible
public final class GatewayUtilities {

    /** The longest payload accepted, in bytes (64 MiB). */
    public static final int MAX_MESSAGE_LENGTH = 64 * 1024 * 1024;

    private GatewayUtilities() {
    }

    /**
     * Writes one message and flushes the stream.
     *
     * @throws IOException when writing fails or the text is longer than the limit
     */
    public static void sendMsg(OutputStream out, String msg) throws IOException {
        byte[] payload = msg.getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_MESSAGE_LENGTH) {
            throw new IOException("Message of " + payload.length + " bytes exceeds " + MAX_MESSAGE_LENGTH);
        }
        out.write(ByteBuffer.allocate(4).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    /**
     * Reads one message, blocking until it is complete.
     *
     * @throws EOFException when the stream ends before or within the message
     * @throws IOException when reading fails or the length is out of range
     */
    public static String readMsg(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > MAX_MESSAGE_LENGTH) {
            throw new IOException("Invalid message length " + length);
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    /**
     * A result set read from a {@code table} element of a gateway reply (format in
     * {@link GatewayUtilities}).
     */
    static class NavigableResultSetProxy extends NavigableResultSetImpl {

        /**
         * @throws SQLException when a column has no name or an unknown type, a row has another
         *         number of values than there are columns, or a value does not fit its type
         */
        NavigableResultSetProxy(Element table) throws SQLException {
            super(readColumns(table));
            int columnCount = getMetaData().getColumnCount();
            for (Element row : children(table, "row")) {
                List<Element> values = children(row, "value");
                if (values.size() != columnCount) {
                    throw new SQLException("Gateway row has " + values.size() + " values for " + columnCount + " columns");
                }
                NavigableResultSetImpl.EntryImpl entry = createAndAddEntry();
                for (int i = 0; i < columnCount; i++) {
                    entry.setValue(i + 1, readValue(values.get(i), getMetaData().getColumnType(i + 1)));
                }
            }
        }

        private static List<Attribute> readColumns(Element table) throws SQLException {
            List<Attribute> columns = new ArrayList<>();
            for (Element column : children(table, "column")) {
                String name = column.getAttribute("name");
                if (name.isEmpty()) {
                    throw new SQLException("Gateway column without name");
                }
                int type = Types.VARCHAR;
                if (column.hasAttribute("type")) {
                    try {
                        type = JDBCType.valueOf(column.getAttribute("type")).getVendorTypeNumber();
                    } catch (IllegalArgumentException ex) {
                        throw new SQLException("Unknown gateway column type: " + column.getAttribute("type"), ex);
                    }
                }
                columns.add(new Attribute(name).setType(type));
            }
            return columns;
        }

        private static Object readValue(Element value, int type) throws SQLException {
            if (Boolean.parseBoolean(value.getAttribute("null"))) {
                return null;
            }
            String text = value.getTextContent();
            try {
                switch (type) {
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.TINYINT:
                        return Integer.valueOf(text.trim());
                    case Types.BIGINT:
                        return Long.valueOf(text.trim());
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        return new BigDecimal(text.trim());
                    case Types.BOOLEAN:
                    case Types.BIT:
                        return Boolean.valueOf(text.trim());
                    case Types.BINARY:
                    case Types.VARBINARY:
                        return hexToBytes(text.trim());
                    case Types.TIMESTAMP:
                        return Timestamp.valueOf(text.trim());
                    case Types.DATE:
                        return Date.valueOf(text.trim());
                    default:
                        return text;
                }
            } catch (IllegalArgumentException ex) {
                throw new SQLException("Gateway value does not fit its column type: " + text, ex);
            }
        }

        private static byte[] hexToBytes(String hex) {
            if (hex.length() % 2 != 0) {
                throw new IllegalArgumentException("odd number of hex digits");
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }

        private static List<Element> children(Element parent, String name) {
            List<Element> result = new ArrayList<>();
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String localName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                    if (localName.equals(name)) {
                        result.add((Element) child);
                    }
                }
            }
            return result;
        }
    }
}
