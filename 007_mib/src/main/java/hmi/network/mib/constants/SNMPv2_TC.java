package hmi.network.mib.constants;

/**
 * Textual conventions of SNMPv2-TC (RFC 2579).
 */
public final class SNMPv2_TC {

    private SNMPv2_TC() {
    }

    /**
     * RowStatus: the state of a conceptual row, and the commands that create and delete rows.
     */
    public enum RowStatus {
        ACTIVE(1), NOT_IN_SERVICE(2), NOT_READY(3), CREATE_AND_GO(4), CREATE_AND_WAIT(5), DESTROY(6);

        private final int value;

        RowStatus(int value) {
            this.value = value;
        }

        /**
         * Boxed, since callers pass it on to Integer32.valueOf and to toString().
         */
        public Integer getValue() {
            return value;
        }

        /**
         * @throws IllegalArgumentException if the value is null or not in 1..6
         */
        public static RowStatus fromValue(Integer value) {
            for (RowStatus status : values()) {
                if (value != null && status.value == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown RowStatus: " + value);
        }
    }

    /**
     * TruthValue, which encodes true as 1 and false as 2, not as 0.
     */
    public enum TruthValue {
        TRUE(1), FALSE(2);

        private final int value;

        TruthValue(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
