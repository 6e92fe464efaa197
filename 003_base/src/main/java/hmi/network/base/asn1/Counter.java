package hmi.network.base.asn1;

/**
 * Counter32, a wrapping unsigned 32-bit counter (BER tag 0x41).
 */
public final class Counter extends UnsignedInteger32 {

    private Counter(long value) {
        super(value);
    }

    /**
     * @throws IllegalArgumentException when value lies outside 0..4294967295
     */
    public static Counter valueOf(long value) {
        return new Counter(value);
    }

    /**
     * @throws IllegalArgumentException (NumberFormatException included) for text that is not a
     *                                  decimal number in 0..4294967295
     */
    public static Counter parseCounter(String text) {
        return new Counter(Long.parseLong(text));
    }
}
