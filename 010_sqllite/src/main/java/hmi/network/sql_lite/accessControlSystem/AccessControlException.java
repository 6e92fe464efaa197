package hmi.network.sql_lite.accessControlSystem;

/**
 * Access to an object was refused by the view based access control, or could not be decided.
 */
public class AccessControlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Why access was refused.
     */
    public enum Error {
        /** No active vacmAccessEntry matches the group, context, model and level. */
        NO_ACCESS_ENTRY,
        /** The access entry names no view, or the view has no matching subtree. */
        NO_SUCH_VIEW,
        /** The object is excluded from the view. */
        NOT_IN_VIEW,
        /** The context is not known. */
        NO_SUCH_CONTEXT,
        /** The security name is mapped to no active group. */
        NO_GROUP_NAME,
        /** The tables could not be read. */
        OTHER_ERROR
    }

    private final Error error;

    /**
     * Creates the exception.
     *
     * @param error the reason
     */
    public AccessControlException(Error error) {
        super(error.name());
        this.error = error;
    }

    /**
     * Creates the exception with its cause.
     *
     * @param error the reason
     * @param cause the cause
     */
    public AccessControlException(Error error, Throwable cause) {
        super(error.name(), cause);
        this.error = error;
    }

    /**
     * Returns the reason.
     *
     * @return the reason
     */
    public Error getError() {
        return error;
    }
}
