package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.displayHint.DisplayHint;
import hmi.network.mib.displayHint.ParseException;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SYNTAX of an OBJECT-TYPE: an ASN.1 base type, optionally refined by a chain of textual
 * conventions (the parent syntax), with SIZE or value ranges, named numbers and a DISPLAY-HINT.
 * Size, enum and hint are inherited from the parent when not set here.
 * <p>
 * Text conversions by {@link Format}:
 * <ul>
 * <li>asn1Format: numbers in decimal, OIDs and IP addresses dotted, OCTET STRING/BITS/Opaque as
 * two-digit lower-case hex octets separated by ':' ("00:1b:ff", "" when empty). Parsing also
 * accepts hex without separators and enum labels.</li>
 * <li>displayHintAndEnumFormat: enum values as their label ("up"), DISPLAY-HINT formatting for
 * values whose syntax has a hint, otherwise as asn1Format. Parsing accepts "up", "up(1)" and
 * "1".</li>
 * <li>converter: displayHintAndEnumFormat passed through the {@link Converter}
 * (toDisplayString on output, toAsn1String before parsing); a null converter changes nothing.</li>
 * </ul>
 * Parsing checks the ranges (octet count for strings) and the enum values.
 */
public class Syntax {

    /** How values are written as text. */
    public enum Format {
        asn1Format, displayHintAndEnumFormat, converter
    }

    public static final String ASN1BASETYPE_OCTETSTRING = "OCTET STRING";
    static final String INTEGER = "INTEGER";
    static final String INTEGER32 = "Integer32";
    static final String UNSIGNED32 = "Unsigned32";
    static final String GAUGE32 = "Gauge32";
    static final String COUNTER32 = "Counter32";
    static final String COUNTER64 = "Counter64";
    static final String TIMETICKS = "TimeTicks";
    static final String IPADDRESS = "IpAddress";
    static final String OBJECT_IDENTIFIER = "OBJECT IDENTIFIER";
    static final String BITS = "BITS";
    static final String OPAQUE = "Opaque";
    /** SMIv1 names. */
    static final String COUNTER = "Counter";
    static final String GAUGE = "Gauge";
    static final String NETWORK_ADDRESS = "NetworkAddress";

    /** Names accepted as ASN.1 base type. */
    static final Set<String> BASE_TYPES = Set.of(INTEGER, INTEGER32, UNSIGNED32, GAUGE32, COUNTER32, COUNTER64,
            TIMETICKS, IPADDRESS, OBJECT_IDENTIFIER, ASN1BASETYPE_OCTETSTRING, BITS, OPAQUE, COUNTER, GAUGE,
            NETWORK_ADDRESS);

    private static final Map<Class<? extends ASN1Class>, String> BASE_TYPE_OF_CLASS = Map.of(Integer32.class,
            INTEGER32, Gauge.class, GAUGE32, Counter.class, COUNTER32, Counter64.class, COUNTER64, TimeTicks.class,
            TIMETICKS, IpAddress.class, IPADDRESS, Oid.class, OBJECT_IDENTIFIER, OctetString.class,
            ASN1BASETYPE_OCTETSTRING);

    private static final Pattern LABEL_AND_NUMBER = Pattern.compile("[A-Za-z][\\w-]*\\((-?\\d+)\\)");
    private static final Logger LOGGER = Logger.getLogger(Syntax.class.getName());

    private final String name;
    private final String baseType;
    private final Syntax parent;
    private Ranges size;
    private MibEnum mibEnum;
    private String displayHint;
    /** The parsed effective hint; null until first needed, empty when absent or invalid. */
    private volatile Optional<DisplayHint> parsedHint;

    /**
     * A syntax named name; when name is an ASN.1 base type ("INTEGER", "OCTET STRING",
     * "Integer32", ...) it is also the base type, otherwise the syntax has none.
     */
    public Syntax(String name) {
        this(name, null);
    }

