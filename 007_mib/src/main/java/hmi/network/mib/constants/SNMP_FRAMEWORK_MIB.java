package hmi.network.mib.constants;

/**
 * Textual conventions of SNMP-FRAMEWORK-MIB (RFC 3411).
 */
public final class SNMP_FRAMEWORK_MIB {

    private SNMP_FRAMEWORK_MIB() {
    }

    /**
     * SnmpSecurityLevel, ordered from least to most secure.
     */
    public enum SnmpSecurityLevel {
        noAuthNoPriv(1), authNoPriv(2), authPriv(3);

        private final int value;

        SnmpSecurityLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @throws IllegalArgumentException if the value is not 1, 2 or 3
         */
        public static SnmpSecurityLevel fromValue(int value) {
            for (SnmpSecurityLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            throw new IllegalArgumentException("Unknown SnmpSecurityLevel: " + value);
        }
    }

    /**
     * SnmpSecurityModel values registered in RFC 3411; any (0) is the wildcard.
     */
    public enum SnmpSecurityModel {
        any(0), SNMPv1(1), SNMPv2c(2), USM(3);

        private final int value;

        SnmpSecurityModel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
