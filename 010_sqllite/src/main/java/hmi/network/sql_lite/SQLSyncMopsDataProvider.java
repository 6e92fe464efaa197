/*
 * Executes queries and DML synchronously as XML request/reply exchanges on the shared connection.
 * Every public method is synchronized, so only one exchange runs at a time per instance. A query
 * builds requestMap and turns it into one NetconfRequest. The request and its reply are both
 * validated, and the reply is copied back into requestMap before each select is evaluated. Insert
 * sends one request. Update and delete first select the affected rows and then send one indexed
 * request per row.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@GwtIncompatible
class SQLSyncMopsDataProvider extends SQLMopsDataProvider {

  SQLSyncMopsDataProvider(ClientChannel connection, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
    super(connection, xmlDocHelper, propInfo);
  }

  @Override
  public synchronized List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
    // TreeMap orders the request entries by Key and merges equal keys across selects.
    Map<Key, RequestData> requestMap = new TreeMap<>();
    List<NavigableResultSet> l = new ArrayList<>();
    for (SelectStmt selectStmt : selectList) {
      createSingleQueryRequest(selectStmt, requestMap);
    }
    // A non-empty map that isMopsRequest rejects falls through both branches and yields an empty
    // list.
    if (isMopsRequest(requestMap)) {
      NetconfRequest xmlRequest = transformToMopRequest(requestMap);
      String data = xmlHelper.transformToString(xmlRequest.getDocument());
      // Both the outgoing request and the reply are checked with validate before further use.
      validate(data);
      String received = convert2String(sendAndReceive(connection, data));
      validate(received);
      transferToInternalData(received, requestMap, xmlRequest);
      // With log-write-on-commit enabled, every fetched entry is also stored in commitTableList.
      // This requires each key to be a NamedKey.
      if (isLogWriteOnCommitEnabled()) {
        requestMap.forEach((t, u) -> commitTableList.put((NamedKey) t, u));
      }
      for (SelectStmt selectStmt : selectList) {
        l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
      }
    } else if (requestMap.isEmpty()) {
      l.add(processLocalRequest(requestMap, selectList));
    }
    return l;
  }

  /**
   * The reply bytes go through convertXMLByte2String; its IOException is reported as an unzip
   * error.
   */
  private String convert2String(MibMessage rcvMsg) throws SQLException {
    try {
      String received = convertXMLByte2String(rcvMsg.getData());
      LOGGER.fine("Received: " + received);
      return received;
    } catch (IOException ex) {
      throw new SQLException("Error on unzip the data", ex);
    }
  }

  @Override
  public synchronized List<Integer> executeSync(List<DMLStmt> dmlStatementList) throws SQLException {
    // One count per statement, in order. Anything other than insert, delete or update, such as a
    // call, is rejected.
    List<Integer> l = new ArrayList<>();
    for (DMLStmt dmlStmt : dmlStatementList) {
      if (dmlStmt instanceof InsertIntoStmt) {
        l.add(executeInsertInto((InsertIntoStmt) dmlStmt));
      } else if (dmlStmt instanceof DeleteFromStmt) {
        l.add(executeDeleteWithoutFilterSupport((DeleteFromStmt) dmlStmt));
      } else if (dmlStmt instanceof UpdateStmt) {
        l.add(executeUpdateWithoutFilterSupport((UpdateStmt) dmlStmt));
      } else {
        throw new SQLFeatureNotSupportedException("Unsupported DML Statement");
      }
    }
    return l;
  }

  @Override
  public synchronized boolean supportsSyncAccess() {
    return true;
  }

  /**
   * If isEntry() is true for the target or a WHERE is given, rows are selected first and updated
   * one by one. Otherwise a single update is sent with an empty index array.
   */
  private int executeUpdateWithoutFilterSupport(UpdateStmt updateStmt) throws SQLException {
    MibAttribute attr = getMibAttribute(updateStmt.getTableName());
    SQLsearch_condition whereNode = updateStmt.getWhere();
    if (attr.isEntry() || whereNode != null) {
      return executeSingleUpdateWithoutIndex(updateStmt);
    } else {
      return executeSingleUpdateWithIndex(updateStmt, new AbstractStmt.Value[0]);
    }
  }

  private int executeSingleUpdateWithoutIndex(UpdateStmt updateStmt) throws SQLException {
    SelectStmt selectStmt = generateSelectStmtFromWhere(updateStmt.getTableName(), updateStmt.getWhere(), true);
    int updateCount = 0;
    for (NavigableResultSet rs : executeQuerySync(Arrays.asList(selectStmt))) {
      // Each entry returned for the WHERE clause produces one indexed update.
      for (NavigableResultSet.Entry entry : ((NavigableResultSetImpl) rs).getEntryList(updateStmt.getWhere(), null)) {
        // executeUpdateFromIndexResult already returns the running total
        updateCount = executeUpdateFromIndexResult(updateStmt, entry, updateCount);
      }
    }
    return updateCount;
  }

  private int executeUpdateFromIndexResult(UpdateStmt updateStmt, NavigableResultSet.Entry entry, int updateCount) throws SQLException {
    // When required, the row status is first set to NOT_IN_SERVICE; that write is not counted.
    if (isWriteRowStatusInactiveRequired(updateStmt, entry)) {
      ObjectType rowStatus = getObjectType(updateStmt.getTableName()).getRowStatusAttribute();
      UpdateStmt updateStmtWithRowStatusNotInService = processor.computeSingle("update  " + updateStmt.getTableName().getName() + " set " + rowStatus.getName() + " = " + SNMPv2_TC.RowStatus.NOT_IN_SERVICE.getValue(), UpdateStmt.class);
      executeSingleUpdateWithIndex(updateStmtWithRowStatusNotInService, buildIndexVariables(updateStmt.getTableName(), entry));
    }
    // The real update is built by createUpdateStatement and sent with the row's index values. Each
    // row adds 1, so a running total of 2 becomes 3.
    UpdateStmt updateStmtWithIndex = createUpdateStatement(updateStmt);
    updateCount += executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry));
    return updateCount;
  }

  private int executeDeleteWithoutFilterSupport(DeleteFromStmt deleteStmt) throws SQLException {
    return executeSingleDeleteWithoutIndex(deleteStmt);
  }

  /**
   * Delete always selects first, even without WHERE. Each returned entry is deleted by its index
   * values and adds 1.
   */
  private int executeSingleDeleteWithoutIndex(DeleteFromStmt deleteStmt) throws SQLException {
    SelectStmt selectStmt = generateSelectStmtFromWhere(deleteStmt.getTableName(), deleteStmt.getWhere(),false);
    int updateCount = 0;
    // Only the first result set is used, since exactly one select was sent.
    NavigableResultSet rs = executeQuerySync(Arrays.asList(selectStmt)).get(0);
    for (NavigableResultSet.Entry entry : ((NavigableResultSetImpl) rs).getEntryList(deleteStmt.getWhere(), null)) {
      updateCount += executeSingleDeleteWithIndex(deleteStmt.getTableName(), buildIndexVariables(deleteStmt.getTableName(), entry));
    }
    return updateCount;
  }

  /**
   * Returns a fixed 1 once evaluateDMLResponse accepts the reply for an expected count of 1. Any
   * failure surfaces as an exception rather than a 0.
   */
  private int executeSingleUpdateWithIndex(UpdateStmt updateStmt, AbstractStmt.Value[] indexValues) throws SQLException {
    NetconfRequest xmlRequest = createUpdateRequest(updateStmt, indexValues);
    String data = xmlHelper.transformToString(xmlRequest.getDocument());
    validate(data);
    String received = convert2String(sendAndReceive(connection, data));
    validate(received);
    evaluateDMLResponse(1, received, xmlRequest);
    return 1;
  }

  private int executeSingleDeleteWithIndex(NSIdentifier tableName, AbstractStmt.Value[] indexValues) throws SQLException {
    NetconfRequest xmlRequest = createDeleteRequest(tableName, indexValues);
    String data = xmlHelper.transformToString(xmlRequest.getDocument());
    validate(data);
    String received = convert2String(sendAndReceive(connection, data));
    validate(received);
    evaluateDMLResponse(1, received, xmlRequest);
    return 1;
  }

  /**
   * Unlike update and delete, the count is whatever evaluateDMLResponse returns, checked against
   * the size of the statement's value list.
   */
  private int executeInsertInto(InsertIntoStmt stmt) throws SQLException {
    NetconfRequest xmlRequest = createInsertIntoRequest(stmt);
    String data = xmlHelper.transformToString(xmlRequest.getDocument());
    validate(data);
    String received = convert2String(sendAndReceive(connection, data));
    validate(received);
    return evaluateDMLResponse(stmt.getValueList().size(), received, xmlRequest);
  }

  /**
   * Being synchronized, close waits for any exchange in progress on this instance before closing
   * the connection.
   */
  @Override
  public synchronized void close() throws Exception {
    connection.close();
  }
}
