package hmi.network.mib;

/**
 * A named value converter between a display text (e.g. an interface name "1/3") and the text of
 * the ASN.1 value (e.g. "3"), used by {@link Syntax.Format#converter}.
 */
public interface Converter {

    /** The identity converter, named "none". */
    Converter NONE_CONVERTER = new Converter() {
        @Override
        public String toDisplayString(String asn1String) {
            return asn1String;
        }

        @Override
        public String toAsn1String(String displayString) {
            return displayString;
        }

        @Override
        public String getName() {
            return "none";
        }
    };

    /** Second spelling of {@link #NONE_CONVERTER}; the same object. */
    Converter NoneConverter = NONE_CONVERTER;

    String toDisplayString(String asn1String);

    String toAsn1String(String displayString);

    String getName();
}
