package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;

import java.io.IOException;
import java.util.List;

/**
 * Server-side pre-processor of an HttpServerChannel: it sees the requests whose URI is exactly one
 * of {@link #getRequestURIs()} before they reach the responder model, and may answer them itself.
 */
public abstract class Authenticator
{
    public abstract ProcessResponse process(HttpMessage message) throws IOException;

    public abstract List<String> getRequestURIs();

    /**
     * Called when the channel that holds this pre-processor ends.
     */
    public abstract void stop();

    /**
     * The outcome of {@link #process}: processed with the reply to send, or not processed, so the
     * request goes on to the responder model.
     */
    public static class ProcessResponse
    {
        private final boolean processed;
        private final HttpMessage msg;

        private ProcessResponse(boolean processed, HttpMessage msg)
        {
            this.processed = processed;
            this.msg = msg;
        }

        public static ProcessResponse buildProcessed(HttpMessage msg)
        {
            return new ProcessResponse(true, msg);
        }

        /** The request is left to the responder model; there is no reply here. */
        public static ProcessResponse buildNotProcessed()
        {
            return new ProcessResponse(false, null);
        }

        public boolean isProcessed()
        {
            return processed;
        }

        public HttpMessage getMsg()
        {
            return msg;
        }
    }
}
