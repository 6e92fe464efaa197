package hmi.network.mib.displayHint;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A parsed SMI DISPLAY-HINT (RFC 2579): either an integer hint ("d", "d-2", "x", "o", "b") or a
 * list of octet-string parts ("1x:", "255a", "2d-1d-1d,1d:1d:1d.1d,1a1d:1d"). Repeat indicators
 * ('*') are not supported. Instances are immutable.
 */
public final class DisplayHint {

    private static final Logger LOG = Logger.getLogger(DisplayHint.class.getName());

    /** Separator value of a part without separator. */
    static final char NO_SEPARATOR = 0;

    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /** 'd', 'x', 'o' or 'b' for integer hints, 0 for octet hints. */
    private final char integerFormat;
    private final int decimals;
    private final List<Part> parts;

    /** One octet-string part: octet count, format letter and separator (or NO_SEPARATOR). */
    record Part(int length, char format, char separator) {
    }

    private DisplayHint(char integerFormat, int decimals, List<Part> parts) {
        this.integerFormat = integerFormat;
        this.decimals = decimals;
        this.parts = parts;
    }

    /** Integer hint with format 'd', 'x', 'o' or 'b' and decimal places (for 'd'). */
    static DisplayHint integerHint(char format, int decimals) {
        return new DisplayHint(format, decimals, List.of());
    }

    /** Octet-string hint; the last part repeats. */
    static DisplayHint octetHint(List<Part> parts) {
        return new DisplayHint((char) 0, 0, List.copyOf(parts));
    }

    /** Parses a DISPLAY-HINT; lexical errors are reported as ParseException too. */
    public static DisplayHint parse(String hint) throws ParseException {
        if (hint == null) {
            throw new ParseException("Display hint is null");
        }
        synchronized (DisplayHintParser.class) {
            try {
                // The static ReInit creates the stream and token manager on first use.
                DisplayHintParser.ReInit(new StringReader(hint));
                return DisplayHintParser.hint();
            } catch (ParseException e) {
                LOG.log(Level.FINE, "Invalid display hint \"{0}\": {1}", new Object[] {hint, e.getMessage()});
                throw e;
            } catch (TokenMgrError e) {
                LOG.log(Level.FINE, "Invalid display hint \"{0}\": {1}", new Object[] {hint, e.getMessage()});
                throw new ParseException("Invalid display hint \"" + hint + "\": " + e.getMessage());
            }
        }
    }

    /** True for integer hints, false for octet-string hints. */
    public boolean isIntegerHint() {
        return integerFormat != 0;
    }

