package hmi.network.base.asn1;

/**
 * The ASN.1 NULL value (BER tag 0x05).
 */
public final class ASN1Null extends ValuelessType {

    public static final ASN1Null INSTANCE = new ASN1Null();

    private ASN1Null() {
        super("Null");
    }
}
