/*
 * Holds the logger names and a few string constants shared across the package. Most logger names
 * extend "SQL" with a dotted suffix, so java.util.logging settings on "SQL" also reach those child
 * loggers.
 */
package hmi.network.sql_lite;

public class SQLConstants {
	public static final String SQL_LOGGER_NAME = "SQL";

	public static final String MOPS_LOGGER_NAME = SQL_LOGGER_NAME + ".MOPS";

	public static final String TABLE_LOGGER_NAME = SQL_LOGGER_NAME + ".Table";

	public static final String BASE_LOGGER_NAME = SQL_LOGGER_NAME + ".base";

	/**
	 * This name has no "SQL" prefix, so levels set on the "SQL" logger do not apply to it.
	 */
	public static final String PROCESSING_LOGGER_NAME = "processing";

	public static final String PARSER_LOGGER_NAME = SQL_LOGGER_NAME + ".parser";

	public static final String SNMP_LOGGER_NAME = SQL_LOGGER_NAME + ".SNMP";

	public static final String HTTP_LOGGER_NAME = SQL_LOGGER_NAME + ".HTTP";

	public static final String CLI_LOGGER_NAME = SQL_LOGGER_NAME + ".cli";

	public static final String JSON_RPC_LOGGER_NAME = SQL_LOGGER_NAME + ".JSON_RPC";

	// JSON
	final static String JSON_OBJECT_KEYS = "json_object_keys";

	final static String JSON_ARRAY_ELEMENTS = "json_array_elements";

	final static String JSON_ARRAY_LENGTH = "json_array_length";
}