    /**
     * A textual convention or refinement named name, based on parent (whose base type it takes);
     * with a null parent the same as {@link #Syntax(String)}.
     */
    Syntax(String name, Syntax parent) {
        this.name = name;
        this.parent = parent;
        this.baseType = parent != null ? parent.baseType : BASE_TYPES.contains(name) ? name : null;
    }

    /**
     * @throws IllegalArgumentException for a class without SMI base type
     */
    public static Syntax create(Class<? extends ASN1Class> type) {
        String base = BASE_TYPE_OF_CLASS.get(type);
        if (base == null) {
            throw new IllegalArgumentException("No SMI base type for " + type.getName());
        }
        return new Syntax(base);
    }

    /**
     * @return the textual convention name (e.g. "DisplayString"), or the base type name
     */
    public String getName() {
        return name;
    }

    /** The syntax this one refines, or null. */
    Syntax getParent() {
        return parent;
    }

    /** Same as getSize(true). */
    public Ranges getSize() {
        return getSize(true);
    }

    /**
     * @param inherited whether a size missing here is taken from the textual convention chain
     * @return the SIZE (octet strings) or value range, or null
     */
    public Ranges getSize(boolean inherited) {
        return size != null || !inherited || parent == null ? size : parent.getSize(true);
    }

    public void setSize(Ranges size) {
        this.size = size;
    }

    /**
     * @return the named numbers, own or inherited, or null
     */
    public MibEnum getEnum() {
        return mibEnum != null || parent == null ? mibEnum : parent.getEnum();
    }

    /** The named numbers set on this syntax itself. */
    MibEnum getOwnEnum() {
        return mibEnum;
    }

    public void setEnum(MibEnum mibEnum) {
        this.mibEnum = mibEnum;
    }

    /**
     * @param inherited whether a hint missing here is taken from the textual convention chain
     */
    String getDisplayHint(boolean inherited) {
        return displayHint != null || !inherited || parent == null ? displayHint : parent.getDisplayHint(true);
    }

    void setDisplayHint(String displayHint) {
        this.displayHint = displayHint;
        this.parsedHint = null;
    }

    public boolean isEncodedAsInteger() {
        return INTEGER.equals(baseType) || INTEGER32.equals(baseType);
    }

    /** Gauge32, Unsigned32 and the SMIv1 Gauge. */
    public boolean isEncodedAsGauge() {
        return GAUGE32.equals(baseType) || UNSIGNED32.equals(baseType) || GAUGE.equals(baseType);
    }

    /** Counter32 and the SMIv1 Counter. */
    public boolean isEncodedAsCounter() {
        return COUNTER32.equals(baseType) || COUNTER.equals(baseType);
    }

    public boolean isEncodedAsCounter64() {
        return COUNTER64.equals(baseType);
    }

    public boolean isEncodedAsTimeTicks() {
        return TIMETICKS.equals(baseType);
    }

    public boolean isEncodedAsIpAddress() {
        return IPADDRESS.equals(baseType);
    }

    /** The SMIv1 NetworkAddress; its values are IpAddress. */
    public boolean isEncodedAsNetworkAddress() {
        return NETWORK_ADDRESS.equals(baseType);
    }

    public boolean isEncodedAsObjectIdentifier() {
        return OBJECT_IDENTIFIER.equals(baseType);
    }

    /** OCTET STRING, and BITS and Opaque, whose values are octet strings too. */
    public boolean isEncodedAsOctetString() {
        return ASN1BASETYPE_OCTETSTRING.equals(baseType) || BITS.equals(baseType) || OPAQUE.equals(baseType);
    }

    /** Any integer type: INTEGER, Integer32, Gauge, Counter, Counter64, TimeTicks. */
    public boolean isEncodedAsNumber() {
        return isEncodedAsInteger() || isEncodedAsGauge() || isEncodedAsCounter() || isEncodedAsCounter64()
                || isEncodedAsTimeTicks();
    }

    /** Whether the textual convention chain contains TruthValue. */
    public boolean isTruthValue() {
        return hasConvention("TruthValue");
    }

