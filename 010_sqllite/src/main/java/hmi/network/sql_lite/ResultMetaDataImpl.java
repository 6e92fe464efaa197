/*
 * Holds per-column metadata for a query result as an ordered list of ColInfo entries, built from
 * Attribute objects, and answers lookups by 1-based index or by column name. A name lookup scans
 * the list for the first column whose name matches, with the table part optional, and then reuses
 * the index lookup. A column's syntax is either the one stored for it or one derived from its SQL
 * type, and the display size and Java class name are computed from that syntax. setTableAlias
 * rewrites the table part of every column, which changes what later name lookups match.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Integer32;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("unchecked")
class ResultMetaDataImpl implements ResultMetaData {

	/**
	 * An entry's position in this list is its column number minus one.
	 */
	private final List<ColInfo> colList = new ArrayList<>();

	@Override
	public boolean equals(Object obj) {
		// Instances are equal only when both hold the same number of columns and each pair at the
		// same position matches, so the same columns in a different order compare unequal.
		if (obj instanceof ResultMetaDataImpl) {
			ResultMetaDataImpl compareObj = (ResultMetaDataImpl) obj;
			if (colList.size() != compareObj.colList.size()) {
				return false;
			}
			for (int i = 0; i < colList.size(); i++) {
				if (!colList.get(i).equals(compareObj.colList.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Derived from the list's hash, which combines the ColInfo hashes, so instances that are equal
	 * also hash alike.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + Objects.hashCode(this.colList);
		return hash;
	}

	/**
	 * Keeps each column name and replaces its table part with alias; a column "x" of table "t"
	 * becomes "x" qualified by the alias. Schema names are left unchanged.
	 */
	void setTableAlias(String alias) {
		for (ColInfo colInfo : colList) {
			colInfo.setNamespace(alias);
		}
	}

	static class ColInfo {

		Syntax syntax;
		boolean writeable;
        ASN1Class defaultValue;
		int sqlType;
		ColumnName columnName;
		private String schemaName = "";

		ColInfo(Attribute name) throws SQLException {
			this.syntax = name.getSyntax();
			this.writeable = name.isWritable();
			this.defaultValue = name.getDefaultValue();
			this.sqlType = name.getType();
			// With no alias, the name is the column name, qualified by the table name when the
			// attribute has one. With an alias, the name is the alias alone and unqualified, which
			// is why an alias may not contain a dot.
			if (name.getAlias().isEmpty()) {
				columnName = name.isTableNameSet() ? new ColumnName(name.getColumnName(), name.getTableName())
						: new ColumnName(name.getColumnName());
			} else {
				if (name.getAlias().contains(".")) {
					throw new SQLException("Alias must not contain a dot");
				}
				columnName = new ColumnName(name.getAlias());
			}
			// The attribute's namespace becomes the schema name reported by getSchemaName.
			schemaName = name.getNamespace();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ColInfo) {
				ColInfo compareObj = (ColInfo) obj;
				// All six fields take part, the same set hashCode uses.
				return Objects.deepEquals(this.schemaName, compareObj.schemaName)
						&& Objects.deepEquals(this.columnName, compareObj.columnName)
						&& this.sqlType == compareObj.sqlType
						&& Objects.deepEquals(this.defaultValue, compareObj.defaultValue)
						&& this.writeable == compareObj.writeable
						&& Objects.deepEquals(this.syntax, compareObj.syntax);
			}
			return false;
		}

		public int hashCode() {
			int hash = 5;
			hash = 97 * hash + Objects.hashCode(this.syntax);
			hash = 97 * hash + (this.writeable ? 1 : 0);
			hash = 97 * hash + Objects.hashCode(this.defaultValue);
			hash = 97 * hash + this.sqlType;
			hash = 97 * hash + Objects.hashCode(this.columnName);
			hash = 97 * hash + Objects.hashCode(this.schemaName);
			return hash;
		}

		public String toString() {
			return columnName.toString();
		}

		ColInfo setType(int type) {
			this.sqlType = type;
			return this;
		}

		/**
		 * Example: a numeric-encoded syntax gives 5, and an octet string whose size range is fixed
		 * at 16 gives 16. Anything else, including a null syntax or an octet string without a
		 * fixed size, gives 10.
		 */
		private int getColumnDisplaySize() {
			Syntax resolvedSyntax = getSyntax();
			if (resolvedSyntax != null) {
				if (resolvedSyntax.isEncodedAsNumber()) {
					return 5;
				}
				if (resolvedSyntax.isEncodedAsOctetString()) {
					Ranges r = getSyntax().getSize();
					if (r != null && r.hasFixedSize()) {
						long max = r.getMax();
						return (int)max;
					}
				}
			}
			return 10;
		}

		private Syntax getSyntax() {
			// A stored syntax wins; otherwise the syntax is derived from the SQL type and may
			// still be null.
			return syntax != null ? syntax : getSyntaxFromColumnType();
		}

		private boolean isWritable() {
			return writeable;
		}

		private ASN1Class getDefaultValue() {
			return defaultValue;
		}

		private boolean equalsOptionalTablename(String columnLabel) {
			return columnName.equalsOptionalTablename(columnLabel);
		}

		private boolean equalsOptionalTablename(ColumnName columnLabel) {
			return columnName.equalsOptionalTablename(columnLabel);
		}

		private int getType() {
			return sqlType;
		}

		String getColumnName() {
			return columnName.getColumnName();
		}

		ColumnName getColumnNameAsClass() {
			return columnName;
		}

		private String getSchemaName() {
			return schemaName;
		}

		private String getTableName() {
			return columnName.getTableName();
		}

		private String toDebugString() {
			return columnName.toSQLIdentifier() + "(" + sqlType + "," + (syntax == null ? "null" : syntax.getName()) + ")";
		}

		private Syntax getSyntaxFromColumnType() {

			// Only INTEGER, NUMERIC, VARCHAR and ARRAY columns map to a syntax; every other type
			// yields null.
			switch (sqlType) {
				case Types.INTEGER:
					return Syntax.create(Integer32.class);
				case Types.NUMERIC:
					return Syntax.create(Counter64.class);
				case Types.VARCHAR:
					return JsonSpecMetaData.getOctetStringSyntax();
				case Types.ARRAY:
					return JsonSpecMetaData.getArrraySyntax();
			}

			return null;
		}

		private void setNamespace(String alias) {
			// The column name is kept and only the table part is replaced, so any earlier
			// alias-only name gains a table qualifier.
			this.columnName = new ColumnName(columnName.getColumnName(), alias);
		}
	}

	/**
	 * The ColInfo entries become columns 1, 2, ... in the order they are given.
	 */
	ResultMetaDataImpl(ColInfo... colInfo) {
		for (ColInfo c : colInfo) {
			add(c);
		}
	}

	/**
	 * The ColInfo constructor throws SQLException when an attribute's alias contains a dot, which
	 * aborts construction.
	 */
	ResultMetaDataImpl(Attribute... attributeList) throws SQLException {
		for (Attribute s : attributeList) {
			add(new ColInfo(s).setType(s.getType()));
		}
	}

	final void add(ColInfo colInfo) {
		colList.add(colInfo);
	}

	@Override
	public int getColumnCount() {
		return colList.size();
	}

	public int getColumnDisplaySize(int column) {
		return getColumnInfo(column).getColumnDisplaySize();
	}

	@Override
	public Syntax getSyntax(String columnName) throws SQLException {
		return getColumnInfo(columnName).getSyntax();
	}

	public Syntax getSyntax(int column) {
		return getColumnInfo(column).getSyntax();
	}

	private ColInfo getColumnInfo(int column) {
		// Columns are 1-based. Passing 0, or a value above getColumnCount, fails in List.get with
		// IndexOutOfBoundsException rather than SQLException.
		return colList.get(column - 1);
	}

	private ColInfo getColumnInfo(String columnName) throws SQLException {
		// An unknown name throws SQLException from getColumnIndex before any index lookup.
		return getColumnInfo(getColumnIndex(columnName));
	}

	public String getColumnClassName(int column) throws SQLException {
		ColInfo colInfo = getColumnInfo(column);
		Syntax syntax = colInfo.getSyntax();

		// Without a syntax, only BOOLEAN columns get a class name; every other type throws
		// SQLFeatureNotSupportedException.
		if (syntax != null) {
			return getColumnClassName(syntax);
		}

		int sqlType = colInfo.getType();
		if (sqlType == Types.BOOLEAN) {
			return Boolean.class.getName();
		}
		throw new SQLFeatureNotSupportedException();
	}

    private static String getColumnClassName(Syntax syntax) throws SQLException {
        // SQLUtils turns the syntax into an SQL type, which picks the class: VARBINARY maps to
        // Byte[] and NUMERIC to BigDecimal, and unlisted types throw.
        switch (SQLUtils.getSQLType(syntax)) {
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.VARCHAR:
            case Types.CHAR:
                return String.class.getName();
            case Types.VARBINARY:
                return Byte[].class.getName();
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.NUMERIC:
                return BigDecimal.class.getName();
            default:
                throw new SQLFeatureNotSupportedException();
        }
    }

	public int getPrecision(int column) throws SQLException {
		int precision = 0;
		return precision;
	}

	public String getColumnName(int columnIndex) {
		return getColumnInfo(columnIndex).getColumnName();
	}

	public String getColumnLabel(int columnIndex) throws SQLException {
		// An alias already replaced the column name in the ColInfo constructor, so label and name
		// return the same string.
		return getColumnInfo(columnIndex).getColumnName();
	}

	ColumnName getExtendedName(int columnIndex) {
		return getColumnInfo(columnIndex).getColumnNameAsClass();
	}

	String toDebugString(int columnIndex) {
		return getColumnInfo(columnIndex).toDebugString();
	}

	int getColumnIndex(ColumnName name) throws SQLException {
		// The first match wins, so a name that matches several columns resolves to the earliest
		// one; the result is the 0-based position plus one.
		for (int i = 0; i < colList.size(); i++) {
			if (colList.get(i).equalsOptionalTablename(name)) {
				return i + 1;
			}
		}
		throw new SQLException("Column not found <" + name + ">");
	}

	public int getColumnIndex(String columnLabel) throws SQLException {
		for (int i = 0; i < colList.size(); i++) {
			if (colList.get(i).equalsOptionalTablename(columnLabel)) {
				return i + 1;
			}
		}
		throw new SQLException("Column not found <" + columnLabel + ">");
	}

	public boolean hasColumnName(String columnLabel) {
		return colList.stream().anyMatch(t -> t.equalsOptionalTablename(columnLabel));
	}

	public boolean hasColumnName(ColumnName columnLabel) {
		return colList.stream().anyMatch(t -> t.equalsOptionalTablename(columnLabel));
	}

	public boolean isWritable(String columnName) throws SQLException {
		return getColumnInfo(columnName).isWritable();
	}

	public ASN1Class getDefaultValue(String columnName) throws SQLException {
		return getColumnInfo(columnName).getDefaultValue();
	}

	public ASN1Class getDefaultValue(int column) throws SQLException {
		return getColumnInfo(column).getDefaultValue();
	}

	public int getColumnType(int column) {
		return getColumnInfo(column).getType();
	}

	public String getSchemaName(int column) throws SQLException {
		return getColumnInfo(column).getSchemaName();
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return getColumnInfo(column).getTableName();
	}

	@Override
	public String getColumnTypeName(int column) {
		return convertToTypeName(getColumnInfo(column).getType());
	}

	/**
	 * BIGINT is reported as "LONG", and unlisted types get a text that carries the number: type 99
	 * gives "undefined for sql type: 99".
	 */
	private static String convertToTypeName(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return "LONG";
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.INTEGER:
				return "INTEGER";
			case Types.VARCHAR:
				return "VARCHAR";
			case Types.VARBINARY:
				return "VARBINARY";
			case Types.NUMERIC:
				return "NUMERIC";
			case Types.CHAR:
				return "CHAR";
			case Types.OTHER:
				return "OTHER";
			case Types.SQLXML:
				return "SQLXML";
		}

		return "undefined for sql type: " + sqlType;
	}
}
