/*
 * Serves a MIB over HTTP server channels on plain or TLS sockets, with switches that make it send
 * faulty or error replies. A start method opens a listening socket and hands it to an Acceptor
 * thread. Each accepted connection gets a new MopsResponderModel built from the shared tables, MIB
 * and XML helper, and a Worker thread that wraps the socket in an HttpServerChannel. The Worker
 * adds a pre-processor that answers /mibs.xml, then the size and error limits and an
 * authenticator, and then runs the channel. Settings read by Worker apply to connections accepted
 * after they are set, while the metadata flags are read on each /mibs.xml request.
 */
package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.cors.CORSResourceSharingPolicy;
import hmi.network.http.cors.CORSResponseFilter;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.http.tunnel.HttpServerChannel;
import hmi.network.mib.Mib;
import hmi.network.mib.MibSerializer;
import hmi.network.mib.NameMapper;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.transform.stream.StreamResult;

@GwtIncompatible
public class MopsServer
{
    /**
     * Every acceptor and worker thread is created in this group, so stop can interrupt all of them
     * with one call.
     */
    private final ThreadGroup group = new ThreadGroup("MopsServer");
    /**
     * Each start or startSecure call replaces this field, so stop closes only the listening socket
     * opened most recently.
     */
    private ServerSocket serverSocket;
    /**
     * Passed to every per-connection model and also serialized for /mibs.xml replies.
     */
    private final Mib mib;

    /**
     * Handed, together with docHelper and mib, to each MopsResponderModel the Acceptor creates.
     */
    private final List<MibTable> tableList;
    private final XmlDocHelper docHelper;
    /**
     * Null means the channel keeps its own size limit; setMaxMsgSize boxes the int it receives.
     */
    private Integer maxMsgSize;
    private Optional<NameMapper> nameMapper = Optional.empty();
    /**
     * Empty leaves the channel setting untouched, and passing null to the setter makes it empty
     * again.
     */
    private Optional<Integer> tooManyRequestErrorOnMsg = Optional.empty();
    private Optional<Integer> serviceUnavailableOnMsg = Optional.empty();

    /**
     * No-op defaults let Acceptor and Worker call the hooks without null checks.
     */
    private OnAcceptHandler onAcceptHandler = (acceptedModel) -> {};
    private OnNewWorker onNewWorkerHandler = (channel) -> {};

    /**
     * Test switches read on every /mibs.xml request: invalidMetaData prepends a byte to the XML,
     * and the redirect flag wins over not-found when both are set.
     */
    private boolean invalidMetaData;
    private boolean notFoundMetaData;
    private boolean temporaryRedirectMetaData;
    /**
     * Null selects a new MopsServerAuthenticator for each connection.
     */
    private AuthenticatorFactory authenticatorFactory = null;

    public MopsServer(List<MibTable> tableList, XmlDocHelper docHelper, Mib mib)
    {
        this.docHelper = docHelper;
        this.tableList = tableList;
        this.mib = mib;
    }

    public void setNameMapper(NameMapper nameMapper)
    {
        this.nameMapper = Optional.of(nameMapper);
    }

    public void setServerAuthenticator(AuthenticatorFactory authenticatorFactory)
    {
        this.authenticatorFactory = authenticatorFactory;
    }

    public void setMaxMsgSize(int maxMsgSize)
    {
        this.maxMsgSize = maxMsgSize;
    }

    public void setTooManyRequestErrorOnMsg(Integer tooManyRequestErrorOnMsg)
    {
        this.tooManyRequestErrorOnMsg = Optional.ofNullable(tooManyRequestErrorOnMsg);
    }

    public void setInvalidMetaData(boolean invalidMetaData)
    {
        this.invalidMetaData = invalidMetaData;
    }

    public void setNotFoundMetaData(boolean notFoundMetaData)
    {
        this.notFoundMetaData = notFoundMetaData;
    }

    public void setTemporaryRedirectMetaData(boolean temporaryRedirectMetaData)
    {
        this.temporaryRedirectMetaData = temporaryRedirectMetaData;
    }

    public void setServiceUnavailableOnMsg(Integer serviceUnavailableOnMsg)
    {
        this.serviceUnavailableOnMsg = Optional.ofNullable(serviceUnavailableOnMsg);
    }

    /**
     * Registers a new worker handler
     */
    public void setOnNewWorkerHandler(OnNewWorker onNewWorker)
    {
        this.onNewWorkerHandler = onNewWorker;
    }

    /**
     * Sets a new model handler
     */
    public void setOnAcceptHandler(OnAcceptHandler onAcceptHandler)
    {
        this.onAcceptHandler = onAcceptHandler;
    }

    public interface OnNewWorker
    {
        /**
         * Called on the worker thread after the channel is configured and just before it runs, so
         * the handler can still adjust the channel.
         */
        void beforeRun(HttpServerChannel channel);
    }

    public interface OnAcceptHandler
    {
        /**
         * Called synchronously on the acceptor thread before the worker thread starts, so a slow
         * handler delays accepting further connections.
         */
        void onAccept(MopsResponderModel acceptedModel);
    }

    class Worker implements Runnable
    {
        Socket socket;
        CommandResponderModel model;

