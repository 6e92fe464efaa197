/*
 * Executes statements synchronously as JSON-RPC exchanges on the client channel, one request and
 * reply per call. DML is dispatched by statement type. Insert and call each count as one. Delete,
 * and update when a getter method exists, first read the whole table through a "get" method and
 * then send one request per row matching WHERE. Queries accept exactly one select: every request
 * key is fetched with its own numbered request, and the select is evaluated once all replies are
 * in requestMap.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@GwtIncompatible
public class SQLSyncJsonRpcDataProvider extends SQLJsonRpcDataProvider {

  SQLSyncJsonRpcDataProvider(ClientChannel httpChannel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
    super(xmlDocHelper, httpChannel, propInfo);
  }

  @Override
  public List<Integer> executeSync(List<DMLStmt> dmlList) throws SQLException {
    // One count per statement, in input order. An unsupported statement type aborts with
    // SQLFeatureNotSupportedException after earlier statements were already sent.
    List<Integer> l = new ArrayList<>();
    try {
      for (DMLStmt dmlStmt : dmlList) {
        if (dmlStmt instanceof DeleteFromStmt) {
          l.add(executeDelete((DeleteFromStmt) dmlStmt));
        } else if (dmlStmt instanceof UpdateStmt) {
          l.add(executeUpdate((UpdateStmt) dmlStmt));
        } else if (dmlStmt instanceof InsertIntoStmt) {
          l.add(executeInsert((InsertIntoStmt) dmlStmt));
        } else if (dmlStmt instanceof CallStmt) {
          l.add(executeCall((CallStmt) dmlStmt));
        } else {
          throw new SQLFeatureNotSupportedException();
        }
      }
    } catch (IOException ioe) {
      throw new SQLException(ioe);
    }
    return l;
  }

  /**
   * Always reports one row once checkReceivedMessage accepts the reply. The reply bytes are
   * decoded with the platform default charset.
   */
  private int executeInsert(InsertIntoStmt insertIntoStmt) throws SQLException, IOException {
    MibMessage recv = sendAndReceive(clientChannel, createHttpMessage(buildInsertIntoStmt(insertIntoStmt)));
    String received = new String(recv.getData());
    LOGGER.log(Level.FINE, "Received: {0}", received);
    checkReceivedMessage(received);
    return 1;
  }

  /**
   * The statement's own text is sent as the request payload unchanged.
   */
  private int executeCall(CallStmt insertIntoStmt) throws SQLException, IOException {
    MibMessage recv = sendAndReceive(clientChannel, createHttpMessage(insertIntoStmt.getStatement()));
    String received = new String(recv.getData());
    LOGGER.log(Level.FINE, "Received: {0}", received);
    checkReceivedMessage(received);
    return 1;
  }

  @Override
  public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
    // Zero or several selects are rejected; executeUpdate and executeDelete always pass a single
    // select.
    if (selectList.size() != 1) {
      throw new SQLFeatureNotSupportedException();
    }
    try {
      Map<Key, RequestData> requestMap = new HashMap<>();
      createSingleQueryRequest(selectList.get(0), requestMap);
      // Keys get ids 1, 2, ... in map iteration order. The same id goes into the request and into
      // buildResultMap for its reply.
      int id = 1;
      for (Key key : requestMap.keySet()) {
        // Every key created by createSingleQueryRequest here must be a JsonRpcKey, otherwise the
        // cast throws ClassCastException.
        JsonRpcKey jsonKey = (JsonRpcKey) key;
        MibMessage recv = sendAndReceive(clientChannel, createHttpMessage(buildJsonRequest(jsonKey.methodName, id)));
        String received = new String(recv.getData());
        LOGGER.fine(received);
        checkReceivedMessage(received);
        buildResultMap(new String(recv.getData()), jsonKey.methodName, requestMap, id);
        id++;
      }
      List<NavigableResultSet> l = new ArrayList<>();
      for (SelectStmt selectStmt : selectList) {
        // Runs only after every key's reply is in requestMap, so evaluation sees all fetched data.
        l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
      }
      return l;

    } catch (InternalException | IOException ex) {
      throw new SQLException(ex);
    }
  }

  @Override
  public boolean supportsSyncAccess() {
    return true;
  }

  /**
   * The getter name is derived from the table name with changeExtension and "get". With a getter,
   * every row is read and each row matching WHERE gets its own request; for example, 3 rows with 2
   * matches give 2 requests and return 2. Without a getter, one update is sent with no row and
   * counts as 1.
   */
  private int executeUpdate(UpdateStmt updateStmt) throws SQLException {
    int count = 0;
    String queryMethodName = changeExtension(updateStmt.getFullyQualifiedTableName(), "get");
    if (hasMethod(queryMethodName)) {
      // The filtering by WHERE happens here on the client through Expression, not on the server.
      NavigableResultSet resultSet = executeQuerySync(Arrays.asList(processor.computeSingle2("select * from [" + queryMethodName + "]", SelectStmt.class))).get(0);
      for (NavigableResultSet.Entry entry : resultSet.getEntryList()) {
        if (new Expression(entry).evaluateSearchCondition(updateStmt.getWhere())) {
          count = executeSingleUpdate(updateStmt, count, entry);
        }
      }
    } else {
      count = executeSingleUpdate(updateStmt, count, null);
    }
    return count;

  }

  /**
   * Returns the passed count plus one after the reply passes checkReceivedMessage, so callers
   * reassign the running total.
   */
  private int executeSingleUpdate(UpdateStmt updateStmt, int count, NavigableResultSet.Entry entry) throws SQLException {
    try {
      MibMessage recv = sendAndReceive(clientChannel, createHttpMessage(buildUpdateStmt(updateStmt, entry)));
      String received = new String(recv.getData());
      LOGGER.fine(received);
      checkReceivedMessage(received);
      count++;
      return count;
    } catch (IOException ex) {
      throw new SQLException(ex);
    }
  }

  /**
   * Unlike executeUpdate, there is no hasMethod check, so the getter select is always issued. Each
   * row matching WHERE gets one delete request and adds 1 to the count.
   */
  private int executeDelete(DeleteFromStmt deleteFromStmt) throws SQLException {
    int count = 0;
    String queryMethodName = changeExtension(deleteFromStmt.getFullyQualifiedTableName(), "get");
    NavigableResultSet resultSet = executeQuerySync(Arrays.asList(processor.computeSingle2("select * from [" + queryMethodName + "]", SelectStmt.class))).get(0);
    for (NavigableResultSet.Entry entry : resultSet.getEntryList()) {
      if (new Expression(entry).evaluateSearchCondition(deleteFromStmt.getWhere())) {
        try {
          MibMessage recv = sendAndReceive(clientChannel, createHttpMessage(buildDeleteFromStmt(deleteFromStmt, entry)));
          String received = new String(recv.getData());
          LOGGER.fine(received);
          checkReceivedMessage(received);
          count++;
        } catch (IOException ex) {
          throw new SQLException(ex);
        }
      }
    }
    return count;
  }

}