    /**
     * Formats an octet string. Each part takes its octet count (fewer at the end), the last part
     * repeats, and no separator follows the last octet.
     */
    public String format(byte[] octets) {
        requireOctetHint();
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int index = 0; pos < octets.length; index++) {
            Part part = parts.get(Math.min(index, parts.size() - 1));
            int n = Math.min(part.length(), octets.length - pos);
            appendOctets(sb, part.format(), octets, pos, n);
            pos += n;
            if (pos < octets.length && part.separator() != NO_SEPARATOR) {
                sb.append(part.separator());
            }
        }
        return sb.toString();
    }

    private static void appendOctets(StringBuilder sb, char format, byte[] octets, int pos, int n) {
        if (format == 'a' || format == 't') {
            sb.append(new String(octets, pos, n, StandardCharsets.UTF_8));
            return;
        }
        byte[] slice = new byte[n];
        System.arraycopy(octets, pos, slice, 0, n);
        BigInteger value = new BigInteger(1, slice);
        int radix = radix(format);
        String digits = value.toString(radix);
        int width = radix == 16 ? 2 * n : radix == 2 ? 8 * n : 0;
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(digits);
    }

    /** Parses text as produced by {@link #format(byte[])} back into octets. */
    public byte[] parseOctets(String text) throws java.text.ParseException {
        requireOctetHint();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        for (int index = 0; pos < text.length(); index++) {
            Part part = parts.get(Math.min(index, parts.size() - 1));
            boolean isText = part.format() == 'a' || part.format() == 't';
            int end = isText ? textEnd(text, pos, part) : digitsEnd(text, pos, part);
            if (end == pos) {
                throw new java.text.ParseException("Value for \"" + part.length() + part.format()
                        + "\" expected at position " + pos + " of \"" + text + "\"", pos);
            }
            String value = text.substring(pos, end);
            int radix = radix(part.format());
            // Only a repeat of the last part ends shortened (format pads it to its octets); listed
            // parts keep their length, as RFC 2579 text such as "fe80:0:0:0:0:0:0:1" is unpadded.
            boolean shortened = end == text.length() && index >= parts.size();
            int length = shortened && radix == 16 ? (end - pos + 1) / 2
                    : shortened && radix == 2 ? (end - pos + 7) / 8 : part.length();
            byte[] bytes = isText ? value.getBytes(StandardCharsets.UTF_8)
                    : toOctets(new BigInteger(value, radix), length);
            out.writeBytes(bytes);
            pos = end;
            if (pos < text.length() && part.separator() != NO_SEPARATOR) {
                if (text.charAt(pos) != part.separator() || pos + 1 == text.length()) {
                    throw new java.text.ParseException("Separator '" + part.separator()
                            + "' followed by a value expected at position " + pos + " of \"" + text + "\"", pos);
                }
                pos++;
            }
        }
        return out.toByteArray();
    }

    /** End of a text part: at most length UTF-8 octets, and not past its separator. */
    private static int textEnd(String text, int pos, Part part) {
        int end = pos;
        int octets = 0;
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            if (part.separator() != NO_SEPARATOR && cp == part.separator()) {
                break;
            }
            int size = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (octets + size > part.length()) {
                break;
            }
            octets += size;
            end += Character.charCount(cp);
        }
        return end;
    }

    /** End of a numeric part: fixed width for hex and binary, otherwise while the value fits. */
    private static int digitsEnd(String text, int pos, Part part) {
        int radix = radix(part.format());
        int maxDigits = radix == 16 ? 2 * part.length() : radix == 2 ? 8 * part.length() : Integer.MAX_VALUE;
        BigInteger limit = BigInteger.ONE.shiftLeft(8 * part.length());
        BigInteger value = BigInteger.ZERO;
        int end = pos;
        while (end < text.length() && end - pos < maxDigits) {
            int digit = Character.digit(text.charAt(end), radix);
            if (digit < 0) {
                break;
            }
            BigInteger next = value.multiply(BigInteger.valueOf(radix)).add(BigInteger.valueOf(digit));
            if (next.compareTo(limit) >= 0) {
                break;
            }
            value = next;
            end++;
        }
        return end;
    }

    /** Big-endian unsigned value in exactly length octets; the value is known to fit. */
    private static byte[] toOctets(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, result, length - copy, copy);
        return result;
    }

    /** Formats an integer, e.g. 1234 with "d-2" gives "12.34" and -5 gives "-0.05". */
    public String format(long value) {
        requireIntegerHint();
        if (integerFormat == 'd' && decimals > 0) {
            return BigDecimal.valueOf(value, decimals).toPlainString();
        }
        return Long.toString(value, radix(integerFormat));
    }

    /** Parses text as produced by {@link #format(long)}; fewer decimal places are accepted. */
    public long parseInteger(String text) throws java.text.ParseException {
        requireIntegerHint();
        String s = text.trim();
        try {
            if (integerFormat == 'd' && decimals > 0) {
                if (!DECIMAL.matcher(s).matches()) {
                    throw new NumberFormatException();
                }
                return new BigDecimal(s).movePointRight(decimals).longValueExact();
            }
            return Long.parseLong(s, radix(integerFormat));
        } catch (NumberFormatException | ArithmeticException e) {
            throw new java.text.ParseException("\"" + text + "\" does not match display hint", 0);
        }
    }

    private static int radix(char format) {
        switch (format) {
            case 'x':
                return 16;
            case 'o':
                return 8;
            case 'b':
                return 2;
            default:
                return 10;
        }
    }

    private void requireOctetHint() {
        if (isIntegerHint()) {
            throw new IllegalStateException("Integer display hint used for an octet string");
        }
    }

    private void requireIntegerHint() {
        if (!isIntegerHint()) {
            throw new IllegalStateException("Octet-string display hint used for an integer");
        }
    }
}
