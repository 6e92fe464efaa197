package hmi.network.mib;

import java.util.logging.Logger;

/**
 * Name mapping chosen by the {@code bl} URL property (the device's product line). No product line
 * with names differing from the standard MIB names is known, so every value gives the identity
 * mapping; a line needing one would get its own NameMapper subclass here.
 */
public final class BLNameMapper extends NameMapper {

    private static final Logger LOGGER = Logger.getLogger(BLNameMapper.class.getName());

    private BLNameMapper() {
    }

    /**
     * @param bl the value of the {@code bl} URL property
     * @return the mapper of that product line; the identity NameMapper for every line known today
     */
    public static NameMapper create(String bl) {
        LOGGER.fine(() -> "No name mapping for product line " + bl + ", names are used as received");
        return new NameMapper();
    }
}
