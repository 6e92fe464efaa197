/*
 * Adapts a PreparedMibStatement, which reports results through callbacks, into a blocking JDBC
 * PreparedStatement. The constructor prepares the SQL text on the connection once, keeps the
 * prepared handle, and decides from the text whether the no-argument execute() runs it as a query
 * or as an update. Each execution first calls checkOpen, then passes a callback that forwards
 * success or failure into a SyncCallback. It blocks on that in await and hands the outcome to the
 * inherited setResults or setUpdateCounts. Only string and int parameters can be bound; every
 * other setter, batching, metadata and running a different SQL text throws.
 */
package hmi.network.sql.impl;

import hmi.network.base.callback.SyncCallback;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.PreparedMibStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * JDBC PreparedStatement over a PreparedMibStatement: the text is parsed once, and its '?'
 * parameters take strings and integers.
 */
class DefaultPreparedStatement extends DefaultStatement implements PreparedStatement {

    /**
     * Same object that is passed to the superclass, kept here with its specific type so parameters
     * can be bound and the prepared text executed.
     */
    private final PreparedMibStatement prepared;
    /**
     * Fixed at construction from the SQL text; execute() branches on it and returns it.
     */
    private final boolean query;

    /**
     * Chains to the private constructor because Java allows no statement before this(...), and the
     * single prepared handle must reach both super and the field.
     */
    DefaultPreparedStatement(final MibConnection connection, final String sql) throws SQLException {
        this(connection, connection.prepareStatement(sql), sql);
    }

