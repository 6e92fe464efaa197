/*
 * Runs an HTTP endpoint over one input/output stream pair for a command responder model. receive()
 * reads messages in a loop and answers some of them itself: injected test errors, oversized
 * messages, CORS preflights, unsupported methods, and requests that a registered authenticator
 * handles. The first remaining GET or POST is returned wrapped in an HttpTunnelMessage. Replies
 * built here get a Server header and CORS headers before send writes and flushes them. The
 * authenticator map serves two roles: it routes requests, and its URI prefixes decide which
 * resources get a permissive CORS policy.
 */
package hmi.network.http.tunnel;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.http.HttpMessage;
import hmi.network.http.cors.CORSResourceSharingPolicy;
import hmi.network.http.cors.CORSResponseFilter;
import hmi.network.http.cors.CORSUtils;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.ServerChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Level;

@GwtIncompatible
public class HttpServerChannel extends ServerChannel
{
    private final InputStream in;
    private final OutputStream out;
    /**
     * Keyed by each authenticator's URI list, so a later authenticator with an equal list replaces
     * the earlier one. HashMap iteration order is unspecified, so the order in which
     * authenticators are tried is not fixed.
     */
    private final Map<List<String>, Authenticator> preProcessorMap = new HashMap<>();
    private Integer maxMsgSize;
    /**
     * When set, only the message whose count equals this value gets a 429 reply. Messages before
     * and after it are handled normally.
     */
    private Optional<Integer> tooManyRequestErrorOnMsg = Optional.empty();
    /**
     * When set, every message whose count exceeds this value gets a 503 reply. For example, with 3
     * the fourth message and every later one are refused.
     */
    private Optional<Integer> serviceUnavailableOnMsg = Optional.empty();
    /**
     * Counts every message read, including ones answered locally, and is never reset.
     */
    private int msgCount = 0;

    public HttpServerChannel(CommandResponderModel responderModel, InputStream in, OutputStream out)
    {
        super(responderModel);
        this.in = in;
        this.out = out;
    }

    public void setPreProcessor(Authenticator preProcessor)
    {
        // Behaves exactly like addPreProcessor: the authenticator is added under its URI list
        // without clearing the others.
        preProcessorMap.put(preProcessor.getRequestURIs(), preProcessor);
    }

    public void addPreProcessor(Authenticator preProcessor)
    {
        preProcessorMap.put(preProcessor.getRequestURIs(), preProcessor);
    }

    protected void stop()
    {
        // Stops every registered authenticator. The streams stay open until destroy is called.
        preProcessorMap.forEach(new BiConsumer<List<String>, Authenticator>()
        {
            @Override
            public void accept(List<String> key, Authenticator authenticator)
            {
                authenticator.stop();
            }
        });
    }
    

