package hmi.network.sql_lite;

import java.sql.SQLException;

/**
 * A JSON-RPC request was answered with an error object.
 */
public class SQLJsonRequestException extends SQLException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param reason the error text of the answer
     */
    public SQLJsonRequestException(String reason) {
        super(reason);
    }

    /**
     * Creates the exception with the error code of the answer.
     *
     * @param reason the error text of the answer
     * @param vendorCode the error code of the answer
     */
    public SQLJsonRequestException(String reason, int vendorCode) {
        super(reason, null, vendorCode);
    }
}
