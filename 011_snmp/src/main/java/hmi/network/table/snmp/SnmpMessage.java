package hmi.network.table.snmp;

import hmi.network.mib.table.MibMessage;
import hmi.network.snmp.Message;
import hmi.network.snmp.SnmpException;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Wraps one SNMP message for a ClientChannel, together with an optional peer address.
 */
public class SnmpMessage implements MibMessage {
    Message msg;
    /**
     * Stays null when created by SnmpDataProvider or by the public constructor, until setAddress
     * is called.
     */
    InetSocketAddress address;

    /**
     * Creates a new instance of SnmpMessage.
     *
     * @param msg A Message
     */
    public SnmpMessage(Message msg) {
        this.msg = msg;
    }

    /**
     * Creates a new instance of SnmpMessage.
     *
     * @param msg     A Message
     * @param address A InetSocketAddress of the client
     */
    SnmpMessage(Message msg, InetSocketAddress address) {
        this.msg = msg;
        this.address = address;
    }

    /**
     * SnmpException becomes IOException so that channel code handles a single exception type.
     */
    @Override
    public byte[] getData() throws IOException {
        try {
            return msg.toCodedByteBuffer();
        } catch (SnmpException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String toString() {
        return "Address: " + address + "\n" + msg.toString();
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }
}
