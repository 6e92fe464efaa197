/*
 * Sends a request over a socket and reads the reply on the calling thread. send writes the message
 * bytes followed by the ]]>]]> delimiter, then reads one byte at a time until that delimiter or
 * end of stream, and hands the text without the delimiter to the callback as a DataMessage. close
 * runs the inherited close first and closes the socket in a deferred task only after that
 * succeeds.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.DataMessage;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@GwtIncompatible
class NetconfClientChannel extends ClientChannelAdapter {

  private final Socket connection;

  private static final String END_MSG = "]]>]]>";

  NetconfClientChannel(Socket connection) {
    this.connection = connection;
  }

  protected void send(MibMessage sendMessage, RequestCallback requestCallback) {
    final DataMessage sendMsg = (DataMessage) sendMessage;
    try {
      write(sendMsg.getData());
      write(END_MSG.getBytes());
      // receive a reply:
      StringBuilder sb = new StringBuilder();
      // Each byte is appended as one char and re-encoded as ISO-8859-1 below, which maps chars
      // 0..255 back to the same bytes, so the reply bytes pass through unchanged.
      while (true) {
        final int r = connection.getInputStream().read();
        // At end of stream the bytes read so far are delivered as the reply, even without a
        // delimiter.
        if (r == -1) {
          break;
        }
        sb.append((char) r);
        if (sb.toString().endsWith(END_MSG)) {
          sb.delete(sb.toString().length() - END_MSG.length(), sb.toString().length());
          break;
        }
      }
      
      requestCallback.onResponseReceived(null, new Response(new DataMessage(sb.toString().getBytes(StandardCharsets.ISO_8859_1))));

    } catch (IOException ex) {
    	requestCallback.onError(null, ex);
    }
  }

  private void write(byte[] completeMsg) throws IOException {
    if (connection == null) {
      throw new IllegalStateException("Socket not set");
    }
    connection.getOutputStream().write(completeMsg);
  }
  
  @Override
  public void close(final AsyncCallback callback) {
    super.close(new AsyncCallback() {
      
      public void onFailure(Exception e) { 
        callback.onFailure(e);
      }
      public void onSuccess(Object t) {
        Scheduler.get().scheduleDeferred(() -> {
          try {
            connection.close();
            callback.onSuccess(null);
          } catch (IOException ex) {
            callback.onFailure(ex);
          } 
        });
      }
    });
  }
}
