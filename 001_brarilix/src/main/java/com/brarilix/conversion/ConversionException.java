/*
 * Checked exception declared by the converters' convert methods, carrying a message and optionally
 * the underlying cause.
 */
package com.brarilix.conversion;

public class ConversionException extends Exception {
    public ConversionException(final String errorMessage) {
        super(errorMessage);
    }

    public ConversionException(final String errorMessage, Throwable cause) { super(errorMessage, cause); }
}
