package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.callback.SyncCallback;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * Runs SQL text on the data provider of a {@link MibConnection}. The text is parsed by the
 * connection's {@link SQLTransformer}; {@code create view} statements are kept in the connection,
 * queries and data manipulation statements go to the provider.
 * <p>
 * A provider that {@link SQLDataProvider#supportsSyncAccess() supports synchronous access} is
 * called synchronously and the callback is answered before the call returns; any other provider
 * is called asynchronously and answers the callback later, from its own thread. The blocking
 * forms {@link #executeQuery(String)} and {@link #execute(String)} work with both kinds.
 */
@JsType(namespace = "sql", name = "Statement")
public class MibStatement {

    private static final Logger LOGGER = Logger.getLogger("SQL.base");

    private static final String VALIDATION_QUERY_MIB = "select sysName from SNMPv2_MIB.system";

    private static final String VALIDATION_QUERY_JSON_RPC = "select * from [systemUtility.status.systemUptime.get]";

    final MibConnection connection;

    private final SQLDataProvider provider;

    private final SQLTransformer transformer;

    /**
     * Common part of the result callbacks.
     */
    @JsType(namespace = "sql")
    public interface GenericCB {

        /**
         * Called when the statement failed.
         *
         * @param e the failure, mostly an SQLException
         */
        void onFailure(Exception e);
    }

    /**
     * Receives the results of queries, one per select statement, in statement order.
     */
    @JsType(namespace = "sql")
    public interface SelectCB extends GenericCB {

        void onOk(List<NavigableResultSet> result);
    }

    /**
     * Receives the update counts of data manipulation statements.
     */
    @JsType(namespace = "sql")
    public interface DmlCB extends GenericCB {

        void onOk(Integer... updateCounts);
    }

    /**
     * Creates a statement.
     *
     * @param connection the connection it belongs to
     * @param provider the connection's data provider
     * @param transformer the connection's SQL transformer
     */
    public MibStatement(MibConnection connection, SQLDataProvider provider, SQLTransformer transformer) {
        this.connection = connection;
        this.provider = provider;
        this.transformer = transformer;
    }

    /**
     * Runs one or more queries, separated by ";". {@code create view} statements among them are
     * registered first and give no result.
     *
     * @param sql the SQL text
     * @param cb receives one result per select statement, or the failure
     */
    public void executeQuery(String sql, SelectCB cb) {
        final List<SelectStmt> selects = new ArrayList<>();
        try {
            for (Statement stmt : parse(sql)) {
                if (stmt instanceof SelectStmt) {
                    selects.add((SelectStmt) stmt);
                } else {
                    throw new SQLException("Expected query statement: " + sql);
                }
            }
        } catch (SQLException | RuntimeException e) {
            cb.onFailure(e);
            return;
        }
        if (selects.isEmpty()) {
            cb.onOk(new ArrayList<>());
        } else {
            executeQuery(selects, cb);
        }
    }

    /**
     * Runs parsed queries.
     *
     * @param selectList the queries
     * @param cb receives one result per query, or the failure
     */
    @JsIgnore
    public void executeQuery(List<SelectStmt> selectList, SelectCB cb) {
        try {
            if (provider.supportsSyncAccess()) {
                final List<NavigableResultSet> result = provider.executeQuerySync(selectList);
                cb.onOk(result);
            } else {
                provider.executeQuery(selectList, cb);
            }
        } catch (SQLException | RuntimeException e) {
            LOGGER.log(Level.FINE, "Query failed", e);
            cb.onFailure(e);
        }
    }

    /**
     * Runs one or more data manipulation statements (update, insert, delete, call), separated by
     * ";". {@code create view} statements among them are registered and give no count.
     *
     * @param sql the SQL text
     * @param cb receives one update count per statement sent to the provider, or the failure
     */
    @JsIgnore
    public void execute(String sql, DmlCB cb) {
        final List<DMLStmt> dmls = new ArrayList<>();
        try {
            for (Statement stmt : parse(sql)) {
                if (stmt instanceof DMLStmt) {
                    dmls.add((DMLStmt) stmt);
                } else {
                    throw new SQLException("Expected DML statement: " + sql);
                }
            }
        } catch (SQLException | RuntimeException e) {
            cb.onFailure(e);
            return;
        }
        if (dmls.isEmpty()) {
            cb.onOk();
        } else {
            execute(dmls, new Properties(), cb);
        }
    }

    /**
     * Runs parsed data manipulation statements.
     *
     * @param dmlList the statements
     * @param prop properties passed on to the provider
     * @param cb receives the update counts, or the failure
     */
    @JsIgnore
    public void execute(List<DMLStmt> dmlList, Properties prop, DmlCB cb) {
        try {
            if (provider.supportsSyncAccess()) {
                final List<Integer> counts = provider.executeSync(dmlList);
                cb.onOk(counts.toArray(new Integer[0]));
            } else {
                provider.execute(dmlList, prop, cb);
            }
        } catch (SQLException | RuntimeException e) {
            LOGGER.log(Level.FINE, "Statement failed", e);
            cb.onFailure(e);
        }
    }

    /**
     * Runs one or more queries and waits for their results.
     *
     * @param sql the SQL text, select (and create view) statements separated by ";"
     * @return one result per select statement
     * @throws SQLException if parsing or the query failed
     */
    @GwtIncompatible
    @JsIgnore
    public List<NavigableResultSet> executeQuery(String sql) throws SQLException {
        final SyncCallback<List<NavigableResultSet>> sync = new SyncCallback<>();
        executeQuery(sql, new SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                sync.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                sync.onFailure(e);
            }
        });
        await(sync);
        return sync.getResult();
    }

    /**
     * Runs one or more data manipulation or create view statements and waits for them.
     *
     * @param sql the SQL text, statements separated by ";"
     * @return the update counts
     * @throws SQLException if parsing or a statement failed
     */
    @GwtIncompatible
    @JsIgnore
    public List<Integer> execute(String sql) throws SQLException {
        final SyncCallback<List<Integer>> sync = new SyncCallback<>();
        execute(sql, new DmlCB() {
            @Override
            public void onOk(Integer... updateCounts) {
                sync.onSuccess(Arrays.asList(updateCounts));
            }

            @Override
            public void onFailure(Exception e) {
                sync.onFailure(e);
            }
        });
        await(sync);
        return sync.getResult();
    }

    @GwtIncompatible
    private static void await(SyncCallback<?> sync) throws SQLException {
        try {
            sync.run();
        } catch (SQLException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Tells whether all statements are queries.
     */
    boolean isQueryStatement(List<Statement> statements) {
        for (Statement s : statements) {
            if (!(s instanceof SelectStmt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the time the provider waits for an answer.
     *
     * @param seconds the timeout in seconds
     */
    public void setQueryTimeout(int seconds) {
        provider.setQueryTimeout(seconds);
    }

    /**
     * Tells whether the connection still answers: a connection to a MIB device must answer
     * {@code select sysName from SNMPv2_MIB.system}, one to a JSON-RPC device the system uptime
     * method; other connections are valid while they are open.
     *
     * @return true if the connection is open and answered
     */
    @GwtIncompatible
    public boolean isValid() {
        if (connection.isClosed()) {
            return false;
        }
        final String query;
        if (provider instanceof SQLJsonRpcDataProvider) {
            query = VALIDATION_QUERY_JSON_RPC;
        } else if (provider instanceof SQLSnmpDataProvider || provider instanceof SQLSyncSnmp4jDataProvider
                || provider instanceof SQLMopsDataProvider) {
            query = VALIDATION_QUERY_MIB;
        } else {
            return true;
        }
        try {
            executeQuery(query);
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Connection is not valid", e);
            return false;
        }
    }

    /**
     * Describes a table: its columns, keys and whether rows can be created and deleted.
     *
     * @param tableName the table, with or without namespace
     * @return the description
     * @throws SQLException if the table is not known
     */
    @JsIgnore
    public TableMetaData analyze(NSIdentifier tableName) throws SQLException {
        final MetaData metaData = transformer.getMetaData();
        if (metaData instanceof JsonSpecMetaData) {
            return new JsonRpcMetaData((JsonSpecMetaData) metaData, tableName);
        }
        if (tableName.isNamespaceSet()) {
            metaData.load(tableName.getNamespace());
        }
        return new TableMetaDataMib(metaData.getMib(), tableName);
    }

    /**
     * Describes a table given by its simple name.
     *
     * @see #analyze(NSIdentifier)
     */
    public TableMetaData analyze(String tableName) throws SQLException {
        return analyze(new NSIdentifier(tableName));
    }

    /**
     * Describes the tables of a query, by simple table name, for {@link #getNsKeys}.
     */
    Map<String, TableMetaData> getMetaData(SelectStmt select) throws SQLException {
        final Map<String, TableMetaData> map = new HashMap<>();
        for (TableName tableName : select.getTables()) {
            map.put(tableName.getName(), analyze(tableName.getNameNS()));
        }
        return map;
    }

    /**
     * Returns the index columns of a table and the labels under which a row of the query's result
     * holds them.
     *
     * @param metaData the descriptions from {@link #getMetaData(SelectStmt)}
     * @param select the query
     * @param tableName the table
     * @return column name and result label of each index column, in index order
     * @throws SQLException if the query does not select an index column
     */
    List<SelectStmt.Key> getNsKeys(Map<String, TableMetaData> metaData, SelectStmt select, NSIdentifier tableName)
            throws SQLException {
        TableMetaData table = metaData.get(tableName.getName());
        if (table == null) {
            table = analyze(tableName);
        }
        final List<SelectStmt.Key> keys = new ArrayList<>();
        for (String key : table.getKeys()) {
            String label = key;
            if (!select.isStarRequest()) {
                label = select.getColumnName(key);
                if (label == null) {
                    throw new SQLException("Select columns does not contain key \"" + key + "\" from table \""
                            + table.getSimpleName() + "\"");
                }
            }
            keys.add(new SelectStmt.Key(key, label));
        }
        return keys;
    }

    /**
     * Parses the text and registers its create view statements.
     */
    private List<Statement> parse(String sql) throws SQLException {
        final List<Statement> result = new ArrayList<>();
        for (Statement stmt : transformer.compute3(sql)) {
            if (stmt instanceof ViewStmt) {
                createView((ViewStmt) stmt);
            } else {
                result.add(stmt);
            }
        }
        return result;
    }

    /**
     * Checks the view's query against the metadata and keeps it under the view's name.
     */
    private void createView(ViewStmt view) throws SQLException {
        final SQLcreateView root = view.getRoot();
        final NSIdentifier name = SQLUtils.getNSIdentifier(root.jjtGetChild(0));
        final SQLselect select = SQLUtils.getDirectChild(root, SQLselect.class);
        if (select == null) {
            throw new SQLFeatureNotSupportedException("View without query");
        }
        new SelectStmt(transformer.getMetaData(), provider.getXmlDocHelper(), transformer, connection.viewMap, select, "N/A");
        connection.viewMap.put(name.getName(), select);
        LOGGER.log(Level.FINE, "View {0} created", name.getName());
    }
}