        Worker(Socket socket, MopsResponderModel model)
        {
            this.socket = socket;
            this.model = model;
        }

        @Override
        public void run()
        {
            try
            {
                // One channel is built per connection, reading and writing the accepted socket's
                // streams.
                final HttpServerChannel channel = new HttpServerChannel(model, socket.getInputStream(), socket.getOutputStream());

                //Metadata preprocessor
                channel.addPreProcessor(new Authenticator()
                {
                    @Override
                    public ProcessResponse process(HttpMessage message) throws IOException
                    {
                        try
                        {
                            // Starts from 200 OK; any exception below is answered with 400 Bad
                            // Request instead.
                            HttpMessage.StatusCode statusCode = HttpMessage.StatusCode.ST_SUCCESS_OK;

                            //Here we check for any special things we want to test....
                            if (MopsServer.this.temporaryRedirectMetaData)
                            {
                                statusCode = HttpMessage.StatusCode.ST_TEMPORARY_REDIRECT;
                            }
                            else if (MopsServer.this.notFoundMetaData)
                            {
                                statusCode = HttpMessage.StatusCode.CT_NOT_FOUND;
                            }

                            //Handle the actual request
                            HttpMessage msg = new HttpMessage(statusCode, getCompleteXmlMibFile());
                            msg.setRequestProperty("content-encoding", "gzip");

                            // Any origin may fetch the file with GET; the filter applies this
                            // policy to the reply using the incoming request.
                            CORSResourceSharingPolicy policy = new CORSResourceSharingPolicy();
                            policy.setOrigins(new String[]
                            { "*" });
                            policy.setMethods(new String[]
                            { "GET" });
                            CORSResponseFilter corsResponseFilter = new CORSResponseFilter(policy);

                            corsResponseFilter.filter(message, msg);

                            return ProcessResponse.buildProcessed(msg);
                        }
                        catch (Exception ex)
                        {
                            HttpMessage responseMessage = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_BAD_REQUEST);
                            return ProcessResponse.buildProcessed(responseMessage);
                        }
                    }

                    @Override
                    public List<String> getRequestURIs()
                    {
                        // This pre-processor is registered for this single path only.
                        return Arrays.asList("/mibs.xml");
                    }

                    @Override
                    public void stop()
                    {
                    }

                });
                // Limits are passed on only when configured; unset values leave the channel's own
                // settings.
                if (maxMsgSize != null)
                {
                    channel.setMaxMsgSize(maxMsgSize);
                }
                tooManyRequestErrorOnMsg.ifPresent(channel::setTooManyRequestErrorOnMsg);
                serviceUnavailableOnMsg.ifPresent(channel::setServiceUnavailableOnMsg);
                //Use provided authenticator, or the default one
                channel.addPreProcessor(authenticatorFactory == null ? new MopsServerAuthenticator() : authenticatorFactory.createAuthenticator());

                // Runs on this worker thread after the pre-processors and limits are in place.
                MopsServer.this.onNewWorkerHandler.beforeRun(channel);

                // Blocks while serving the connection; an IOException from the socket or channel
                // ends the worker with a console line rather than propagating.
                channel.run();
            }
            catch (IOException ex)
            {
                System.out.println("Worker finished (caught IO exception), Local: " + socket.getLocalSocketAddress() + ", Remote: "
                        + socket.getRemoteSocketAddress());
            }
        }

    }

    /**
     * Serializes the whole MIB into memory. With invalidMetaData set the result is one byte
     * longer: a fixed byte at index 0 and the XML shifted right, so 1000 XML bytes become 1001
     * with the XML at indexes 1 to 1000.
     */
    private byte[] getCompleteXmlMibFile() throws Exception, IOException
    {
        try (ByteArrayOutputStream mibXmlDest = new ByteArrayOutputStream())
        {
            StreamResult result = new StreamResult(mibXmlDest);
            MibSerializer.writeSingleFile(result, mib);

            byte[] mibBytes = mibXmlDest.toByteArray();
            if (invalidMetaData)
            {
                byte[] invalidMetaData = new byte[mibBytes.length + 1];
                invalidMetaData[0] = 0x05;
                System.arraycopy(mibBytes, 0, invalidMetaData, 1, mibBytes.length);
                mibBytes = invalidMetaData;
            }
            return mibBytes;
        }
    }

    class Acceptor implements Runnable
    {
        ServerSocket serverSocket;
        /**
         * Sockets accepted so far, closed together once accept fails; only this acceptor thread
         * touches the list.
         */
        List<Socket> createdSockets = new ArrayList<>();

        Acceptor(ServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
        }

        @Override
        public void run()
        {
            // Loops until accept throws, which happens when stop closes the listening socket.
            while (true)
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    // Each connection gets a new model built from the same tables, MIB and XML
                    // helper, and the name mapper if one was set.
                    MopsResponderModel model = new MopsResponderModel(tableList, mib, docHelper);
                    nameMapper.ifPresent(model::setNameMapper);
                    onAcceptHandler.onAccept(model);
                    Worker worker = new Worker(socket, model);

                    // Placing the worker in the shared group lets stop interrupt it along with the
                    // acceptors.
                    Thread t = new Thread(group, worker);
                    t.setName("Mops-Server.Channel: local" + socket.getLocalSocketAddress() + ", connected to: " + socket.getInetAddress()
                            + ":" + socket.getPort());
                    t.start();

                    createdSockets.add(socket); //Keep track of sockets
                }
                catch (IOException ex)
                {
                    // Any accept failure ends accepting for good; there is no retry.
                    break;
                }
            }

            // Closing each accepted socket makes blocked reads on it fail, which ends that
            // worker's channel through its IOException path.
            createdSockets.stream().forEach((s) ->
            {
                try
                {
                    s.close();
                }
                catch (IOException ex1)
                {
                    System.out.println("Cannot close socket");
                }
            });
        }

    }

    /**
     * Binds the given port on all local addresses and does not return the port.
     */
    public void start(int port) throws IOException
    {
        serverSocket = new ServerSocket(port);
        Thread t = new Thread(group, new Acceptor(serverSocket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + serverSocket.getLocalSocketAddress() + ", Remote: "
                + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
        t.start();
    }

    public int start() throws IOException
    {
        // Port 0 lets the system choose a free port, which is returned so callers know where to
        // connect.
        serverSocket = new ServerSocket(0);
        Thread t = new Thread(group, new Acceptor(serverSocket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + serverSocket.getLocalSocketAddress() + ", Remote: "
                + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
        t.start();
        return serverSocket.getLocalPort();
    }

    public int start(int backlog, InetAddress bindAddress) throws IOException
    {
        // Also lets the system choose the port, but with the given queue length and only on the
        // given local address.
        serverSocket = new ServerSocket(0, backlog, bindAddress);
        Thread t = new Thread(group, new Acceptor(serverSocket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + serverSocket.getLocalSocketAddress() + ", Remote: "
                + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
        t.start();
        return serverSocket.getLocalPort();
    }

    public int start(int port, int backlog, InetAddress bindAddress) throws IOException
    {
        // Same as the other start methods but with every binding parameter chosen by the caller;
        // the returned port matches the one requested unless 0 was passed.
        serverSocket = new ServerSocket(port, backlog, bindAddress);
        Thread t = new Thread(group, new Acceptor(serverSocket));
        t.setName("MopsServer.UnsecureSocketAcceptor on: Local: " + serverSocket.getLocalSocketAddress() + ", Remote: "
                + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
        t.start();
        return serverSocket.getLocalPort();
    }

    public int startSecure(int port, String[] protocols) throws IOException, NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException, KeyManagementException, CertificateException
    {
        // Always overwritten below, since both branches read the bound port.
        int portNo = -1;
        SSLServerSocketFactory sslSocketFactory;
        // usePKI must be set before this call; it chooses between the key store bundled on the
        // classpath and the JVM default factory.
        if (usePKI)
        {

            // Loads a JKS key store from the classpath and uses its key for the server
            // certificate; passing null trust managers and a null random source leaves those to
            // the TLS provider defaults.
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream keyStream = MopsServer.class.getResourceAsStream("/cert/mops_private.jks"))
            {
                ks.load(keyStream, "KEYSTORE_PASSWORD".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null, null);
            sslSocketFactory = sc.getServerSocketFactory();
            serverSocket = (SSLServerSocket) sslSocketFactory.createServerSocket(port);
            portNo = serverSocket.getLocalPort();
        }
        else
        {
            // The JVM's default context: its key store (javax.net.ssl.keyStore) authenticates the
            // server, with the JVM's default cipher suites.
            sslSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            serverSocket = (SSLServerSocket) sslSocketFactory.createServerSocket(port);
            portNo = serverSocket.getLocalPort();
        }
        ((SSLServerSocket) serverSocket).setEnabledProtocols(protocols);
        // Protocols are restricted on the listening socket before the acceptor starts, so every
        // connection it accepts uses only those protocols.
        Thread t = new Thread(group, new Acceptor(serverSocket));
        t.setName("MopsServer.SecureSocketAcceptor on: Local: " + serverSocket.getLocalSocketAddress() + ", Remote: "
                + serverSocket.getInetAddress() + ":" + serverSocket.getLocalPort());
        t.start();
        return portNo;
    }

    /**
     * Closing the socket first makes accept throw, so the acceptor closes its connections; the
     * interrupt then reaches every thread in the group, and the 100 ms sleep gives them time to
     * finish without waiting for them to end.
     */
    public void stop()
    {
        try
        {
            serverSocket.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(MopsServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        group.interrupt();
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {
            Logger.getLogger(MopsServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public boolean isUsePKI()
    {
        return usePKI;
    }

    public void setUsePKI(boolean usePKI)
    {
        this.usePKI = usePKI;
    }

    /**
     * Read only by startSecure; false selects the JVM default SSL server socket factory.
     */
    private boolean usePKI = false;

    @FunctionalInterface
    public static interface AuthenticatorFactory
    {
        /**
         * Called once per accepted connection on its worker thread, so each channel gets the
         * authenticator returned for it.
         */
        Authenticator createAuthenticator();
    }
}
