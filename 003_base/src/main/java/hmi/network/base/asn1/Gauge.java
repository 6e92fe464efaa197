package hmi.network.base.asn1;

/**
 * Gauge32 or Unsigned32, an unsigned 32-bit value (BER tag 0x42).
 */
public final class Gauge extends UnsignedInteger32 {

    private Gauge(long value) {
        super(value);
    }

    /**
     * @throws IllegalArgumentException when value lies outside 0..4294967295
     */
    public static Gauge valueOf(long value) {
        return new Gauge(value);
    }

    /**
     * @throws IllegalArgumentException (NumberFormatException included) for text that is not a
     *                                  decimal number in 0..4294967295
     */
    public static Gauge parseGauge(String text) {
        return new Gauge(Long.parseLong(text));
    }
}
