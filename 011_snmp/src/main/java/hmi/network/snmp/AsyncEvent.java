package hmi.network.snmp;

import java.util.EventObject;
import java.util.List;

/**
 * A batch of answered or timed-out requests, fired by a {@link MultiChannelHandler}.
 */
public class AsyncEvent extends EventObject {

    /** The requests of this event, never empty. */
    public final List<Msg> msgList;

    AsyncEvent(MultiChannelHandler source, List<Msg> msgList) {
        super(source);
        this.msgList = List.copyOf(msgList);
    }

    public Msg getFirstMsg() {
        return msgList.get(0);
    }

    @Override
    public String toString() {
        return "AsyncEvent" + msgList;
    }
}
