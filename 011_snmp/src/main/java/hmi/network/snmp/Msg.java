package hmi.network.snmp;

import java.net.InetSocketAddress;

/**
 * One request of a {@link MultiChannelHandler}: the message sent, its destination and the answer.
 */
public class Msg {

    private final Message sendMessage;
    private final InetSocketAddress destination;
    private volatile Message receivedMsg;

    Msg(Message sendMessage, InetSocketAddress destination) {
        this.sendMessage = sendMessage;
        this.destination = destination;
    }

    public Message getSendMessage() {
        return sendMessage;
    }

    /**
     * @return the answer, null after a timeout
     */
    public Message getReceivedMsg() {
        return receivedMsg;
    }

    void setReceivedMsg(Message receivedMsg) {
        this.receivedMsg = receivedMsg;
    }

    /**
     * @return the destination given to addToQueue
     */
    public InetSocketAddress getDestinationAddress() {
        return destination;
    }

    @Override
    public String toString() {
        return "Msg to " + destination + ": " + sendMessage + (receivedMsg == null ? "" : "\nreceived: " + receivedMsg);
    }
}
