/*
 * Gives the driver's result sets one read path. Every getString, getShort, getInt, getLong and
 * getBytes call goes through the untyped getObject, which asks the subclass's getObject(column,
 * Object.class), records wasNull from the answer, and hands the value to toText, toNumber or
 * toBytes. Conversion failures surface as SQLException with SQLState 22018. Most other ResultSet
 * methods either report fixed answers (forward-only, read-only, no warnings, no statement) or
 * throw through notSupported, and unwrap yields only this object.
 */
package hmi.network.sql.impl;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the driver's read-only, forward-only result sets. A subclass supplies next(),
 * getMetaData(), findColumn() and the two typed getObject(…, Class) reads; the typed getters here
 * convert what those return and record wasNull. Updates, streams, dates and the other optional
 * features throw SQLFeatureNotSupportedException.
 */
public abstract class AbstractResultSet implements ResultSet {

    /**
     * Whether the last value read was SQL NULL. Set by the getters of this class; a subclass that
     * reads on its own sets it too.
     */
    protected boolean wasNull;

    /**
     * Only close and isClosed use this flag in this class.
     */
    private boolean closed;

    /**
     * Delegates with Object.class, so the subclass chooses the Java type. wasNull is set after the
     * read, so a read that throws leaves the previous flag in place.
     */
    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        final Object value = getObject(columnIndex, Object.class);
        this.wasNull = value == null;
        return value;
    }

    /**
     * Same as the index form, but the subclass resolves the label to a column.
     */
    @Override
    public Object getObject(final String columnLabel) throws SQLException {
        final Object value = getObject(columnLabel, Object.class);
        this.wasNull = value == null;
        return value;
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        // Goes through getObject, so wasNull is updated before toText runs; SQL NULL gives null
        // here and wasNull() true.
        return toText(getObject(columnIndex));
    }

    @Override
    public String getString(final String columnLabel) throws SQLException {
        return toText(getObject(columnLabel));
    }

    @Override
    public short getShort(final int columnIndex) throws SQLException {
        // toNumber gives 0 for NULL, and shortValue keeps only the low 16 bits, so a stored 70000
        // reads as 4464.
        return toNumber(getObject(columnIndex)).shortValue();
    }

    @Override
    public short getShort(final String columnLabel) throws SQLException {
        return toNumber(getObject(columnLabel)).shortValue();
    }

    @Override
    public int getInt(final int columnIndex) throws SQLException {
        // intValue narrows the same way: 3000000000 reads as -1294967296.
        return toNumber(getObject(columnIndex)).intValue();
    }

    @Override
    public int getInt(final String columnLabel) throws SQLException {
        return toNumber(getObject(columnLabel)).intValue();
    }

    @Override
    public long getLong(final int columnIndex) throws SQLException {
        // A text value such as " 42 " is trimmed and read as 42; "4.2" fails with SQLException,
        // because only whole numbers parse.
        return toNumber(getObject(columnIndex)).longValue();
    }

    @Override
    public long getLong(final String columnLabel) throws SQLException {
        return toNumber(getObject(columnLabel)).longValue();
    }

    @Override
    public byte[] getBytes(final int columnIndex) throws SQLException {
        // Strings come back as their UTF-8 bytes, so "é" gives two bytes; values of other non-byte
        // types throw.
        return toBytes(getObject(columnIndex));
    }

    @Override
    public byte[] getBytes(final String columnLabel) throws SQLException {
        return toBytes(getObject(columnLabel));
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reflects only the most recent getter call on this object, whichever column it read.
        return this.wasNull;
    }

    /**
     * The rows are held in memory, so closing only marks the result set.
     */
    @Override
    public void close() throws SQLException {
        // A second close just sets the flag again without an exception.
        this.closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return this.closed;
    }

    @Override
    public Statement getStatement() throws SQLException {
        // JDBC allows null here, so callers cannot reach a Statement through these result sets.
        return null;
    }

    @Override
    public int getType() throws SQLException {
        // Matches the cursor moves below, which throw except for the subclass's next().
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings are never collected, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped: unwrap(ResultSet.class) returns this, while an
        // interface it does not implement throws SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // Uses the same test as unwrap, so the two always agree.
        return iface.isInstance(this);
    }

    /**
     * Null stays null; byte arrays and every other value give their toString().
     */
    private static String toText(final Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Null reads as 0, as JDBC asks; numbers and numeric text are taken as they are.
     */
    private static Number toNumber(final Object value) throws SQLException {
        // The 0 is boxed as an Integer, and each caller's narrowing turns it into 0 for short, int
        // and long alike.
        if (value == null) {
            return 0;
        }
        // A Number is returned unchanged and narrowed by the caller, so a Double 2.9 read with
        // getInt gives 2.
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Any other value is read through its text. Long.valueOf accepts only an optional sign
            // and digits, so "1e3" or a blank string fails.
            return Long.valueOf(value.toString().trim());
        } catch (final NumberFormatException ex) {
            // The NumberFormatException is kept as the cause.
            throw new SQLException("Not a number: " + value, "22018", ex);
        }
    }

    private static byte[] toBytes(final Object value) throws SQLException {
        // null stays null, and a byte array is returned as the same array object.
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        // The message names the Java class, e.g. java.lang.Long for a numeric column.
        throw new SQLException("Not an octet string: " + value.getClass().getName(), "22018");
    }

    private SQLFeatureNotSupportedException notSupported(final String method) {
        // getClass() gives the runtime subclass, so the message names the concrete result set
        // followed by the method, such as getDate.
        return new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + method);
    }

    @Override
    public Object getObject(final int columnIndex, final Map<String, Class<?>> x) throws SQLException {
        // The type-map form is not served; typed reads go through the Class overload the subclass
        // supplies.
        throw notSupported("getObject");
    }

    @Override
    public Object getObject(final String columnLabel, final Map<String, Class<?>> x) throws SQLException {
        throw notSupported("getObject");
    }

    @Override
    public boolean absolute(final int x) throws SQLException {
        // Moves other than next() throw, in line with TYPE_FORWARD_ONLY from getType.
        throw notSupported("absolute");
    }

    @Override
    public void afterLast() throws SQLException {
        throw notSupported("afterLast");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw notSupported("beforeFirst");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        // Row changes throw, in line with CONCUR_READ_ONLY from getConcurrency.
        throw notSupported("cancelRowUpdates");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw notSupported("deleteRow");
    }

    @Override
    public boolean first() throws SQLException {
        throw notSupported("first");
    }

    @Override
    public Array getArray(final String columnLabel) throws SQLException {
        // Array columns cannot be read as java.sql.Array; getObject returns whatever the subclass
        // produces.
        throw notSupported("getArray");
    }

    @Override
    public Array getArray(final int columnIndex) throws SQLException {
        throw notSupported("getArray");
    }

    @Override
    public InputStream getAsciiStream(final String columnLabel) throws SQLException {
        // Stream reads throw; getString and getBytes return the whole value instead.
        throw notSupported("getAsciiStream");
    }

    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        throw notSupported("getAsciiStream");
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel, final int x) throws SQLException {
        throw notSupported("getBigDecimal");
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
        throw notSupported("getBigDecimal");
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex, final int x) throws SQLException {
        throw notSupported("getBigDecimal");
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        // Decimal reads throw in every overload, so numbers are read through getShort, getInt,
        // getLong or getObject.
        throw notSupported("getBigDecimal");
    }

    @Override
    public InputStream getBinaryStream(final String columnLabel) throws SQLException {
        throw notSupported("getBinaryStream");
    }

    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        throw notSupported("getBinaryStream");
    }

    @Override
    public Blob getBlob(final String columnLabel) throws SQLException {
        throw notSupported("getBlob");
    }

    @Override
    public Blob getBlob(final int columnIndex) throws SQLException {
        throw notSupported("getBlob");
    }

    @Override
    public boolean getBoolean(final String columnLabel) throws SQLException {
        // Booleans cannot be read here; getInt or getObject are the reads that reach such a value.
        throw notSupported("getBoolean");
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        throw notSupported("getBoolean");
    }

    @Override
    public byte getByte(final String columnLabel) throws SQLException {
        throw notSupported("getByte");
    }

    @Override
    public byte getByte(final int columnIndex) throws SQLException {
        // getByte throws even though getShort reads the same values through toNumber.
        throw notSupported("getByte");
    }

    @Override
    public Reader getCharacterStream(final String columnLabel) throws SQLException {
        throw notSupported("getCharacterStream");
    }

    @Override
    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        // Character streams throw; the text comes through getString.
        throw notSupported("getCharacterStream");
    }

    @Override
    public Clob getClob(final String columnLabel) throws SQLException {
        throw notSupported("getClob");
    }

    @Override
    public Clob getClob(final int columnIndex) throws SQLException {
        // Large-object reads throw; the value comes back whole from getObject.
        throw notSupported("getClob");
    }

    @Override
    public String getCursorName() throws SQLException {
        // These result sets have no named cursor to report.
        throw notSupported("getCursorName");
    }

    @Override
    public Date getDate(final String columnLabel, final Calendar x) throws SQLException {
        throw notSupported("getDate");
    }

    @Override
    public Date getDate(final String columnLabel) throws SQLException {
        throw notSupported("getDate");
    }

    @Override
    public Date getDate(final int columnIndex, final Calendar x) throws SQLException {
        throw notSupported("getDate");
    }

    @Override
    public Date getDate(final int columnIndex) throws SQLException {
        // Date reads throw in every form, with or without a Calendar, so a date column is
        // reachable only through getObject or getString.
        throw notSupported("getDate");
    }

    @Override
    public double getDouble(final String columnLabel) throws SQLException {
        throw notSupported("getDouble");
    }

    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        // Floating-point reads throw; toNumber parses only whole numbers from text in any case.
        throw notSupported("getDouble");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        // Fetch direction and size are neither reported nor set; the getters and the setters all
        // throw.
        throw notSupported("getFetchDirection");
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw notSupported("getFetchSize");
    }

    @Override
    public float getFloat(final String columnLabel) throws SQLException {
        throw notSupported("getFloat");
    }

    @Override
    public float getFloat(final int columnIndex) throws SQLException {
        throw notSupported("getFloat");
    }

    @Override
    public int getHoldability() throws SQLException {
        // Holdability is not reported.
        throw notSupported("getHoldability");
    }

    @Override
    public Reader getNCharacterStream(final String columnLabel) throws SQLException {
        throw notSupported("getNCharacterStream");
    }

    @Override
    public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        // The national-character forms throw; getString is the text read.
        throw notSupported("getNCharacterStream");
    }

    @Override
    public NClob getNClob(final String columnLabel) throws SQLException {
        throw notSupported("getNClob");
    }

    @Override
    public NClob getNClob(final int columnIndex) throws SQLException {
        throw notSupported("getNClob");
    }

    @Override
    public String getNString(final String columnLabel) throws SQLException {
        throw notSupported("getNString");
    }

    @Override
    public String getNString(final int columnIndex) throws SQLException {
        throw notSupported("getNString");
    }

    @Override
    public Ref getRef(final String columnLabel) throws SQLException {
        throw notSupported("getRef");
    }

    @Override
    public Ref getRef(final int columnIndex) throws SQLException {
        // Ref values are not served.
        throw notSupported("getRef");
    }

    @Override
    public int getRow() throws SQLException {
        // No row number is tracked; only next() moves through the rows.
        throw notSupported("getRow");
    }

    @Override
    public RowId getRowId(final String columnLabel) throws SQLException {
        throw notSupported("getRowId");
    }

    @Override
    public RowId getRowId(final int columnIndex) throws SQLException {
        // Row ids are not exposed.
        throw notSupported("getRowId");
    }

    @Override
    public SQLXML getSQLXML(final String columnLabel) throws SQLException {
        throw notSupported("getSQLXML");
    }

    @Override
    public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        // SQLXML reads throw, so XML content comes only through getString or getObject.
        throw notSupported("getSQLXML");
    }

    @Override
    public Time getTime(final String columnLabel, final Calendar x) throws SQLException {
        throw notSupported("getTime");
    }

    @Override
    public Time getTime(final String columnLabel) throws SQLException {
        throw notSupported("getTime");
    }

    @Override
    public Time getTime(final int columnIndex, final Calendar x) throws SQLException {
        throw notSupported("getTime");
    }

    @Override
    public Time getTime(final int columnIndex) throws SQLException {
        // Time reads throw in every form.
        throw notSupported("getTime");
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel, final Calendar x) throws SQLException {
        throw notSupported("getTimestamp");
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel) throws SQLException {
        throw notSupported("getTimestamp");
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex, final Calendar x) throws SQLException {
        throw notSupported("getTimestamp");
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        // Timestamp reads throw in every form, with or without a Calendar.
        throw notSupported("getTimestamp");
    }

    @Override
    public URL getURL(final String columnLabel) throws SQLException {
        throw notSupported("getURL");
    }

    @Override
    public URL getURL(final int columnIndex) throws SQLException {
        // URL reads throw; a URL stored as text can be read with getString.
        throw notSupported("getURL");
    }

    @Override
    public InputStream getUnicodeStream(final String columnLabel) throws SQLException {
        throw notSupported("getUnicodeStream");
    }

    @Override
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        // The deprecated Unicode stream read throws like the other stream reads.
        throw notSupported("getUnicodeStream");
    }

    @Override
    public void insertRow() throws SQLException {
        // There is no insert row, in line with CONCUR_READ_ONLY.
        throw notSupported("insertRow");
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // Position checks throw, so the only position signal a caller gets is the boolean from
        // next().
        throw notSupported("isAfterLast");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw notSupported("isBeforeFirst");
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw notSupported("isFirst");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw notSupported("isLast");
    }

    @Override
    public boolean last() throws SQLException {
        // last throws along with the other absolute moves.
        throw notSupported("last");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw notSupported("moveToCurrentRow");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // moveToInsertRow throws like insertRow, so there is no insert row to move to.
        throw notSupported("moveToInsertRow");
    }

    @Override
    public boolean previous() throws SQLException {
        // Backward moves throw, as getType reports forward-only.
        throw notSupported("previous");
    }

    @Override
    public void refreshRow() throws SQLException {
        // refreshRow throws for any current row.
        throw notSupported("refreshRow");
    }

    @Override
    public boolean relative(final int x) throws SQLException {
        throw notSupported("relative");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        // The row-change queries throw; no row can be changed through this class.
        throw notSupported("rowDeleted");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw notSupported("rowInserted");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw notSupported("rowUpdated");
    }

    @Override
    public void setFetchDirection(final int x) throws SQLException {
        // Throws for any value, FETCH_FORWARD included.
        throw notSupported("setFetchDirection");
    }

    @Override
    public void setFetchSize(final int x) throws SQLException {
        // Throws for any value, including 0.
        throw notSupported("setFetchSize");
    }

    @Override
    public void updateArray(final String columnLabel, final Array x) throws SQLException {
        // Every updateXxx method from here on throws, whatever the column or value, matching
        // CONCUR_READ_ONLY.
        throw notSupported("updateArray");
    }

    @Override
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        throw notSupported("updateArray");
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final int y) throws SQLException {
        // The int and long length overloads fail alike; the length is never looked at.
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final long y) throws SQLException {
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int y) throws SQLException {
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        throw notSupported("updateAsciiStream");
    }

    @Override
    public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {
        // updateBigDecimal throws for any value, null included.
        throw notSupported("updateBigDecimal");
    }

    @Override
    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        throw notSupported("updateBigDecimal");
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final int y) throws SQLException {
        // Binary stream updates fail the same way with or without a length.
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final long y) throws SQLException {
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x) throws SQLException {
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final int y) throws SQLException {
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        throw notSupported("updateBinaryStream");
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream x, final long y) throws SQLException {
        // Blob updates throw whether the data comes as a stream, with or without length, or as a
        // Blob.
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream x) throws SQLException {
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBlob(final String columnLabel, final Blob x) throws SQLException {
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream x) throws SQLException {
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        throw notSupported("updateBlob");
    }

    @Override
    public void updateBoolean(final String columnLabel, final boolean x) throws SQLException {
        // Booleans can be neither read nor written through this class.
        throw notSupported("updateBoolean");
    }

    @Override
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        throw notSupported("updateBoolean");
    }

    @Override
    public void updateByte(final String columnLabel, final byte x) throws SQLException {
        throw notSupported("updateByte");
    }

    @Override
    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        throw notSupported("updateByte");
    }

    @Override
    public void updateBytes(final String columnLabel, final byte[] x) throws SQLException {
        // updateBytes throws, so octet values can be read with getBytes but not written back.
        throw notSupported("updateBytes");
    }

    @Override
    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        throw notSupported("updateBytes");
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x, final int y) throws SQLException {
        // Character stream updates throw in every overload, like the matching reads.
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x, final long y) throws SQLException {
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final int y) throws SQLException {
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw notSupported("updateCharacterStream");
    }

    @Override
    public void updateClob(final String columnLabel, final Reader x, final long y) throws SQLException {
        // Clob updates throw for the Reader and Clob forms alike.
        throw notSupported("updateClob");
    }

    @Override
    public void updateClob(final String columnLabel, final Reader x) throws SQLException {
        throw notSupported("updateClob");
    }

    @Override
    public void updateClob(final String columnLabel, final Clob x) throws SQLException {
        throw notSupported("updateClob");
    }

    @Override
    public void updateClob(final int columnIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("updateClob");
    }

    @Override
    public void updateClob(final int columnIndex, final Reader x) throws SQLException {
        throw notSupported("updateClob");
    }

    @Override
    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        throw notSupported("updateClob");
    }

    @Override
    public void updateDate(final String columnLabel, final Date x) throws SQLException {
        // Dates can be neither read nor written here.
        throw notSupported("updateDate");
    }

    @Override
    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        throw notSupported("updateDate");
    }

    @Override
    public void updateDouble(final String columnLabel, final double x) throws SQLException {
        throw notSupported("updateDouble");
    }

    @Override
    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        throw notSupported("updateDouble");
    }

    @Override
    public void updateFloat(final String columnLabel, final float x) throws SQLException {
        throw notSupported("updateFloat");
    }

    @Override
    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        throw notSupported("updateFloat");
    }

    @Override
    public void updateInt(final String columnLabel, final int x) throws SQLException {
        // updateInt throws even though getInt reads the same column.
        throw notSupported("updateInt");
    }

    @Override
    public void updateInt(final int columnIndex, final int x) throws SQLException {
        throw notSupported("updateInt");
    }

    @Override
    public void updateLong(final String columnLabel, final long x) throws SQLException {
        // updateLong throws even though getLong reads the same column.
        throw notSupported("updateLong");
    }

    @Override
    public void updateLong(final int columnIndex, final long x) throws SQLException {
        throw notSupported("updateLong");
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader x, final long y) throws SQLException {
        throw notSupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader x) throws SQLException {
        throw notSupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw notSupported("updateNCharacterStream");
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader x, final long y) throws SQLException {
        // NClob updates throw in every overload.
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader x) throws SQLException {
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNClob(final String columnLabel, final NClob x) throws SQLException {
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader x) throws SQLException {
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNClob(final int columnIndex, final NClob x) throws SQLException {
        throw notSupported("updateNClob");
    }

    @Override
    public void updateNString(final String columnLabel, final String x) throws SQLException {
        // updateNString throws, like the matching getNString.
        throw notSupported("updateNString");
    }

    @Override
    public void updateNString(final int columnIndex, final String x) throws SQLException {
        throw notSupported("updateNString");
    }

    @Override
    public void updateNull(final String columnLabel) throws SQLException {
        // updateNull throws, so a column cannot be set to SQL NULL through this result set.
        throw notSupported("updateNull");
    }

    @Override
    public void updateNull(final int columnIndex) throws SQLException {
        throw notSupported("updateNull");
    }

    @Override
    public void updateObject(final String columnLabel, final Object x, final int y) throws SQLException {
        // updateObject throws with or without the scale or length argument.
        throw notSupported("updateObject");
    }

    @Override
    public void updateObject(final String columnLabel, final Object x) throws SQLException {
        throw notSupported("updateObject");
    }

    @Override
    public void updateObject(final int columnIndex, final Object x, final int y) throws SQLException {
        throw notSupported("updateObject");
    }

    @Override
    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        throw notSupported("updateObject");
    }

    @Override
    public void updateRef(final String columnLabel, final Ref x) throws SQLException {
        throw notSupported("updateRef");
    }

    @Override
    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        throw notSupported("updateRef");
    }

    @Override
    public void updateRow() throws SQLException {
        // updateRow throws; no update call can have changed the row.
        throw notSupported("updateRow");
    }

    @Override
    public void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        throw notSupported("updateRowId");
    }

    @Override
    public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        throw notSupported("updateRowId");
    }

    @Override
    public void updateSQLXML(final String columnLabel, final SQLXML x) throws SQLException {
        // SQLXML can be neither read nor written here.
        throw notSupported("updateSQLXML");
    }

    @Override
    public void updateSQLXML(final int columnIndex, final SQLXML x) throws SQLException {
        throw notSupported("updateSQLXML");
    }

    @Override
    public void updateShort(final String columnLabel, final short x) throws SQLException {
        throw notSupported("updateShort");
    }

    @Override
    public void updateShort(final int columnIndex, final short x) throws SQLException {
        throw notSupported("updateShort");
    }

    @Override
    public void updateString(final String columnLabel, final String x) throws SQLException {
        // updateString throws even though getString reads the same column.
        throw notSupported("updateString");
    }

    @Override
    public void updateString(final int columnIndex, final String x) throws SQLException {
        throw notSupported("updateString");
    }

    @Override
    public void updateTime(final String columnLabel, final Time x) throws SQLException {
        throw notSupported("updateTime");
    }

    @Override
    public void updateTime(final int columnIndex, final Time x) throws SQLException {
        throw notSupported("updateTime");
    }

    @Override
    public void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {
        throw notSupported("updateTimestamp");
    }

    @Override
    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        // updateTimestamp, the last of the update methods, throws like the rest.
        throw notSupported("updateTimestamp");
    }
}
