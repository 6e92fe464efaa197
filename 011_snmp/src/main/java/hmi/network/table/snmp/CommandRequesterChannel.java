/*
 * Sends SNMP requests to one socket address through a MultiChannelHandler and turns the handler's
 * asynchronous reply and timeout events into calls on the RequestCallback given to send. The
 * outstanding flag allows a single request in flight: send sets it, and a matching reply or
 * timeout clears it before the callback runs. The handler is either passed in and possibly shared,
 * or created by the second constructor, and only in that case does close shut it down.
 */
package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.snmp.AsyncEvent;
import hmi.network.snmp.AsyncListener;
import hmi.network.snmp.Msg;
import hmi.network.snmp.MultiChannelHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * A client channel sending SNMP requests to a single address, one request at a time.
 */
@GwtIncompatible
public class CommandRequesterChannel extends ClientChannelAdapter implements AsyncListener {
  /**
   * The handler may be shared with other channels, so replies and timeouts are filtered by
   * address.
   */
  private final MultiChannelHandler channel;

  private final InetSocketAddress address;

  /**
   * True when this channel created the handler itself, so only then does close shut it down.
   */
  private boolean ownsChannel=false;

  private RequestCallback requestCallback;

  private final int timeout;

  private final int retries;

  /**
   * Set by send and cleared by msgReceived or msgTimedOut for this address; all three methods are
   * synchronized on this channel.
   */
  private boolean outstanding=false;

  public CommandRequesterChannel(InetSocketAddress address, int timeout, int retries, MultiChannelHandler channel) throws IOException {
    this.address = address;
    this.channel = channel;
    this.timeout = timeout;
    this.retries = retries;
    this.channel.addAsyncListener(this);
  }

  /**
   * Builds its own handler, so ownsChannel is set and close will shut that handler down.
   */
  public CommandRequesterChannel(InetSocketAddress address, int timeout, int retries) throws IOException {
    this.address = address;
    this.channel = new MultiChannelHandler(1, -1);
    this.ownsChannel = true;
    this.timeout = timeout;
    this.retries = retries;
    this.channel.addAsyncListener(this);
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  @Override
  public synchronized void send(MibMessage sendMessage, RequestCallback requestCallback) { 
    // A second send before the first one's reply or timeout throws IllegalStateException.
    if (this.outstanding) {
      throw new IllegalStateException();
    }
       
    outstanding = true;
    LOGGER.log(Level.FINE, "sendRequest to: {0}", address);
    this.requestCallback = requestCallback;
    // The cast requires an SnmpMessage; the handler is given the configured timeout and retry
    // count for this message.
    channel.addToQueue(((SnmpMessage) sendMessage).msg, address, timeout, retries);
  }

  @Override
  public synchronized void msgReceived(AsyncEvent e) {
    for (Msg msg:e.msgList) {
      if (msg.getDestinationAddress().equals(address)) {
        LOGGER.fine("");
        SnmpMessage s = new SnmpMessage(msg.getReceivedMsg(), msg.getDestinationAddress());
        // Cleared before the callback, so the callback may call send for the next request without
        // hitting the IllegalStateException.
        outstanding = false;
        requestCallback.onResponseReceived(null, new Response(s));
      }
    }
  }

  @Override
  public synchronized void msgTimedOut(AsyncEvent e) {
    // As in msgReceived, timeouts of other destinations on the same handler are ignored.
    if (e.getFirstMsg().getDestinationAddress().equals(address)) {
      LOGGER.fine("");
      SnmpMessage s = new SnmpMessage(e.getFirstMsg().getSendMessage(), e.getFirstMsg().getDestinationAddress());
      outstanding = false;
      // On timeout the callback gets a Request built from the sent message, not a Response,
      // together with a RequestTimeoutException.
      requestCallback.onError(new Request(s), new RequestTimeoutException());
    }
  }

  @Override
  public void close(AsyncCallback callback) {
    try {
      if (ownsChannel) {
        channel.shutdown();
      }
      // The callback runs deferred through the Scheduler, so it fires after close returns; an
      // exception from shutdown goes to onFailure instead.
      Scheduler.get().scheduleDeferred(
          () -> callback.onSuccess(null));
    } catch (final Exception e) {
      Scheduler.get().scheduleDeferred(
          () -> callback.onFailure(e));
    }
  }

}
