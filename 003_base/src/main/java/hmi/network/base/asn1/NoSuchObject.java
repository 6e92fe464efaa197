package hmi.network.base.asn1;

/**
 * The SNMP exception value noSuchObject (BER tag 0x80).
 */
public final class NoSuchObject extends ValuelessType {

    public static final NoSuchObject INSTANCE = new NoSuchObject();

    private NoSuchObject() {
        super("noSuchObject");
    }
}
