/*
 * Holds a fixed table from MAU type bit positions to MauType records. Each record pairs an OID
 * under 1.3.6.1.2.1.26.4 with a speed, a duplex code, a port type and a display alias. The table
 * is filled once by the instance initializer of an anonymous LinkedHashMap, so iteration follows
 * insertion order, which is ascending by position. Lookups go from position to record, from record
 * back to position, and from OID to record; getPortType is built on the OID lookup.
 */
package hmi.network.base.constants;

import hmi.network.base.asn1.Oid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Constants of the IEEE 802.3 MAU types.
 */
public final class MauTypeConstants {

    /**
     * MAU Type definition.
     */
    public static class MauType {

        /**
         * These are the duplex codes. Table entries whose duplex mode isn't stated use a literal
         * -1, the same value as UNKNOWN.
         */
        public final static int UNKNOWN = -1;    // unknown
        public final static int HALF_DUPLEX = 0;
        public final static int FULL_DUPLEX = 1;

        /**
         * All fields are set once in the constructor and the class has no setters.
         */
        private final Oid ifMauType;
        private final int duplexMode;
        private final int speed;
        private final String alias;
        private final PortType portType;

        public static enum PortType {
            TX, FX, UNKNOWN
        }

        /**
         * Speed comes before duplexMode in the argument list. Speed is in Mbit/s, as the aliases
         * show (1000 is "1G"). No argument is checked, so null values are stored as given.
         */
        public MauType(Oid ifMauType, int speed, int duplexMode, PortType portType, String alias) {
            this.ifMauType = ifMauType;
            this.speed = speed;
            this.duplexMode = duplexMode;
            this.portType = portType;
            this.alias = alias;
        }

        /**
         * @return the alias
         */
        @Override
        public String toString() {
            // The alias is not unique: positions 22, 24, 26, 28 and 30 all print "1G FDX", so this
            // text cannot identify a record.
            return alias;
        }

        /**
         * @return the speed
         */
        public int getSpeed() {
            return speed;
        }

        public int getDuplexMode() {
            return duplexMode;
        }

        /**
         * @return the ifMauType
         */
        public Oid getMauTypeOid() {
            return ifMauType;
        }

    }

