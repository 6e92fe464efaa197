package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.net.InetSocketAddress;

/**
 * Only stamps each outgoing message with one fixed destination. Every message passed in must be an
 * SnmpMessage.
 */
@GwtIncompatible
public class NativeSnmpClientAuthenticator extends ClientChannel.SessionHandler {
  private final InetSocketAddress address;

  /**
   * Creates a new NativeSnmpClientAuthenticator object.
   * 
   * @param address destination address.
   */
  public NativeSnmpClientAuthenticator(InetSocketAddress address) {
    this.address = address;
  }

  /**
   * Sets the destination address on the outgoing message.
   * 
   * @see hmi.network.mib.table.ClientChannel.SessionHandler#preRequest(MibMessage)
   */
  @Override
  public void preRequest(MibMessage sendMessage) {
    ((SnmpMessage) sendMessage).setAddress(address);
  }
}
