package hmi.network.mib;

/**
 * A text could not be converted to an ASN.1 value of a syntax: malformed text, an unknown enum
 * label, or a value outside the SIZE or range constraints.
 */
public class NotConvertableException extends Exception {

    private final String value;

    /**
     * @param reason what failed, e.g. the syntax name or constraint
     * @param value  the text that could not be converted
     */
    public NotConvertableException(String reason, String value) {
        super(reason + ": \"" + value + "\"");
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
