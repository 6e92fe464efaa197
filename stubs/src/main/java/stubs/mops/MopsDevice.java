/*
 * MOPS device stand-in. A device that speaks MOPS (MIB tables over HTTP: /mibs.xml, /mops_login,
 * /mops_data, /mops_logout) cannot be had on this machine, so this launcher plays one: it starts
 * the project's own MopsServer (008) on 127.0.0.1 with MIB modules and table rows read from
 * files. It is a test peer for the back end's MOPS jobs, not part of the product.
 */
package stubs.mops;

import hmi.dom.base.SynchronizedXmlJavaDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibLoader;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mops.MopsServer;
import hmi.network.mops.MopsServerAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts a MOPS device stand-in on 127.0.0.1.
 *
 * <pre>
 * java stubs.mops.MopsDevice [--port N] [--user NAME] [--password PW] [--mib MODULE]... [--rows FILE]...
 * </pre>
 *
 * <ul>
 * <li>{@code --port}: TCP port, default 8080; 0 picks a free one.</li>
 * <li>{@code --user}, {@code --password}: the one account of the device, default admin / private.</li>
 * <li>{@code --mib}: a MIB module to serve, repeatable: a file with SMI text, a class-path resource
 * starting with '/', or the name of a module shipped with 007 (SNMPv2-MIB, IF-MIB, MAU-MIB,
 * LLDP-MIB, ...). Default: SNMPv2-MIB, IF-MIB, MAU-MIB, LLDP-MIB and the stand-in's
 * /stubs/mops/STUB-DEVICE-MGMT-MIB.mib.</li>
 * <li>{@code --rows}: a row file (below), a file or a class-path resource, repeatable. Default: the
 * sample device /stubs/mops/device.rows.</li>
 * </ul>
 *
 * Every conceptual row and scalar group of the modules becomes a table, empty unless a row file
 * fills it; clients may add and remove rows through RowStatus. CLI script and firmware uploads
 * to upload.html are answered as {@link UploadPage} describes.
 * <p>
 * Row file: UTF-8 text, one row per line; blank lines and lines starting with '#' are skipped.
 *
 * <pre>
 * &lt;table&gt; &lt;column&gt;=&lt;value&gt;; &lt;column&gt;=&lt;value&gt;; ...
 * ifEntry ifIndex=1; ifDescr=Port 1/1; ifType=ethernetCsmacd; ifPhysAddress=02:00:00:00:01:01
 * </pre>
 *
 * The table is the conceptual row or scalar group ("ifEntry", "system"), optionally with its
 * module ("IF-MIB.ifEntry"). Each row names its index columns, also those of an augmented or
 * outer table (ifIndex in ifXEntry). Values are trimmed and written in the display format of the
 * column's syntax: enum labels or numbers, the DISPLAY-HINT form (DisplayString text, MAC
 * addresses "02:00:00:00:01:01"), dotted OIDs and IP addresses, and hex octets separated by ':'
 * for strings without hint; a value in double quotes stands for the UTF-8 octets of its text.
 * A value cannot contain ';'. A scalar group has one line.
 */
public final class MopsDevice
{
    private static final Logger LOGGER = Logger.getLogger(MopsDevice.class.getName());

    private static final String[] DEFAULT_MIBS = { "SNMPv2-MIB", "IF-MIB", "MAU-MIB", "LLDP-MIB", "/stubs/mops/STUB-DEVICE-MGMT-MIB.mib" };
    private static final String DEFAULT_ROWS = "/stubs/mops/device.rows";

    private final MopsServer server;
    private final int port;

    private MopsDevice(MopsServer server, int port)
    {
        this.server = server;
        this.port = port;
    }

