package hmi.network.base.asn1;

/**
 * The SNMP exception value noSuchInstance (BER tag 0x81).
 */
public final class NoSuchInstance extends ValuelessType {

    public static final NoSuchInstance INSTANCE = new NoSuchInstance();

    private NoSuchInstance() {
        super("noSuchInstance");
    }
}
