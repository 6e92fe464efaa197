/*
 * JSON-RPC device stand-in. A device that offers its API as JSON-RPC 2.0 over HTTP (MOPS login on
 * /mops_login, its JSON spec on GET /json_spec, the calls on POST /json_rpc, firmware upload on
 * POST /config/firmware/chunkupload) cannot be had on this machine, so this program plays one on
 * 127.0.0.1. Its methods and their results come from a data file of types and tables (DeviceData)
 * that the set, add and del methods change; reboot, uptime and the firmware upload are done here.
 * It is a test peer for the SQL engine's JSON-RPC jobs and the back end's, not part of the product.
 */
package stubs.jsonrpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.mops.MopsServerAuthenticator;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a JSON-RPC device stand-in on 127.0.0.1.
 *
 * <pre>
 * java stubs.jsonrpc.JsonRpcDevice [--port N] [--user NAME] [--password PW] [--data FILE]
 * </pre>
 *
 * <ul>
 * <li>{@code --port}: TCP port, default 8080; 0 picks a free one.</li>
 * <li>{@code --user}, {@code --password}: the login account, default admin / private.</li>
 * <li>{@code --data}: the data file, rewritten after each change. Default: the sample device
 * /stubs/jsonrpc/device.json, kept in memory.</li>
 * </ul>
 *
 * HTTP: {@code POST /mops_login} (the MOPS login of 008, XML or JSON) gives a session key; every
 * other request needs {@code authorization: Mops <key>} or {@code Basic} with the account, else 401.
 * {@code GET /json_spec} answers the JSON spec ({@code types}, {@code groups}, {@code methods});
 * {@code POST /json_rpc} a JSON-RPC 2.0 request or batch (methods in {@link DeviceData}).
 * <p>
 * Data file (JSON): {@code types} as in the JSON spec ({@code type-name}, {@code class} Struct,
 * Enum or another, {@code json-encoding-type} Number, String, Boolean or Object, {@code elements}
 * of name, type and optional semantic-name, or {@code value} for an enum; an optional
 * {@code pattern} for a String type); {@code tables}, each {@code name}, {@code val}
 * ({@code type}, optional {@code semantic-name}), optional {@code key} (the same), optional
 * {@code write} (of set, add, del) and {@code rows} of {@code {"key": .., "val": ..}} for a keyed
 * table or one {@code value}; {@code firmware}: {@code header} and {@code installMillis}.
 * <p>
 * What the device does besides keeping the tables:
 * <ul>
 * <li>{@code systemUtility.status.systemUptime}: Seconds since the last boot; Boots counts them.</li>
 * <li>{@code systemUtility.control.reboot.set [1, {"Type": "coldReboot"}]} (or warmReboot): reboots:
 * uptime from 0, Boots + 1, sessions ended, a pending firmware becomes active, the
 * upload status none again, Type back to noReboot.</li>
 * <li>{@code POST /config/firmware/chunkupload}: multipart/form-data with the part {@code file} and
 * the resumable.js parts {@code resumableChunkNumber}, {@code resumableTotalChunks} (default 1 of
 * 1), {@code resumableFilename}. When all chunks are in, {@code firmware.status.upload} turns
 * inProgress, and after installMillis success when the image's first line is
 * {@code <header> <version>} (the version becomes PendingVersion of {@code firmware.status.image}),
 * else error. An upload is refused (400) unless the status is none.</li>
 * </ul>
 */
public final class JsonRpcDevice
{
    private static final Logger LOGGER = Logger.getLogger(JsonRpcDevice.class.getName());

