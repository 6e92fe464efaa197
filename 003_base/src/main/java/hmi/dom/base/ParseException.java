package hmi.dom.base;

/** XML text could not be parsed into a document. */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
