package hmi.network.mib;

/**
 * Maps MIB module and object names received from a device to the names used locally. This base
 * class is the identity.
 */
public class NameMapper {

    /**
     * @return the local name for name; null stays null
     */
    public String getTo(String name) {
        return name;
    }
}