    private static final String DEFAULT_DATA = "/stubs/jsonrpc/device.json";
    private static final String UPTIME = "systemUtility.status.systemUptime", REBOOT = "systemUtility.control.reboot",
            UPLOAD = "firmware.status.upload", IMAGE = "firmware.status.image";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"(?:;\\s*filename=\"([^\"]*)\")?");

    private final DeviceData data;
    private final String user;
    private final String password;
    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "JsonRpcDevice.timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, byte[]> chunks = new TreeMap<>();
    private volatile MopsServerAuthenticator.Accounts accounts;
    private volatile long bootNanos = System.nanoTime();

    private JsonRpcDevice(DeviceData data, String user, String password, int port) throws IOException
    {
        this.data = data;
        this.user = user;
        this.password = password;
        this.accounts = new MopsServerAuthenticator.Accounts(user, password);
        data.setHooks(new DeviceData.Hooks()
        {
            @Override
            public void beforeRead(String table)
            {
                if (table.equals(UPTIME))
                {
                    data.value(UPTIME).addProperty("Seconds", (System.nanoTime() - bootNanos) / 1_000_000_000L);
                }
            }

            @Override
            public void afterWrite(String table)
            {
                if (table.equals(REBOOT))
                {
                    reboot();
                }
            }
        });
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "JsonRpcDevice.acceptor:" + serverSocket.getLocalPort());
        acceptor.start();
    }

    public static void main(String[] args)
    {
        try
        {
            JsonRpcDevice device = start(args);
            System.out.println("JSON-RPC device stand-in listening on http://127.0.0.1:" + device.getPort());
        }
        catch (IllegalArgumentException ex)
        {
            System.err.println(ex.getMessage());
            System.err.println("usage: JsonRpcDevice [--port N] [--user NAME] [--password PW] [--data FILE]");
            System.exit(2);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "JSON-RPC device stand-in not started", ex);
            System.exit(1);
        }
    }

    /**
     * Reads the data and starts the server; the arguments are those of main.
     *
     * @throws IllegalArgumentException for a bad argument or data file
     */
    public static JsonRpcDevice start(String... args) throws IOException
    {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "8080", "--user", "admin", "--password", "private"));
        for (int i = 0; i < args.length; i += 2)
        {
            if (!options.containsKey(args[i]) && !args[i].equals("--data") || i + 1 >= args.length)
            {
                throw new IllegalArgumentException("bad argument " + args[i]);
            }
            options.put(args[i], args[i + 1]);
        }
        Path file = options.containsKey("--data") ? Path.of(options.get("--data")) : null;
        try (Reader reader = file != null ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                : new InputStreamReader(JsonRpcDevice.class.getResourceAsStream(DEFAULT_DATA), StandardCharsets.UTF_8))
        {
            return new JsonRpcDevice(new DeviceData(reader, file), options.get("--user"), options.get("--password"),
                    Integer.parseInt(options.get("--port")));
        }
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Runs a JSON-RPC request or batch as one from the network would, without login. */
    public String rpc(String request)
    {
        return data.rpc(request);
    }

    public void stop()
    {
        try
        {
            serverSocket.close();
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.FINE, "close", ex);
        }
        for (Socket socket : sockets)
        {
            try
            {
                socket.close();
            }
            catch (IOException ex)
            {
                LOGGER.log(Level.FINE, "close", ex);
            }
        }
        timer.shutdownNow();
    }

    private void accept()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread worker = new Thread(() -> serve(socket), "JsonRpcDevice.connection:" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException ex)
            {
                LOGGER.log(Level.FINE, "accept ended", ex);
            }
        }
    }

    /** Answers the requests of one connection, one after another, until it closes. */
    private void serve(Socket socket)
    {
        MopsServerAuthenticator authenticator = null;
        MopsServerAuthenticator.Accounts authenticatorAccounts = null;
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream())
        {
            while (true)
            {
                HttpMessage request;
                try
                {
                    request = new HttpMessage(in);
                }
                catch (EOFException ex)
                {
                    return;
                }
                LOGGER.log(Level.FINE, "Request {0}", request);
                if (authenticatorAccounts != accounts)
                {
                    // A reboot ends the sessions: a new authenticator with the new accounts.
                    authenticatorAccounts = accounts;
                    authenticator = new MopsServerAuthenticator(authenticatorAccounts);
                }
                Authenticator.ProcessResponse login = authenticator.process(request);
                HttpMessage response = login.isProcessed() ? login.getMsg() : handle(request);
                out.write(response.getCompleteMsg());
                out.flush();
                if ("close".equalsIgnoreCase(request.getRequestProperty("connection")))
                {
                    return;
                }
            }
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.FINE, "connection ended", ex);
        }
        finally
        {
            sockets.remove(socket);
        }
    }

    /** Answers an authorized request. */
    private HttpMessage handle(HttpMessage request) throws IOException
    {
        String path = request.getRequestURI().replaceFirst("\\?.*", "");
        HttpMessage.Method method = request.getMethod();
        switch (path)
        {
        case "/json_spec":
            return method == HttpMessage.Method.GET ? json(data.getSpec()) : status(HttpMessage.StatusCode.CT_METHOD_NOT_ALLOWED, "GET only");
        case "/json_rpc":
            return method == HttpMessage.Method.POST ? json(data.rpc(new String(request.getContentData(), StandardCharsets.UTF_8)))
                    : status(HttpMessage.StatusCode.CT_METHOD_NOT_ALLOWED, "POST only");
        case "/config/firmware/chunkupload":
            return method == HttpMessage.Method.POST ? upload(request) : status(HttpMessage.StatusCode.CT_METHOD_NOT_ALLOWED, "POST only");
        default:
            return status(HttpMessage.StatusCode.CT_NOT_FOUND, "No " + path);
        }
    }

    private static HttpMessage json(String body)
    {
        HttpMessage response = new HttpMessage(HttpMessage.StatusCode.ST_SUCCESS_OK, body.getBytes(StandardCharsets.UTF_8));
        response.setRequestProperty("Content-Type", "application/json");
        return response;
    }

    private static HttpMessage status(HttpMessage.StatusCode code, String text)
    {
        HttpMessage response = new HttpMessage(code, (text + "\n").getBytes(StandardCharsets.UTF_8));
        response.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        return response;
    }

    /** The reboot asked for by a set of the reboot table, if one asked for it. */
    private void reboot()
    {
        boolean asked = false;
        for (JsonElement row : data.rows(REBOOT))
        {
            JsonObject val = row.getAsJsonObject().getAsJsonObject("val");
            asked |= !val.get("Type").getAsString().equals("noReboot");
            val.addProperty("Type", "noReboot");
        }
        if (!asked)
        {
            return;
        }
        LOGGER.info("Reboot");
        bootNanos = System.nanoTime();
        JsonObject uptime = data.value(UPTIME);
        if (uptime != null)
        {
            uptime.addProperty("Seconds", 0);
            uptime.addProperty("Boots", uptime.get("Boots").getAsLong() + 1);
        }
        JsonObject image = data.value(IMAGE);
        if (image != null && !image.get("PendingVersion").getAsString().isEmpty())
        {
            image.add("ActiveVersion", image.get("PendingVersion"));
            image.addProperty("PendingVersion", "");
        }
        JsonObject upload = data.value(UPLOAD);
        if (upload != null)
        {
            upload.addProperty("Status", "none");
            upload.addProperty("FileName", "");
            upload.addProperty("Size", 0);
            upload.addProperty("Version", "");
        }
        synchronized (chunks)
        {
            chunks.clear();
        }
        accounts = new MopsServerAuthenticator.Accounts(user, password);
    }

    /** A chunk of a firmware image. */
    private HttpMessage upload(HttpMessage request) throws IOException
    {
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, byte[]> parts = multipart(request, names);
        if (parts == null || !parts.containsKey("file"))
        {
            return status(HttpMessage.StatusCode.CT_BAD_REQUEST, "multipart/form-data with a part file expected");
        }
        String fileName = parts.containsKey("resumableFilename") ? text(parts, "resumableFilename") : names.getOrDefault("file", "");
        int number;
        int total;
        try
        {
            number = parts.containsKey("resumableChunkNumber") ? Integer.parseInt(text(parts, "resumableChunkNumber")) : 1;
            total = parts.containsKey("resumableTotalChunks") ? Integer.parseInt(text(parts, "resumableTotalChunks")) : 1;
        }
        catch (NumberFormatException ex)
        {
            return status(HttpMessage.StatusCode.CT_BAD_REQUEST, "bad chunk number");
        }
        if (number < 1 || number > total)
        {
            return status(HttpMessage.StatusCode.CT_BAD_REQUEST, "chunk " + number + " of " + total);
        }
        byte[] image;
        synchronized (data)
        {
            JsonObject upload = data.value(UPLOAD);
            if (upload == null || data.value(IMAGE) == null)
            {
                return status(HttpMessage.StatusCode.CT_NOT_FOUND, "No firmware tables in the data file");
            }
            if (!upload.get("Status").getAsString().equals("none"))
            {
                return status(HttpMessage.StatusCode.CT_BAD_REQUEST, "Upload status is " + upload.get("Status").getAsString() + ", reboot first");
            }
            synchronized (chunks)
            {
                chunks.put(number, parts.get("file"));
                if (chunks.size() < total)
                {
                    return status(HttpMessage.StatusCode.ST_SUCCESS_OK, "chunk " + number + " of " + total);
                }
                image = chunks.values().stream().reduce(new byte[0], JsonRpcDevice::concat);
                chunks.clear();
            }
            upload.addProperty("Status", "inProgress");
            upload.addProperty("FileName", fileName);
            upload.addProperty("Size", image.length);
            data.save();
        }
        String header = data.getSetting("firmware", "header", "BRARILIX-FIRMWARE");
        String firstLine = new String(image, 0, Math.min(image.length, 200), StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
        Matcher version = Pattern.compile(Pattern.quote(header) + " ([0-9A-Za-z._-]+)").matcher(firstLine);
        boolean valid = version.matches();
        timer.schedule(() -> {
            synchronized (data)
            {
                JsonObject upload = data.value(UPLOAD);
                if (!upload.get("Status").getAsString().equals("inProgress"))
                {
                    return; // rebooted meanwhile
                }
                upload.addProperty("Status", valid ? "success" : "error");
                if (valid)
                {
                    upload.addProperty("Version", version.group(1));
                    data.value(IMAGE).addProperty("PendingVersion", version.group(1));
                }
                data.save();
            }
        }, Long.parseLong(data.getSetting("firmware", "installMillis", "2000")), TimeUnit.MILLISECONDS);
        return status(HttpMessage.StatusCode.ST_SUCCESS_OK, "received " + image.length + " bytes");
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static String text(Map<String, byte[]> parts, String name)
    {
        return new String(parts.get(name), StandardCharsets.UTF_8).trim();
    }

    /**
     * The parts of a multipart/form-data body by name, null when the body is none.
     *
     * @param fileNames filled with the file name of each part that has one
     */
    private static Map<String, byte[]> multipart(HttpMessage request, Map<String, String> fileNames) throws IOException
    {
        String contentType = request.getRequestProperty("content-type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !boundary.find())
        {
            return null;
        }
        byte[] body = request.getContentData();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0)
        {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-')
            {
                break; // closing delimiter
            }
            int next = indexOf(body, ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0)
            {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next)
            {
                return null;
            }
            Matcher disposition = DISPOSITION.matcher(new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1));
            if (disposition.find())
            {
                parts.put(disposition.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
                if (disposition.group(2) != null)
                {
                    fileNames.put(disposition.group(1), disposition.group(2));
                }
            }
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