    protected final HttpMessage buildMethodNotAllowedMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_METHOD_NOT_ALLOWED);
        msg.setRequestProperty("Allow", "POST,GET");
        return msg;
    }
    
    private HttpMessage buildRequestEntityTooLargeMessage()
    {
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_REQUEST_ENTITY_TOO_LARGE);
        // Carries the same Allow header as the 405 reply.
        msg.setRequestProperty("Allow", "POST,GET");
        return msg;        
    }

    @Override
    public void send(MibMessage packet) throws IOException
    {
        // A tunnel message is already an HttpMessage. Any other MibMessage has its raw data
        // wrapped in a new HttpTunnelMessage before it is written.
        if (packet instanceof HttpTunnelMessage)
        {
            send((HttpMessage) packet);
        }
        else
        {
            send((HttpMessage) new HttpTunnelMessage(packet.getData()));
        }
    }

    public void send(HttpMessage packet) throws IOException
    {
        LOGGER.log(Level.FINE, "Send HTTP message: {0}", packet);
        // Writes the whole serialized message and flushes, so the client gets the reply without
        // waiting for more output.
        out.write(packet.getCompleteMsg());
        out.flush();
    }

    /**
     * Uses prefix matching, so a registered "/login" also covers "/login?x=1". Returns null when
     * no registered path is a prefix, and that null is passed to CORSResponseFilter as is.
     */
    private CORSResourceSharingPolicy returnCORSPolicy(String resourceURI)
    {
        CORSResourceSharingPolicy policy = new CORSResourceSharingPolicy();
        /**
         * check if we change the CORS header for the uri
         */
        for (List<String> requestURIs : preProcessorMap.keySet())
        {

            for (String requestURI : requestURIs)
            {
                if (resourceURI.startsWith(requestURI))
                {
                    policy.setOrigins(new String[] { "*" });
                    policy.setMethods(new String[] { "POST", "GET" });
                    policy.setHeaders(new String[] { "authorization", "Content-Type", "cache-control" });
                    return policy;

                }
            }
        }
        return null;

    }

    @Override
    protected void prepareSendPacket(MibMessage receivedPacket, MibMessage outgoingPacket)
    {
        // Only HTTP replies get the extra headers; any other outgoing message is left untouched.
        if (outgoingPacket instanceof HttpMessage)
        {
            prepareSendPacket((HttpMessage)receivedPacket, (HttpMessage) outgoingPacket);
        }
    }

    private void prepareSendPacket(HttpMessage receivedPacket, HttpMessage sendMsg)
    {
        sendMsg.setRequestProperty("Server", "Demo WebServer for WebIf-Test");        
    
        corsFilter(receivedPacket, sendMsg);
    }

    private void corsFilter(HttpMessage receivedMsg,  HttpMessage responseContainer)
    {
        new CORSResponseFilter(returnCORSPolicy(receivedMsg.getRequestURI())).filter(receivedMsg, responseContainer);
    }


    protected MibMessage receive() throws IOException
    {
        while (true)
        {
            // Constructing the message reads one full request from the stream, so this blocks
            // until the client sends one.
            HttpMessage receivedMsg = new HttpMessage(in);
            msgCount++;

            LOGGER.log(Level.FINE, "Received HTTP message: {0}", receivedMsg);

            // The 429, 503 and size checks run in that order. Each one replies and goes on to read
            // the next message instead of returning.
            if (tooManyRequestErrorOnMsg.isPresent())
            {
                if (tooManyRequestErrorOnMsg.get()==msgCount)
                {
                    send(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_TOO_MANY_REQUESTS)); 
                    continue;
                }
                
            }

            if (serviceUnavailableOnMsg.isPresent())
            {
                if (serviceUnavailableOnMsg.get()<msgCount)
                {
                    send(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SERV_ERR_SERVICE_UNAVAILABLE)); 
                    continue;
                }
                
            }
            
            if (maxMsgSize!=null)
            {
                // The limit applies to the complete message bytes, headers included, not to the
                // body alone.
                if (receivedMsg.getCompleteMsg().length > maxMsgSize)
                {
                    send(buildRequestEntityTooLargeMessage());        
                    continue;
                }
            }

            /**
             * we handle the OPTIONS request
             */
            if (CORSUtils.isCORSPreflightRequest(receivedMsg))
            {
                // A preflight OPTIONS request is answered 200 with CORS headers and is never
                // tunneled.
                HttpMessage responseContainer = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK);

                corsFilter(receivedMsg, responseContainer);
                send(responseContainer);
            }
            else if (!receivedMsg.getMethod().equals(HttpMessage.Method.POST) && !receivedMsg.getMethod().equals(HttpMessage.Method.GET))
            {
                unsupportedMethod(receivedMsg);
            }
            else
            {
                String requestURI = receivedMsg.getRequestURI();
                LOGGER.log(Level.FINER, "Received POST for {0}", requestURI);
                boolean processed = false;

                // Unlike the prefix match used for CORS, routing needs an exact URI match. Each
                // matching authenticator that processes the request has its reply decorated and
                // sent. The first one that does not process it ends the loop, and the request is
                // tunneled.
                for (List<String> pathList : preProcessorMap.keySet())
                {
                    if (!pathList.contains(requestURI)) continue;
                    Authenticator.ProcessResponse processResponse = preProcessorMap.get(pathList).process(receivedMsg);

                    processed = processResponse.isProcessed();

                    if (processed)
                    {
                        prepareSendPacket(receivedMsg, processResponse.getMsg());
                        send(processResponse.getMsg());
                    }
                    else
                    {
                        break;
                    }
                }

                // If no list contains the URI, processed stays false and the request is tunneled.
                // If it was processed, the loop reads the next message.
                if (!processed)
                {
                    return new HttpTunnelMessage(receivedMsg);
                }
            }
        }
    }

    /**
     * Logs the method at WARNING level and replies 405 with Allow: POST,GET. Subclasses may
     * override this to change the handling.
     */
    protected void unsupportedMethod(HttpMessage receivedMsg)
            throws IOException
    {
        LOGGER.log(Level.WARNING, "unsupported method: {0}", receivedMsg.getMethod());

        send(buildMethodNotAllowedMessage());
    }

    public void destroy() throws IOException
    {
        // Input is closed first; if that throws, the output stream stays open.
        in.close();
        out.close();
    }

    public void setMaxMsgSize(int maxMsgSize)
    {
        // The limit stays null, meaning no size check, until this is called.
        this.maxMsgSize = maxMsgSize;        
    }

    public void setTooManyRequestErrorOnMsg(int tooManyRequestErrorOnMsg)
    {
        this.tooManyRequestErrorOnMsg = Optional.of(tooManyRequestErrorOnMsg);        
    }
    
    public void setServiceUnavailableOnMsg(int serviceUnavailableOnMsg)
    {
        this.serviceUnavailableOnMsg = Optional.of(serviceUnavailableOnMsg);        
    }


}