    private DefaultPreparedStatement(final MibConnection connection, final PreparedMibStatement prepared, final String sql)
            throws SQLException {
        super(connection, prepared);
        this.prepared = prepared;
        // Classified once from the original text, so the choice made by execute() never changes
        // for this statement.
        this.query = isQuery(sql);
    }

    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException {
        // The index and value pass through unchanged, so any range check on the index happens in
        // the prepared statement, if anywhere.
        this.prepared.setString(parameterIndex, x);
    }

    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
        // The JDBC int setter maps onto the prepared statement's setInteger; no other numeric type
        // is accepted (setLong, setShort and setDouble all throw).
        this.prepared.setInteger(parameterIndex, x);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Fails before any work is started if the statement is not open.
        checkOpen();
        // Bridges the asynchronous callback to this blocking method: the callback fills it, and
        // await waits on it.
        final SyncCallback<List<NavigableResultSet>> sync = new SyncCallback<>();
        this.prepared.executeQuery(new MibStatement.SelectCB() {

            @Override
            public void onOk(final List<NavigableResultSet> result) {
                // The whole list of result sets is forwarded as delivered; setResults decides what
                // the caller gets back.
                sync.onSuccess(result);
            }

            @Override
            public void onFailure(final Exception e) {
                sync.onFailure(e);
            }
        });
        // Returns only after onOk or onFailure has completed the SyncCallback; a failure surfaces
        // here as an SQLException.
        await(sync);
        // Whatever setResults returns for the delivered list is the ResultSet handed to the
        // caller.
        return setResults(sync.getResult());
    }

    @Override
    public int executeUpdate() throws SQLException {
        checkOpen();
        final SyncCallback<List<Integer>> sync = new SyncCallback<>();
        // DML results arrive as varargs update counts rather than result sets.
        this.prepared.execute(new MibStatement.DmlCB() {

            @Override
            public void onOk(final Integer... updateCounts) {
                // Arrays.asList wraps the varargs array as a fixed-size list view, so counts 3 and
                // 0 become the list [3, 0].
                sync.onSuccess(Arrays.asList(updateCounts));
            }

            @Override
            public void onFailure(final Exception e) {
                sync.onFailure(e);
            }
        });
        await(sync);
        // setUpdateCounts turns the count list into the single int that executeUpdate must return.
        return setUpdateCounts(sync.getResult());
    }

    @Override
    public boolean execute() throws SQLException {
        // Example: for a text that isQuery judged a query, executeQuery runs and its ResultSet is
        // dropped here, but setResults has already been given it. The method then returns true,
        // the JDBC signal that a result set is available.
        if (this.query) {
            executeQuery();
        } else {
            executeUpdate();
        }
        // Returns false after an update, so JDBC callers look for an update count instead of a
        // result set.
        return this.query;
    }

    /**
     * Waits on the SyncCallback and converts every failure into an SQLException, so callers see
     * only the JDBC exception type.
     */
    private static void await(final SyncCallback<?> sync) throws SQLException {
        try {
            sync.run();
        } catch (final SQLException ex) {
            // Rethrown unchanged so an SQLException is not wrapped a second time by the general
            // catch below; catch order matters here.
            throw ex;
        } catch (final InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            Thread.currentThread().interrupt();
            throw new SQLException(ex);
        } catch (final Exception ex) {
            // Any other exception is wrapped with its message and kept as the cause, so the
            // original stack trace is not lost.
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * A prepared statement runs its own text only.
     */
    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        throw new SQLException("Not allowed on a PreparedStatement");
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        // Same rule as executeQuery(String): only the text given at construction can run.
        throw new SQLException("Not allowed on a PreparedStatement");
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        // Same rule again; the no-argument execute() is the one to use.
        throw new SQLException("Not allowed on a PreparedStatement");
    }

    @Override
    public void addBatch() throws SQLException {
        // Batching is not available; each parameter set must be run with its own execute call.
        throw notSupported("addBatch");
    }

    @Override
    public void clearParameters() throws SQLException {
        // Bound values cannot be reset in one call; overwrite each index with setString or setInt
        // instead.
        throw notSupported("clearParameters");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // No result-set metadata is available before execution.
        throw notSupported("getMetaData");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Parameter count and types cannot be queried; callers must know which indexes the text
        // uses.
        throw notSupported("getParameterMetaData");
    }

    @Override
    public void setArray(final int parameterIndex, final Array x) throws SQLException {
        throw notSupported("setArray");
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int y) throws SQLException {
        throw notSupported("setAsciiStream");
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("setAsciiStream");
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
        throw notSupported("setAsciiStream");
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        throw notSupported("setBigDecimal");
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final int y) throws SQLException {
        throw notSupported("setBinaryStream");
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("setBinaryStream");
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
        throw notSupported("setBinaryStream");
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream x, final long y) throws SQLException {
        throw notSupported("setBlob");
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream x) throws SQLException {
        throw notSupported("setBlob");
    }

    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
        throw notSupported("setBlob");
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        // Booleans have no binding of their own here; callers must bind them as int or string
        // values.
        throw notSupported("setBoolean");
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        throw notSupported("setByte");
    }

    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
        throw notSupported("setBytes");
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader x, final int y) throws SQLException {
        throw notSupported("setCharacterStream");
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("setCharacterStream");
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader x) throws SQLException {
        throw notSupported("setCharacterStream");
    }

    @Override
    public void setClob(final int parameterIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("setClob");
    }

    @Override
    public void setClob(final int parameterIndex, final Reader x) throws SQLException {
        throw notSupported("setClob");
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
        throw notSupported("setClob");
    }

    @Override
    public void setDate(final int parameterIndex, final Date x, final Calendar y) throws SQLException {
        throw notSupported("setDate");
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException {
        throw notSupported("setDate");
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        throw notSupported("setDouble");
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        throw notSupported("setFloat");
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        // Values outside the int range cannot be bound, since only setInt reaches the prepared
        // statement.
        throw notSupported("setLong");
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader x) throws SQLException {
        throw notSupported("setNCharacterStream");
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader x, final long y) throws SQLException {
        throw notSupported("setNClob");
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader x) throws SQLException {
        throw notSupported("setNClob");
    }

    @Override
    public void setNClob(final int parameterIndex, final NClob x) throws SQLException {
        throw notSupported("setNClob");
    }

    @Override
    public void setNString(final int parameterIndex, final String x) throws SQLException {
        throw notSupported("setNString");
    }

    @Override
    public void setNull(final int parameterIndex, final int x, final String y) throws SQLException {
        throw notSupported("setNull");
    }

    @Override
    public void setNull(final int parameterIndex, final int x) throws SQLException {
        // setNull is unavailable in both forms; whether a null passed to setString is accepted is
        // up to the prepared statement.
        throw notSupported("setNull");
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int y, final int z) throws SQLException {
        throw notSupported("setObject");
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int y) throws SQLException {
        throw notSupported("setObject");
    }

    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        // setObject does not dispatch to setString or setInt by runtime type; every setObject
        // overload throws.
        throw notSupported("setObject");
    }

    @Override
    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
        throw notSupported("setRef");
    }

    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        throw notSupported("setRowId");
    }

    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML x) throws SQLException {
        throw notSupported("setSQLXML");
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException {
        throw notSupported("setShort");
    }

    @Override
    public void setTime(final int parameterIndex, final Time x, final Calendar y) throws SQLException {
        throw notSupported("setTime");
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException {
        throw notSupported("setTime");
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar y) throws SQLException {
        throw notSupported("setTimestamp");
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
        throw notSupported("setTimestamp");
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        throw notSupported("setURL");
    }

    @Override
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int y) throws SQLException {
        // Like every setter above except setString and setInt, this throws the exception built by
        // notSupported with the method name.
        throw notSupported("setUnicodeStream");
    }
}