    public static void main(String[] args)
    {
        try
        {
            MopsDevice device = start(args);
            System.out.println("MOPS device stand-in listening on http://127.0.0.1:" + device.getPort());
        }
        catch (IllegalArgumentException ex)
        {
            System.err.println(ex.getMessage());
            System.err.println("usage: MopsDevice [--port N] [--user NAME] [--password PW] [--mib MODULE]... [--rows FILE]...");
            System.exit(2);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "MOPS device stand-in not started", ex);
            System.exit(1);
        }
    }

    /**
     * Loads the modules and rows and starts the server; the arguments are those of main.
     *
     * @throws IllegalArgumentException for a bad argument or row
     */
    public static MopsDevice start(String... args) throws Exception
    {
        int port = 8080;
        String user = "admin";
        String password = "private";
        List<String> mibs = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < args.length; i++)
        {
            String option = args[i];
            if (i + 1 >= args.length)
            {
                throw new IllegalArgumentException("missing value of " + option);
            }
            String value = args[++i];
            switch (option)
            {
            case "--port":
                port = Integer.parseInt(value);
                break;
            case "--user":
                user = value;
                break;
            case "--password":
                password = value;
                break;
            case "--mib":
                mibs.add(value);
                break;
            case "--rows":
                rows.add(value);
                break;
            default:
                throw new IllegalArgumentException("unknown argument " + option);
            }
        }
        Mib mib = new Mib();
        List<Reader> readers = new ArrayList<>();
        for (String module : mibs.isEmpty() ? List.of(DEFAULT_MIBS) : mibs)
        {
            readers.add(open(module, "/mibs/" + module + ".mib"));
        }
        new MibLoader(mib).load(readers.toArray(new Reader[0]));

        List<MibTable> tables = new CopyOnWriteArrayList<>();
        for (MibAttribute node : mib.getAccessibleNodes())
        {
            try
            {
                tables.add(new MibTable(mib, node.getFullyQualifiedName2(), null));
            }
            catch (RuntimeException ex)
            {
                LOGGER.log(Level.WARNING, "No table for " + node.getName(), ex);
            }
        }
        for (String file : rows.isEmpty() ? List.of(DEFAULT_ROWS) : rows)
        {
            readRows(file, tables);
        }

        MopsServer server = new MopsServer(tables, new SynchronizedXmlJavaDocHelper(), mib);
        MopsServerAuthenticator.Accounts accounts = new MopsServerAuthenticator.Accounts(user, password);
        server.setServerAuthenticator(() -> new MopsServerAuthenticator(accounts));
        server.setOnNewWorkerHandler(channel -> channel.addPreProcessor(new UploadPage(accounts, tables)));
        return new MopsDevice(server, server.start(port, 50, InetAddress.getLoopbackAddress()));
    }

    public int getPort()
    {
        return port;
    }

    public void stop()
    {
        server.stop();
    }

    /**
     * Opens a file, else the class-path resource of that name, else the fallback resource.
     */
    private static Reader open(String name, String fallback) throws IOException
    {
        if (Files.isRegularFile(Path.of(name)))
        {
            return Files.newBufferedReader(Path.of(name), StandardCharsets.UTF_8);
        }
        InputStream in = MopsDevice.class.getResourceAsStream(name.startsWith("/") ? name : fallback);
        if (in == null)
        {
            throw new IllegalArgumentException("no file or resource " + name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static void readRows(String file, List<MibTable> tables) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(open(file, file)))
        {
            int lineNumber = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                try
                {
                    readRow(line, tables);
                }
                catch (RuntimeException | NotConvertableException ex)
                {
                    throw new IllegalArgumentException(file + ":" + lineNumber + ": " + ex.getMessage(), ex);
                }
            }
        }
    }

    private static void readRow(String line, List<MibTable> tables) throws NotConvertableException
    {
        String[] tableAndValues = line.split("\\s+", 2);
        ObjectName name = new ObjectName(tableAndValues[0]);
        MibTable table = tables.stream()
                .filter(t -> t.getName().equals(name.getName()) && (!name.isNamespaceSet()
                        || name.getNamespace().replace('_', '-').equals(t.getParentAttribute().getNamespace().replace('_', '-'))))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no table " + name));
        MibTableEntry entry = table.createTableEntry(new ASN1Class[0]);
        for (String pair : tableAndValues.length < 2 ? new String[0] : tableAndValues[1].split(";"))
        {
            if (pair.isBlank())
            {
                continue;
            }
            int equals = pair.indexOf('=');
            if (equals < 0)
            {
                throw new IllegalArgumentException("not column=value: " + pair.trim());
            }
            String columnName = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            ObjectType column = table.getAttribute(columnName);
            if (column == null)
            {
                throw new IllegalArgumentException("no column " + columnName + " in " + table.getName());
            }
            Syntax syntax = column.getSyntax();
            boolean quoted = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
            entry.setValue(columnName, quoted && syntax.isEncodedAsOctetString() ? OctetString.valueOf(value.substring(1, value.length() - 1))
                    : syntax.convertString2ASN1Object(value, Syntax.Format.displayHintAndEnumFormat, null));
        }
        table.addEntry(entry);
    }
}