    /** Whether the textual convention chain contains RowStatus. */
    public boolean isRowStatus() {
        return hasConvention("RowStatus");
    }

    private boolean hasConvention(String conventionName) {
        for (Syntax s = this; s != null; s = s.parent) {
            if (conventionName.equals(s.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether displayHintAndEnumFormat differs from asn1Format for this syntax: it has a
     *         usable DISPLAY-HINT or named numbers
     */
    public boolean supportsDisplayHintInputFormat() {
        return octetHint() != null || integerHint() != null || (isEncodedAsInteger() && getEnum() != null);
    }

    private DisplayHint hint() {
        Optional<DisplayHint> hint = parsedHint;
        if (hint == null) {
            String text = getDisplayHint(true);
            hint = Optional.empty();
            if (text != null) {
                try {
                    hint = Optional.of(DisplayHint.parse(text));
                } catch (ParseException | RuntimeException e) {
                    LOGGER.log(Level.FINE, "Ignoring DISPLAY-HINT \"{0}\" of {1}", new Object[] {text, name});
                }
            }
            parsedHint = hint;
        }
        return hint.orElse(null);
    }

    private DisplayHint octetHint() {
        DisplayHint h = hint();
        return h != null && !h.isIntegerHint() && isEncodedAsOctetString() ? h : null;
    }

    private DisplayHint integerHint() {
        DisplayHint h = hint();
        return h != null && h.isIntegerHint() && isEncodedAsNumber() && !isEncodedAsCounter64() ? h : null;
    }

    /**
     * Parses text into a value of this syntax and checks ranges and enum values.
     *
     * @param converter used with Format.converter only; may be null
     * @throws NotConvertableException for malformed text, an unknown label or a constraint
     *                                 violation
     */
    public ASN1Class convertString2ASN1Object(String text, Format format, Converter converter)
            throws NotConvertableException {
        if (text == null) {
            throw new NotConvertableException(name + ": no value", null);
        }
        String input = text;
        if (format == Format.converter && converter != null) {
            try {
                input = converter.toAsn1String(text);
            } catch (RuntimeException e) {
                throw new NotConvertableException(name + ": converter " + converter.getName() + " failed", text);
            }
        }
        ASN1Class value = parse(input, format != Format.asn1Format);
        checkConstraints(value, text);
        return value;
    }

    private ASN1Class parse(String text, boolean display) throws NotConvertableException {
        String trimmed = text.trim();
        try {
            if (isEncodedAsInteger()) {
                return Integer32.valueOf(parseNumber(trimmed, display));
            } else if (isEncodedAsGauge()) {
                return Gauge.valueOf(parseNumber(trimmed, display));
            } else if (isEncodedAsCounter()) {
                return Counter.valueOf(parseNumber(trimmed, display));
            } else if (isEncodedAsTimeTicks()) {
                return TimeTicks.valueOf(parseNumber(trimmed, display));
            } else if (isEncodedAsCounter64()) {
                return Counter64.valueOf(trimmed);
            } else if (isEncodedAsIpAddress() || isEncodedAsNetworkAddress()) {
                return IpAddress.parse(trimmed);
            } else if (isEncodedAsObjectIdentifier()) {
                return new Oid(trimmed);
            } else if (isEncodedAsOctetString()) {
                DisplayHint h = display ? octetHint() : null;
                return new OctetString(h != null ? h.parseOctets(text) : parseHex(text));
            }
        } catch (IllegalArgumentException | UnknownHostException | java.text.ParseException e) {
            throw new NotConvertableException(name + ": " + e.getMessage(), text);
        }
        throw new NotConvertableException(name + " has no ASN.1 base type", text);
    }

    /** An enum label, "label(n)", an integer-hint text (display only) or a decimal number. */
    private long parseNumber(String text, boolean display) throws java.text.ParseException {
        Matcher m = LABEL_AND_NUMBER.matcher(text);
        if (m.matches()) {
            return Long.parseLong(m.group(1));
        }
        MibEnum.Entry entry = getEnum() != null ? getEnum().findByName(text) : null;
        if (entry != null) {
            return entry.getValue();
        }
        DisplayHint h = display ? integerHint() : null;
        return h != null ? h.parseInteger(text) : Long.parseLong(text);
    }

    /** Hex octets, either two digits each without separator or 1-2 digits separated by ':' or blanks. */
    private static byte[] parseHex(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return new byte[0];
        }
        String[] tokens = trimmed.split("[:\\s]+");
        if (tokens.length == 1) {
            if (trimmed.length() % 2 != 0) {
                throw new IllegalArgumentException("Odd number of hex digits");
            }
            return OctetString.create(trimmed).getBytes();
        }
        byte[] octets = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].isEmpty() || tokens[i].length() > 2) {
                throw new IllegalArgumentException("Not a hex octet: " + tokens[i]);
            }
            octets[i] = OctetString.create(tokens[i]).getBytes()[0];
        }
        return octets;
    }

