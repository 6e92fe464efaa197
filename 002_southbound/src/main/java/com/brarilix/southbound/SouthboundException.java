package com.brarilix.southbound;

import lombok.Getter;

/**
 * An error of the back end service with its ErrorKey. getMessage is always
 * "key: &lt;KEY&gt;, message: &lt;message&gt;", the message being the given text or else the
 * cause's toString (SqlImplementation's retry compares this text).
 */
@Getter
public class SouthboundException extends RuntimeException {

    private final ErrorKey key;

    public SouthboundException(ErrorKey key) {
        this(null, null, key);
    }

    public SouthboundException(Throwable cause, ErrorKey key) {
        this(null, cause, key);
    }

    public SouthboundException(String message, ErrorKey key) {
        this(message, null, key);
    }

    public SouthboundException(String message, Throwable cause, ErrorKey key) {
        super(message, cause);
        this.key = key;
    }

    @Override
    public String getMessage() {
        return "key: " + key + ", message: " + (super.getMessage() != null ? super.getMessage() : getCause());
    }
}
