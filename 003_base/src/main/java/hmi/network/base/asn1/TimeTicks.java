package hmi.network.base.asn1;

/**
 * TimeTicks, hundredths of a second as an unsigned 32-bit value (BER tag 0x43).
 */
public final class TimeTicks extends UnsignedInteger32 {

    private TimeTicks(long value) {
        super(value);
    }

    /**
     * @throws IllegalArgumentException when value lies outside 0..4294967295
     */
    public static TimeTicks valueOf(long value) {
        return new TimeTicks(value);
    }

    /**
     * @throws IllegalArgumentException (NumberFormatException included) for text that is not a
     *                                  decimal number in 0..4294967295
     */
    public static TimeTicks parseTimeTicks(String text) {
        return new TimeTicks(Long.parseLong(text));
    }
}
