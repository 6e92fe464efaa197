package hmi.network.sql.impl;

import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.Node;
import hmi.network.sql_lite.SQLStart;
import hmi.network.sql_lite.SQLselect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

/**
 * JDBC Statement over a MibStatement. Text with a select runs as a query and gives the result of
 * its first select; other text (update, insert, delete, call, create view) gives the sum of its
 * update counts.
 */
class DefaultStatement implements Statement {

    final MibConnection connection;
    private final MibStatement statement;
    private ResultSet resultSet;
    private int updateCount = -1;
    private int queryTimeout;
    private boolean closed;

    DefaultStatement(final MibConnection connection) {
        this(connection, connection.createStatement());
    }

    DefaultStatement(final MibConnection connection, final MibStatement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        checkOpen();
        return setResults(this.statement.executeQuery(sql));
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        checkOpen();
        return setUpdateCounts(this.statement.execute(sql));
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        if (isQuery(sql)) {
            executeQuery(sql);
            return true;
        }
        executeUpdate(sql);
        return false;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return this.resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return this.updateCount;
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        this.statement.setQueryTimeout(seconds);
        this.queryTimeout = seconds;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return this.queryTimeout;
    }

    @Override
    public void close() throws SQLException {
        this.closed = true;
        this.resultSet = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return this.closed;
    }

    /**
     * Whether the text holds a select; it is only parsed, not checked against the MIB.
     */
    final boolean isQuery(final String sql) throws SQLException {
        final SQLStart start = this.connection.getSQLProcessor().parse(sql);
        for (int i = 0; i < start.jjtGetNumChildren(); i++) {
            final Node child = start.jjtGetChild(i);
            if (child instanceof SQLselect) {
                return true;
            }
        }
        return false;
    }

    final void checkOpen() throws SQLException {
        if (this.closed) {
            throw new SQLException("Statement closed");
        }
    }

    final ResultSet setResults(final List<NavigableResultSet> results) throws SQLException {
        if (results.isEmpty()) {
            throw new SQLException("The statement gave no result set");
        }
        this.updateCount = -1;
        this.resultSet = new DataResultSet(results.get(0), this);
        return this.resultSet;
    }

    final int setUpdateCounts(final List<Integer> counts) {
        int sum = 0;
        for (final Integer count : counts) {
            sum += count == null ? 0 : count;
        }
        this.resultSet = null;
        this.updateCount = sum;
        return sum;
    }

    final SQLFeatureNotSupportedException notSupported(final String method) {
        return new SQLFeatureNotSupportedException("Not supported yet for class: " + getClass().getName() + "." + method);
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        throw notSupported("unwrap");
    }

    @Override
    public void addBatch(final String x) throws SQLException {
        throw notSupported("addBatch");
    }

    @Override
    public void cancel() throws SQLException {
        throw notSupported("cancel");
    }

    @Override
    public void clearBatch() throws SQLException {
        throw notSupported("clearBatch");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw notSupported("clearWarnings");
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw notSupported("closeOnCompletion");
    }

    @Override
    public boolean execute(final String x, final int[] y) throws SQLException {
        throw notSupported("execute");
    }

    @Override
    public boolean execute(final String x, final String[] y) throws SQLException {
        throw notSupported("execute");
    }

    @Override
    public boolean execute(final String x, final int y) throws SQLException {
        throw notSupported("execute");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw notSupported("executeBatch");
    }

    @Override
    public int executeUpdate(final String x, final int[] y) throws SQLException {
        throw notSupported("executeUpdate");
    }

    @Override
    public int executeUpdate(final String x, final String[] y) throws SQLException {
        throw notSupported("executeUpdate");
    }

    @Override
    public int executeUpdate(final String x, final int y) throws SQLException {
        throw notSupported("executeUpdate");
    }

    @Override
    public Connection getConnection() throws SQLException {
        throw notSupported("getConnection");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw notSupported("getFetchDirection");
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw notSupported("getFetchSize");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw notSupported("getGeneratedKeys");
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw notSupported("getMaxFieldSize");
    }

    @Override
    public int getMaxRows() throws SQLException {
        throw notSupported("getMaxRows");
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        throw notSupported("getMoreResults");
    }

    @Override
    public boolean getMoreResults(final int x) throws SQLException {
        throw notSupported("getMoreResults");
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw notSupported("getResultSetConcurrency");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw notSupported("getResultSetHoldability");
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw notSupported("getResultSetType");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw notSupported("getWarnings");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw notSupported("isCloseOnCompletion");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw notSupported("isPoolable");
    }

    @Override
    public boolean isWrapperFor(final Class<?> x) throws SQLException {
        throw notSupported("isWrapperFor");
    }

    @Override
    public void setCursorName(final String x) throws SQLException {
        throw notSupported("setCursorName");
    }

    @Override
    public void setEscapeProcessing(final boolean x) throws SQLException {
        throw notSupported("setEscapeProcessing");
    }

    @Override
    public void setFetchDirection(final int x) throws SQLException {
        throw notSupported("setFetchDirection");
    }

    @Override
    public void setFetchSize(final int x) throws SQLException {
        throw notSupported("setFetchSize");
    }

    @Override
    public void setMaxFieldSize(final int x) throws SQLException {
        throw notSupported("setMaxFieldSize");
    }

    @Override
    public void setMaxRows(final int x) throws SQLException {
        throw notSupported("setMaxRows");
    }

    @Override
    public void setPoolable(final boolean x) throws SQLException {
        throw notSupported("setPoolable");
    }
}
