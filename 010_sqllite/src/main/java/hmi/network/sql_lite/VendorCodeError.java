package hmi.network.sql_lite;

/**
 * The vendor codes that the engine passes with its SQLExceptions (see
 * {@link java.sql.SQLException#getErrorCode()}), so that a caller can tell the kinds of statement
 * errors apart without reading the message.
 */
public final class VendorCodeError {

    /**
     * One kind of statement error and its vendor code.
     */
    public enum Error {
        /** The table named in the statement is not known. */
        TABLE_NOT_FOUND(1001),
        /** The name resolves to something that is not a table. */
        INVALID_TABLE(1002),
        /** A value or column does not have the type the statement needs. */
        WRONG_DATA_TYPE(1003),
        /** A column name cannot be resolved against the tables of the statement. */
        COLUMN_CANNOT_BE_RESOLVED(1004),
        /** An unqualified column name belongs to more than one table of the statement. */
        AMBIGOUS_COLUMN(1005),
        /** The condition of a conditional join is not supported. */
        INVALID_CONDITIONAL_JOIN(1006),
        /** A statement does not give all index columns of the table. */
        MISSING_INDEX_VARS(1007),
        /** A derived table has no correlation name. */
        ALIAS_MISSING(1008),
        /** An ORDER BY column is not part of the result. */
        ORDER_BY_COLUMN_MISSING(1009),
        /** The device reported an error with an extended description. */
        EXTENDED_ERROR(1010);

        private final int code;

        Error(int code) {
            this.code = code;
        }

        /**
         * Returns the vendor code.
         *
         * @return the code, unique among the constants
         */
        public int getCode() {
            return code;
        }
    }

    private VendorCodeError() {
    }
}
