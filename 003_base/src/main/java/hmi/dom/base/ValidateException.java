package hmi.dom.base;

/** XML text is not well-formed or does not match its schema, or the schema could not be loaded. */
public class ValidateException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidateException(String message) {
        super(message);
    }

    public ValidateException(String message, Throwable cause) {
        super(message, cause);
    }
}
