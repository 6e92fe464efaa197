package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The asynchronous twin of {@link SQLSyncMopsDataProvider}: the same MOPS requests and the same
 * checks of requests and replies, sent with {@link ClientChannel#sendRequest} and answered through
 * the callbacks.
 * <p>
 * The statements of one {@link #execute} call, and the rows of one update or delete, are sent one
 * after another, each after the answer to the previous one; the first failure stops the chain,
 * and what was sent before it stays written. The callback gets one update count per statement.
 */
class SQLAsyncMopsDataProvider extends SQLMopsDataProvider {

    /**
     * Continuation of a step that produced an update count.
     */
    private interface Counted {

        void done(int count);
    }

    /**
     * One step per row of an update or delete.
     */
    private interface EntryStep {

        void apply(NavigableResultSet.Entry entry, Counted next) throws SQLException;
    }

    SQLAsyncMopsDataProvider(ClientChannel connection, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
        super(connection, xmlDocHelper, propInfo);
    }

    /**
     * Results are delivered only through callbacks.
     */
    @Override
    public boolean supportsSyncAccess() {
        return false;
    }

    /**
     * Sends all table requests of the selects as one get request. Selects that need no data from
     * the device are answered at once; requests that are neither (e.g. HTTP) give an empty list,
     * as in the synchronous provider.
     */
    @Override
    public void executeQuery(List<SelectStmt> selectList, final MibStatement.SelectCB cb) throws SQLException {
        final Map<Key, RequestData> requestMap = new TreeMap<>();
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        if (isMopsRequest(requestMap)) {
            final NetconfRequest xmlRequest = transformToMopRequest(requestMap);
            String data = xmlHelper.transformToString(xmlRequest.getDocument());
            validate(data);
            connection.sendRequest(createMopMessage(data), new RequestCallback() {

                @Override
                public void onResponseReceived(Request request, Response response) {
                    List<NavigableResultSet> l = new ArrayList<>();
                    try {
                        String received = receive(response);
                        transferToInternalData(received, requestMap, xmlRequest);
                        if (isLogWriteOnCommitEnabled()) {
                            requestMap.forEach((t, u) -> commitTableList.put((NamedKey) t, u));
                        }
                        for (SelectStmt selectStmt : selectList) {
                            l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
                        }
                    } catch (SQLException | RuntimeException ex) {
                        callOnFailure(ex, cb);
                        return;
                    }
                    cb.onOk(l);
                }

                @Override
                public void onError(Request request, Exception exception) {
                    callOnFailure(exception, cb);
                }
            });
        } else if (requestMap.isEmpty()) {
            processLocalRequest(requestMap, selectList, cb);
        } else {
            cb.onOk(new ArrayList<>());
        }
    }

    @Override
    public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException {
        executeNext(dmlStmtList.iterator(), new ArrayList<>(), cb);
    }

    /**
     * With {@link SQLDataProvider#PROP_SINGLE_REQUEST} set to true, all statements go in one
     * edit-config request, the index values of updates and deletes taken from their WHERE
     * conditions; otherwise as {@link #execute(List, MibStatement.DmlCB)}.
     */
    @Override
    public void execute(List<DMLStmt> dmlStmtList, Properties prop, MibStatement.DmlCB cb) throws SQLException {
        if (prop == null || !canExecuteInOneRequest(prop)) {
            execute(dmlStmtList, cb);
            return;
        }
        final Integer[] counts = new Integer[dmlStmtList.size()];
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            DMLStmt stmt = dmlStmtList.get(i);
            counts[i] = stmt instanceof InsertIntoStmt ? ((InsertIntoStmt) stmt).getValueList().size() : 1;
            total += counts[i];
        }
        send(createRequest(dmlStmtList), total, count -> cb.onOk(counts), cb);
    }

    @Override
    public void close(AsyncCallback<Void> cb) {
        connection.close(cb);
    }

    private void executeNext(final Iterator<DMLStmt> it, final List<Integer> counts, final MibStatement.DmlCB cb) {
        if (!it.hasNext()) {
            cb.onOk(counts.toArray(new Integer[0]));
            return;
        }
        DMLStmt dmlStmt = it.next();
        Counted next = count -> {
            counts.add(count);
            executeNext(it, counts, cb);
        };
        try {
            if (dmlStmt instanceof InsertIntoStmt) {
                InsertIntoStmt stmt = (InsertIntoStmt) dmlStmt;
                send(createInsertIntoRequest(stmt), stmt.getValueList().size(), next, cb);
            } else if (dmlStmt instanceof DeleteFromStmt) {
                executeDelete((DeleteFromStmt) dmlStmt, next, cb);
            } else if (dmlStmt instanceof UpdateStmt) {
                executeUpdate((UpdateStmt) dmlStmt, next, cb);
            } else {
                throw new SQLFeatureNotSupportedException("Unsupported DML Statement");
            }
        } catch (SQLException | RuntimeException ex) {
            callOnFailure(ex, cb);
        }
    }

    /**
     * Entry tables and updates with a WHERE clause read the matching rows first and update them one
     * by one; a row whose row status is active and must be taken out of service first gets its row
     * status set to notInService, not counted, before the update (as the synchronous provider does).
     * Other updates are sent once, without index.
     */
    private void executeUpdate(final UpdateStmt updateStmt, final Counted next, final MibStatement.DmlCB cb) throws SQLException {
        MibAttribute attr = getMibAttribute(updateStmt.getTableName());
        if (!attr.isEntry() && updateStmt.getWhere() == null) {
            send(createUpdateRequest(updateStmt, new AbstractStmt.Value[0]), 1, next, cb);
            return;
        }
        SelectStmt selectStmt = generateSelectStmtFromWhere(updateStmt.getTableName(), updateStmt.getWhere(), true);
        readEntries(selectStmt, updateStmt.getWhere(), (entry, counted) -> {
            AbstractStmt.Value[] index = buildIndexVariables(updateStmt.getTableName(), entry);
            final NetconfRequest update = createUpdateRequest(createUpdateStatement(updateStmt), index);
            if (isWriteRowStatusInactiveRequired(updateStmt, entry)) {
                ObjectType rowStatus = getObjectType(updateStmt.getTableName()).getRowStatusAttribute();
                UpdateStmt notInService = processor.computeSingle("update  " + updateStmt.getTableName().getName() + " set "
                        + rowStatus.getName() + " = " + SNMPv2_TC.RowStatus.NOT_IN_SERVICE.getValue(), UpdateStmt.class);
                send(createUpdateRequest(notInService, index), 1, count -> {
                    try {
                        send(update, 1, counted, cb);
                    } catch (SQLException | RuntimeException ex) {
                        callOnFailure(ex, cb);
                    }
                }, cb);
            } else {
                send(update, 1, counted, cb);
            }
        }, next, cb);
    }

    /**
     * Reads the rows matching the WHERE clause and destroys them one by one through their row
     * status.
     */
    private void executeDelete(final DeleteFromStmt deleteStmt, final Counted next, final MibStatement.DmlCB cb) throws SQLException {
        SelectStmt selectStmt = generateSelectStmtFromWhere(deleteStmt.getTableName(), deleteStmt.getWhere(), false);
        readEntries(selectStmt, deleteStmt.getWhere(),
                (entry, counted) -> send(createDeleteRequest(deleteStmt.getTableName(),
                        buildIndexVariables(deleteStmt.getTableName(), entry)), 1, counted, cb),
                next, cb);
    }

    /**
     * Runs the select, filters the rows of its first result by the WHERE condition again and applies
     * the step to them in turn; next gets the sum of the step counts.
     */
    private void readEntries(SelectStmt selectStmt, final SQLsearch_condition where, final EntryStep step, final Counted next,
            final MibStatement.DmlCB cb) throws SQLException {
        executeQuery(Arrays.asList(selectStmt), new MibStatement.SelectCB() {

            @Override
            public void onOk(List<NavigableResultSet> result) {
                List<NavigableResultSet.Entry> entries;
                try {
                    entries = result.isEmpty() ? new ArrayList<>()
                            : ((NavigableResultSetImpl) result.get(0)).getEntryList(where, null);
                } catch (SQLException | RuntimeException ex) {
                    callOnFailure(ex, cb);
                    return;
                }
                eachEntry(entries.iterator(), 0, step, next, cb);
            }

            @Override
            public void onFailure(Exception exception) {
                callOnFailure(exception, cb);
            }
        });
    }

    private void eachEntry(final Iterator<NavigableResultSet.Entry> it, final int sum, final EntryStep step, final Counted next,
            final MibStatement.DmlCB cb) {
        if (!it.hasNext()) {
            next.done(sum);
            return;
        }
        try {
            step.apply(it.next(), count -> eachEntry(it, sum + count, step, next, cb));
        } catch (SQLException | RuntimeException ex) {
            callOnFailure(ex, cb);
        }
    }

    /**
     * Sends one edit-config request; the answer is validated and evaluated against the expected
     * count, whose result goes to next.
     */
    private void send(final NetconfRequest xmlRequest, final int expected, final Counted next, final MibStatement.GenericCB cb)
            throws SQLException {
        String data = xmlHelper.transformToString(xmlRequest.getDocument());
        validate(data);
        connection.sendRequest(createMopMessage(data), new RequestCallback() {

            @Override
            public void onResponseReceived(Request request, Response response) {
                int count;
                try {
                    count = evaluateDMLResponse(expected, receive(response), xmlRequest);
                } catch (SQLException | RuntimeException ex) {
                    callOnFailure(ex, cb);
                    return;
                }
                next.done(count);
            }

            @Override
            public void onError(Request request, Exception exception) {
                callOnFailure(exception, cb);
            }
        });
    }

    /**
     * The text of a reply, decoded by its XML declaration and validated.
     */
    private String receive(Response response) throws SQLException {
        String received;
        try {
            received = convertXMLByte2String(response.getText());
        } catch (IOException ex) {
            throw new SQLException("Error on unzip the data", ex);
        }
        LOGGER.fine("Received: " + received);
        validate(received);
        return received;
    }
}
