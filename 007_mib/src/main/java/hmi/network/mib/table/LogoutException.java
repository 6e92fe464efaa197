package hmi.network.mib.table;

/**
 * Thrown when a logout fails. The message is the type name.
 */
public class LogoutException extends Exception {

    public enum Type {
        RECEIVE, CLOSE, BUILD
    }

    private final Type type;

    public LogoutException(Type type) {
        super(type.name());
        this.type = type;
    }

    public LogoutException(Type type, Throwable cause) {
        super(type.name(), cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
