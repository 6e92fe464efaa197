package hmi.network.mib.table;

/**
 * A MibMessage that is nothing but raw bytes.
 */
public class DataMessage implements MibMessage {

    private final byte[] data;

    public DataMessage(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the array given to the constructor itself, not a copy.
     */
    @Override
    public byte[] getData() {
        return data;
    }
}
