/*
 * SQL gateway stand-in. The gateway server that the SQL engine's SQLSyncGatewayDataProvider
 * talks to (connection property gatewayHost=HOST:PORT) cannot be had on this machine, so this
 * small TCP server plays it: it reads the framing GatewayUtilities (010) defines, opens the
 * device URL it is sent with the project's own SQL engine (MibConnection), runs the statements it
 * receives against the device and answers with the XML tables and update counts the provider
 * reads. It is a test peer, not part of the product.
 *
 * The stubs module cannot depend on 010 at build time (010's tests depend on stubs), so the
 * engine is reached through reflection: run this with 010's jar and its libraries on the class
 * path.
 */
package stubs.gateway;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts the SQL gateway stand-in on 127.0.0.1.
 *
 * <pre>
 * java -cp 'stubs.jar:stubs/lib/*:010_sqllite.jar:010_sqllite/lib/*' stubs.gateway.SqlGateway [--port N]
 * </pre>
 *
 * {@code --port}: TCP port, default 5000; 0 picks a free one.
 * <p>
 * Per connection: every message is a 4-byte big-endian length and that many bytes of UTF-8 text.
 * The first message is the database URL ({@code jdbc:snmp:...} or {@code jdbc:mops:...}), for
 * other than MOPS URLs the second is the SMI text of the MIB modules (loaded into the
 * connection's Mib); then each message holds statements separated by ";", all queries (starting
 * with {@code select}) or all data manipulation, and gets one reply:
 *
 * <pre>
 * &lt;result&gt;&lt;table&gt;&lt;column name="sysName" type="VARCHAR"/&gt;&lt;row&gt;&lt;value&gt;sw1&lt;/value&gt;&lt;/row&gt;&lt;/table&gt;&lt;/result&gt;
 * &lt;result&gt;&lt;updateCount&gt;1&lt;/updateCount&gt;&lt;/result&gt;
 * </pre>
 *
 * one table per query, one count per statement. A column's type follows its values' Java class:
 * INTEGER, BIGINT, DECIMAL, BOOLEAN, VARBINARY (hexadecimal), TIMESTAMP, DATE, else VARCHAR (the
 * value's text); a null value is {@code <value null="true"/>}. When the device cannot be opened or
 * a statement fails, the reply is plain text with the error, which the provider reports as an
 * SQLException.
 */
public final class SqlGateway {

    private static final Logger LOGGER = Logger.getLogger(SqlGateway.class.getName());

    private static final String ENGINE = "hmi.network.sql_lite.";

    private final ServerSocket server;

    private final XmlDocHelper xml = new SynchronizedXmlJavaDocHelper();

    private SqlGateway(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("SQL gateway on 127.0.0.1:" + start(args).getPort());
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in with the arguments of {@link #main}; it serves until {@link #stop()}.
     */
    public static SqlGateway start(String... args) throws IOException {
        int port = 5000;
        if (args.length == 2 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
        } else if (args.length != 0) {
            throw new IllegalArgumentException("usage: SqlGateway [--port N]");
        }
        SqlGateway gateway = new SqlGateway(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(gateway::accept, "sql-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
        return gateway;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "sql-gateway-" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Gateway stopped", e);
            }
        }
    }

    /** One client: its device connection, then statements until the client closes. */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String url = readMsg(in);
            Mib mib = new Mib();
            Object connection = null;
            String failure = null;
            try {
                String mibText = url.contains(":mops:") ? "" : readMsg(in);
                if (!mibText.isBlank()) {
                    new MibLoader(mib).load(new Reader[] {new StringReader(mibText)});
                }
                Map<String, Object> info = new HashMap<>();
                info.put("mib", mib);
                connection = engine("MibConnection", "getConnection", String.class, AuthenticationScheme.class, Map.class)
                        .invoke(null, url, new AuthenticationScheme(), info);
            } catch (Exception e) {
                failure = "Gateway cannot open " + url + ": " + message(e);
            }
            try {
                while (true) {
                    String sql;
                    try {
                        sql = readMsg(in);
                    } catch (EOFException e) {
                        return;
                    }
                    String reply = failure;
                    if (reply == null) {
                        try {
                            reply = run(connection, sql);
                        } catch (Exception e) {
                            reply = "Gateway: " + message(e);
                        }
                    }
                    sendMsg(out, reply);
                }
            } finally {
                if (connection != null) {
                    engine("MibConnection", "close").invoke(connection);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Gateway client failed", e);
        }
    }

    /** Runs the statements of one message and builds its XML reply. */
    private String run(Object connection, String sql) throws Exception {
        Object statement = engine("MibConnection", "createStatement").invoke(connection);
        Document doc = xml.createDocument();
        Element result = doc.createElement("result");
        doc.appendChild(result);
        if (sql.stripLeading().regionMatches(true, 0, "select", 0, 6)) {
            for (Object resultSet : (List<?>) engine("MibStatement", "executeQuery", String.class).invoke(statement, sql)) {
                result.appendChild(table(doc, resultSet));
            }
        } else {
            for (Object count : (List<?>) engine("MibStatement", "execute", String.class).invoke(statement, sql)) {
                result.appendChild(doc.createElement("updateCount")).setTextContent(String.valueOf(count));
            }
        }
        return xml.transformToString(doc);
    }

    /** A NavigableResultSet as a table element. */
    private static Element table(Document doc, Object resultSet) throws Exception {
        Object metaData = engine("NavigableResultSet", "getMetaData").invoke(resultSet);
        int columns = (Integer) engine("ResultMetaData", "getColumnCount").invoke(metaData);
        List<Object[]> rows = new ArrayList<>();
        while ((Boolean) engine("NavigableResultSet", "next").invoke(resultSet)) {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = engine("NavigableResultSet", "getObject", int.class, Class.class).invoke(resultSet, i + 1, Object.class);
            }
            rows.add(row);
        }
        Element table = doc.createElement("table");
        for (int i = 0; i < columns; i++) {
            Element column = (Element) table.appendChild(doc.createElement("column"));
            column.setAttribute("name", (String) engine("ResultMetaData", "getColumnLabel", int.class).invoke(metaData, i + 1));
            final int col = i;
            column.setAttribute("type", typeOf(rows.stream().map(r -> r[col]).filter(v -> v != null).findFirst().orElse(null)));
        }
        for (Object[] row : rows) {
            Element rowElement = (Element) table.appendChild(doc.createElement("row"));
            for (Object value : row) {
                Element valueElement = (Element) rowElement.appendChild(doc.createElement("value"));
                if (value == null) {
                    valueElement.setAttribute("null", "true");
                } else {
                    valueElement.setTextContent(value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value.toString());
                }
            }
        }
        return table;
    }

    private static String typeOf(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "INTEGER";
        } else if (value instanceof Long) {
            return "BIGINT";
        } else if (value instanceof BigDecimal || value instanceof BigInteger) {
            return "DECIMAL";
        } else if (value instanceof Boolean) {
            return "BOOLEAN";
        } else if (value instanceof byte[]) {
            return "VARBINARY";
        } else if (value instanceof Timestamp) {
            return "TIMESTAMP";
        }
        return value instanceof Date ? "DATE" : "VARCHAR";
    }

    /** A public method of a public engine type (hmi.network.sql_lite). */
    private static Invoker engine(String type, String name, Class<?>... parameters) throws ReflectiveOperationException {
        Method method = Class.forName(ENGINE + type).getMethod(name, parameters);
        return (target, args) -> {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        };
    }

    private interface Invoker {
        Object invoke(Object target, Object... args) throws Exception;
    }

    private static String message(Exception e) {
        Throwable cause = e;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /** A message of the framing: 4-byte big-endian length, UTF-8 text. */
    static String readMsg(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > 64 * 1024 * 1024) {
            throw new IOException("Invalid message length " + length);
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    static void sendMsg(OutputStream out, String msg) throws IOException {
        byte[] payload = msg.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }
}
