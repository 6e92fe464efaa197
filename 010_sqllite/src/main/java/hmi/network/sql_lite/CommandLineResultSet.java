package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;

/**
 * The answer of a command line as a result set: one row with the text in the column
 * {@code content} (VARCHAR), read by {@code textarea_to_recordset}.
 */
class CommandLineResultSet extends NavigableResultSetImpl {

    /**
     * @param text the answer of the command, without its end token
     */
    CommandLineResultSet(String text) throws SQLException {
        super(Collections.singletonList(new Attribute("content").setType(Types.VARCHAR)));
        createAndAddEntry().setValue(1, text);
    }
}
