package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Syntax;

import java.sql.SQLException;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsType;

/**
 * <p>
 * An object that can be used to get information about the
 * types and properties of the columns in a
 * <code>ResultSet</code> object.
 * </p>
 */
@JsType(namespace = "sql",name = "ResultSetMetaData")
public interface ResultMetaData {
	/**
	 * <p>Returns the number of columns in this <code>ResultSet</code> object.</p>
	 *
	 * @return the number of columns
	 */
	int getColumnCount();

	/**
	 * <p>Indicates the designated column's normal maximum width in characters.</p>
	 *
	 * @param column - the first column is 1, the second is 2, ...
	 * @return the normal maximum number of characters allowed as the width
	 * of the designated column
	 */
	int getColumnDisplaySize(int column);

	/**
	 * <p>Get the Schema from the a table</p>
	 *
	 * @param column - the first column is 1, the second is 2, ...
	 * @return Schema name from the table at column
	 * @throws SQLException if column number out of bounds
	 */
	String getSchemaName(int column) throws SQLException;

	/**
	 * <p>Get the table name if the given column number.</p>
	 *
	 * @param column - the first column is 1, the second is 2, ...
	 * @return table name from the given column
	 * @throws SQLException if column number out of bounds
	 */
	String getTableName(int column) throws SQLException;

	/**
	 * <p>Gets the designated column's name, or its alias if one was set.</p>
	 *
	 * @param column the first column is 1, the second is 2, ...
	 * @return column name
	 */
	String getColumnName(int column);

	/**
	 * <p>Returns the syntax of the table's column.
	 * If no syntax is known for the column, it is derived from
	 * the column's SQL type.
	 * </p>
	 * If no syntax can be determined, this method
	 * returns {@code null}
	 *
	 * @param column
	 *            the first column is 1, the second is 2, ...
	 * @return Syntax
	 *
	 */
	public Syntax getSyntax(int column);

	/**
	 * <p>Returns the fully-qualified name of the Java class whose instances
	 * should be passed to the method <code>ResultSet.getObject</code>.
	 *
	 * @param column the first column is 1, the second is 2, ...
	 * @return fully-qualified name of the class in the Java programming
	 *         language that would be used by the method
	 *         <code>ResultSet.getObject</code> to retrieve the value in the specified
	 *         column.
	 * @throws SQLException if an error occurs or the type of the column is not supported
	 */
	public String getColumnClassName(int column) throws SQLException;

	/**
	 * <p>Get the designated column's specified column size.</p>
	 *
	 * @param column
	 *            the first column is 1, the second is 2, ...
	 * @return get precision
	 * @throws SQLException
	 *             if a database access error occurs
	 */
	public int getPrecision(int column) throws SQLException;

	/**
	 * The label is the name hasColumnName matches against; the index is 1-based, as in the other
	 * column methods.
	 */
	public String getColumnLabel(int columnIndex) throws SQLException;

	/**
	 * Like {@link #getSyntax(int)}, but looks the column up by its name.
	 *
	 * @param colName
	 * @return
	 * @throws SQLException
	 */
	@JsMethod(name = "getSyntaxFromName")
	public Syntax getSyntax(String colName) throws SQLException;

	// Like getSyntax(String), but throws an unchecked exception
	public default Syntax getUCSyntax(String colName) throws IllegalArgumentException {
		// The unchecked form lets callers use the lookup in lambdas and other code that cannot
		// declare SQLException.
		try {
			return getSyntax(colName);
		} catch (SQLException e) {
			// The SQLException stays reachable as the cause.
			throw new IllegalArgumentException(e);
		}
	};

	/**
	 * <p>Look up the column by its name; the table name is optional.
	 *
	 * @param columnLabel name of the column to search
	 * @return true if the meta data has information about this column-name
	 * @see {@link #getColumnLabel(int)}
	 */
	public boolean hasColumnName(String columnLabel);

	/**
	 * Look up the column by its name; the table name is optional.
	 *
	 * @param columnLabel name of the column to search
	 * @return true if the column is available, otherwise false
	 * @see {@link #getColumnLabel(int)}
	 */
	 @JsMethod(name = "hasColumnName2")
	public boolean hasColumnName(ColumnName columnLabel);

	/**
	 * Returns, whether a MIB-Column is writable.
	 *
	 * @param column designated column's name or alias
	 * @throws SQLException when the column was not found
	 * @return writable
	 */
	public boolean isWritable(String column) throws SQLException;

	// Like isWritable, but throws an unchecked exception
	public default boolean isUCWritable(String column) {
		try {
			return isWritable(column);
		} catch (SQLException e) {
			// This wraps in RuntimeException, not IllegalArgumentException as getUCSyntax does, so
			// a catch written for one does not catch the other.
			throw new RuntimeException(e);
		}
	};

	/*-
	 * Default Value whenever someone makes an insert without filling that field
	 * @param colName
	 * @return
	 * @throws java.sql.SQLException
	 */
	public ASN1Class getDefaultValue(String colName) throws SQLException;

	/*-
	 * Default Value whenever someone makes an insert without filling that field
	 *
	 * @param columnIndex
	 * @return
	 * @throws java.sql.SQLException
	 */
	public ASN1Class getDefaultValue(int columnIndex) throws SQLException;

	/**
	 * columnIndex is 1-based, like column in the other index methods.
	 */
	public int getColumnType(int columnIndex);

	public String getColumnTypeName(int column);

	/**
	 * Maps a name back to the 1-based index the other methods take; hasColumnName can test a name
	 * first to avoid the SQLException.
	 */
	public int getColumnIndex(String columnName) throws SQLException;

}