    // mapping ConstansValue to MauType
    public static final Map<Integer, MauType> mauTypeMapping = new LinkedHashMap<Integer, MauType>() {
        {
            // unknown
            put(0, new MauType(new Oid("0.0"), -1, -1, MauType.PortType.UNKNOWN, "other or unknown"));

            // Positions 1 to 9 carry speed 10 and duplex -1, so these records give no duplex mode.
            put(1, new MauType(new Oid("1.3.6.1.2.1.26.4.1"), 10, -1, MauType.PortType.FX, "AUI"));

            put(2, new MauType(new Oid("1.3.6.1.2.1.26.4.2"), 10, -1, MauType.PortType.FX, "10Base5"));

            put(3, new MauType(new Oid("1.3.6.1.2.1.26.4.3"), 10, -1, MauType.PortType.FX, "FOIRL"));

            put(4, new MauType(new Oid("1.3.6.1.2.1.26.4.4"), 10, -1, MauType.PortType.FX, "10Base_2"));

            put(5, new MauType(new Oid("1.3.6.1.2.1.26.4.5"), 10, -1, MauType.PortType.FX, "10BASE_T"));

            put(6, new MauType(new Oid("1.3.6.1.2.1.26.4.6"), 10, -1, MauType.PortType.FX, "10BASE_FP"));

            put(7, new MauType(new Oid("1.3.6.1.2.1.26.4.7"), 10, -1, MauType.PortType.FX, "10BASE_FB"));

            put(8, new MauType(new Oid("1.3.6.1.2.1.26.4.8"), 10, -1, MauType.PortType.FX, "10BASE_FL"));

            put(9, new MauType(new Oid("1.3.6.1.2.1.26.4.9"), 10, -1, MauType.PortType.FX, "10BROAD_36"));

            // From here on the duplex code is set, and entries come in half/full pairs: 10 and 11
            // are TX half and full, while 12 and 13 are the same modes as FX.
            put(10, new MauType(new Oid("1.3.6.1.2.1.26.4.10"), 10, MauType.HALF_DUPLEX, MauType.PortType.TX, "10M HDX"));

            put(11, new MauType(new Oid("1.3.6.1.2.1.26.4.11"), 10, MauType.FULL_DUPLEX, MauType.PortType.TX, "10M FDX"));

            put(12, new MauType(new Oid("1.3.6.1.2.1.26.4.12"), 10, MauType.HALF_DUPLEX, MauType.PortType.FX, "10M HDX"));

            put(13, new MauType(new Oid("1.3.6.1.2.1.26.4.13"), 10, MauType.FULL_DUPLEX, MauType.PortType.FX, "10M FDX"));

            put(14, new MauType(new Oid("1.3.6.1.2.1.26.4.14"), 100, -1, MauType.PortType.FX, "100BASE_T4"));

            put(15, new MauType(new Oid("1.3.6.1.2.1.26.4.15"), 100, MauType.HALF_DUPLEX, MauType.PortType.TX, "100M HDX"));

            put(16, new MauType(new Oid("1.3.6.1.2.1.26.4.16"), 100, MauType.FULL_DUPLEX, MauType.PortType.TX, "100M FDX"));

            put(17, new MauType(new Oid("1.3.6.1.2.1.26.4.17"), 100, MauType.HALF_DUPLEX, MauType.PortType.FX, "100M HDX"));

            put(18, new MauType(new Oid("1.3.6.1.2.1.26.4.18"), 100, MauType.FULL_DUPLEX, MauType.PortType.FX, "100M FDX"));

            put(19, new MauType(new Oid("1.3.6.1.2.1.26.4.19"), 100, MauType.HALF_DUPLEX, MauType.PortType.FX, "100BASE_T2HD"));

            put(20, new MauType(new Oid("1.3.6.1.2.1.26.4.20"), 100, MauType.FULL_DUPLEX, MauType.PortType.FX, "100BASE_T2FD"));

            put(21, new MauType(new Oid("1.3.6.1.2.1.26.4.21"), 1000, MauType.HALF_DUPLEX, MauType.PortType.FX, "1G HDX"));

            put(22, new MauType(new Oid("1.3.6.1.2.1.26.4.22"), 1000, MauType.FULL_DUPLEX, MauType.PortType.FX, "1G FDX"));

            put(23, new MauType(new Oid("1.3.6.1.2.1.26.4.23"), 1000, MauType.HALF_DUPLEX, MauType.PortType.FX, "1G HDX"));

            put(24, new MauType(new Oid("1.3.6.1.2.1.26.4.24"), 1000, MauType.FULL_DUPLEX, MauType.PortType.FX, "1G FDX"));

            put(25, new MauType(new Oid("1.3.6.1.2.1.26.4.25"), 1000, MauType.HALF_DUPLEX, MauType.PortType.TX, "1G HDX"));

            put(26, new MauType(new Oid("1.3.6.1.2.1.26.4.26"), 1000, MauType.FULL_DUPLEX, MauType.PortType.TX, "1G FDX"));

            put(27, new MauType(new Oid("1.3.6.1.2.1.26.4.27"), 1000, MauType.HALF_DUPLEX, MauType.PortType.FX, "1G HDX"));

            put(28, new MauType(new Oid("1.3.6.1.2.1.26.4.28"), 1000, MauType.FULL_DUPLEX, MauType.PortType.FX, "1G FDX"));

            put(29, new MauType(new Oid("1.3.6.1.2.1.26.4.29"), 1000, MauType.HALF_DUPLEX, MauType.PortType.TX, "1G HDX"));

            put(30, new MauType(new Oid("1.3.6.1.2.1.26.4.30"), 1000, MauType.FULL_DUPLEX, MauType.PortType.TX, "1G FDX"));

            // Positions 31 to 40 are all 10000 Mbit/s FX full duplex and share the alias "10G", so
            // only their OIDs tell them apart.
            put(31, new MauType(new Oid("1.3.6.1.2.1.26.4.31"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(32, new MauType(new Oid("1.3.6.1.2.1.26.4.32"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(33, new MauType(new Oid("1.3.6.1.2.1.26.4.33"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(34, new MauType(new Oid("1.3.6.1.2.1.26.4.34"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(35, new MauType(new Oid("1.3.6.1.2.1.26.4.35"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(36, new MauType(new Oid("1.3.6.1.2.1.26.4.36"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(37, new MauType(new Oid("1.3.6.1.2.1.26.4.37"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(38, new MauType(new Oid("1.3.6.1.2.1.26.4.38"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(39, new MauType(new Oid("1.3.6.1.2.1.26.4.39"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            put(40, new MauType(new Oid("1.3.6.1.2.1.26.4.40"), 10000, MauType.FULL_DUPLEX, MauType.PortType.FX, "10G"));

            // 41 not used
            put(42, new MauType(new Oid("1.3.6.1.2.1.26.4.42"), 10000, -1, MauType.PortType.UNKNOWN, "UTP copper"));

            // 43-53 not used
            put(54, new MauType(new Oid("1.3.6.1.2.1.26.4.54"), 10000, MauType.FULL_DUPLEX, MauType.PortType.TX, "10G"));

            // 55-102 not in use
            put(103, new MauType(new Oid("1.3.6.1.2.1.26.4.103"), 2500, -1, MauType.PortType.TX, "2,5G"));

            // 104-108 not in use
            put(109, new MauType(new Oid("1.3.6.1.2.1.26.4.109"), 2500, -1, MauType.PortType.TX, "2,5G"));

            // Positions 103, 109 and 110 are 2500 Mbit/s with duplex -1, and 110 is the only FX
            // entry of the three.
            put(110, new MauType(new Oid("1.3.6.1.2.1.26.4.110"), 2500, -1, MauType.PortType.FX, "2,5G"));
        }
    };

    /**
     * Returns null for a position that is not in the table, such as 41 or 55.
     */
    public static MauType getMauType(int ifMauTypeListBitsPosition) {
        return mauTypeMapping.get(ifMauTypeListBitsPosition);
    }

    /**
     * Searches the entries for a value equal to mauType. MauType does not override equals, so only
     * the same instance taken from the table matches. When nothing matches, as with a newly
     * constructed MauType or null, Optional.get throws NoSuchElementException.
     */
    public static Integer getPosition(MauType mauType) {
        return mauTypeMapping.entrySet().stream()
                .filter(e -> Objects.equals(e.getValue(), mauType))
                .map(Map.Entry::getKey)
                .findAny()
                .get();
    }

    /**
     * Scans the records in insertion order and returns the first one whose OID equals ifMauType
     * under Oid.equals, or null if none does.
     */
    public static MauType getMauType(Oid ifMauType) {
        for (MauType m : mauTypeMapping.values()) {
            if (m.getMauTypeOid().equals(ifMauType)) {
                return m;
            }
        }
        return null;
    }

    /**
     * getMauType returns null for an OID that is not in the table, so in that case this line
     * throws NullPointerException.
     */
    public static MauType.PortType getPortType(Oid ifMauType) {
        return getMauType(ifMauType).portType;
    }

}
