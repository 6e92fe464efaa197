package hmi.network.mib;

import java.util.ArrayList;
import java.util.List;

/**
 * A SIZE constraint (octet counts) or value range constraint: a union of closed ranges, as in
 * {@code (0..255)} or {@code (0 | 6 | 8..16)}.
 */
public class Ranges {

    /** One closed range lower..upper. */
    public static class Range {

        private final long lower;
        private final long upper;

        public Range(long lower, long upper) {
            this.lower = lower;
            this.upper = upper;
        }

        boolean contains(long value) {
            return lower <= value && value <= upper;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Range && ((Range) o).lower == lower && ((Range) o).upper == upper;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(lower) * 31 + Long.hashCode(upper);
        }

        /** "lower..upper", or just "lower" for a single value. */
        @Override
        public String toString() {
            return lower == upper ? Long.toString(lower) : lower + ".." + upper;
        }
    }

    private final List<Range> ranges;

    public Ranges(Range... ranges) {
        this.ranges = List.of(ranges);
    }

    /**
     * Parses the form of {@link #toString()}, e.g. "0..255" or "0|6|8..16".
     *
     * @throws NumberFormatException for other text
     */
    static Ranges parse(String text) {
        List<Range> list = new ArrayList<>();
        for (String part : text.split("\\|")) {
            int dots = part.indexOf("..", 1);
            long lower = Long.parseLong(part.substring(0, dots < 0 ? part.length() : dots).trim());
            list.add(new Range(lower, dots < 0 ? lower : Long.parseLong(part.substring(dots + 2).trim())));
        }
        return new Ranges(list.toArray(new Range[0]));
    }

    /**
     * @return the largest upper bound, or null when there is no range
     */
    public Long getMax() {
        return ranges.stream().map(r -> r.upper).max(Long::compare).orElse(null);
    }

    /**
     * @return whether exactly one value is allowed, e.g. SIZE (6)
     */
    public boolean hasFixedSize() {
        return !ranges.isEmpty() && ranges.stream().allMatch(r -> r.lower == r.upper && r.lower == ranges.get(0).lower);
    }

    boolean contains(long value) {
        return ranges.stream().anyMatch(r -> r.contains(value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ranges && ranges.equals(((Ranges) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Range r : ranges) {
            text.append(text.length() == 0 ? "" : "|").append(r);
        }
        return text.toString();
    }
}
