package hmi.network.mib.constants;

/**
 * Enumerations of SNMP-VIEW-BASED-ACM-MIB (RFC 3415).
 */
public final class SNMP_VIEW_BASED_ACM_MIB {

    private SNMP_VIEW_BASED_ACM_MIB() {
    }

    /**
     * vacmViewTreeFamilyType: whether a subtree family is part of a MIB view or cut out of it.
     */
    public enum VACM_VIEW_TREE_FAMILY_TYPE {
        INCLUDED(1), EXCLUDED(2);

        private final int value;

        VACM_VIEW_TREE_FAMILY_TYPE(int value) {
            this.value = value;
        }

        /**
         * @throws IllegalArgumentException if the value is null or neither 1 nor 2
         */
        public static VACM_VIEW_TREE_FAMILY_TYPE fromValue(Integer value) {
            for (VACM_VIEW_TREE_FAMILY_TYPE type : values()) {
                if (value != null && type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown vacmViewTreeFamilyType: " + value);
        }
    }
}