    private void checkConstraints(ASN1Class value, String text) throws NotConvertableException {
        Long number = null;
        if (value instanceof OctetString) {
            number = (long) ((OctetString) value).getBytes().length;
        } else if (value instanceof Integer32) {
            number = (long) ((Integer32) value).getValue();
        } else if (value instanceof Gauge) {
            number = ((Gauge) value).longValue();
        } else if (value instanceof Counter) {
            number = ((Counter) value).longValue();
        } else if (value instanceof TimeTicks) {
            number = ((TimeTicks) value).longValue();
        }
        Ranges ranges = getSize();
        if (number != null && ranges != null && !ranges.contains(number)) {
            throw new NotConvertableException(name + ": " + (value instanceof OctetString ? "size " : "") + number
                    + " outside " + ranges, text);
        }
        if (value instanceof Integer32 && getEnum() != null && getEnum().findByValue(number) == null) {
            throw new NotConvertableException(name + ": " + number + " is not one of " + getEnum(), text);
        }
    }

    /**
     * Writes value as text; values of a class not matching the syntax are written as asn1Format.
     *
     * @param converter used with Format.converter only; may be null
     * @return the text, or null for a null value
     */
    public String convertAsn1Object2String(ASN1Class value, Format format, Converter converter) {
        String text = format(value, format != Format.asn1Format);
        return format == Format.converter && converter != null && text != null ? converter.toDisplayString(text) : text;
    }

    private String format(ASN1Class value, boolean display) {
        if (value == null) {
            return null;
        }
        DisplayHint intHint = display ? integerHint() : null;
        if (value instanceof Integer32) {
            int number = ((Integer32) value).getValue();
            MibEnum.Entry entry = display && getEnum() != null ? getEnum().findByValue(number) : null;
            return entry != null ? entry.getName() : intHint != null ? intHint.format(number) : Integer.toString(number);
        } else if (value instanceof Gauge || value instanceof Counter || value instanceof TimeTicks) {
            long number = Long.parseLong(value.toString());
            return intHint != null ? intHint.format(number) : Long.toString(number);
        } else if (value instanceof OctetString) {
            byte[] octets = ((OctetString) value).getBytes();
            DisplayHint h = display ? octetHint() : null;
            return h != null ? h.format(octets) : toHex(octets);
        } else if (value instanceof IpAddress) {
            return ((IpAddress) value).getHostAddress();
        }
        return value.toString();
    }

    private static String toHex(byte[] octets) {
        StringBuilder hex = new StringBuilder();
        for (byte b : octets) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** Equal name, base type, own size, enum and hint, and equal parents. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Syntax) || o.getClass() != getClass()) {
            return false;
        }
        Syntax s = (Syntax) o;
        return Objects.equals(name, s.name) && Objects.equals(baseType, s.baseType) && Objects.equals(size, s.size)
                && Objects.equals(mibEnum, s.mibEnum) && Objects.equals(displayHint, s.displayHint)
                && Objects.equals(parent, s.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, baseType, size, displayHint);
    }

    @Override
    public String toString() {
        return name;
    }
}
