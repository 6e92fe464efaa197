/*
 * Sends SQL statements to a server as asynchronous JSON-RPC requests over a client channel, and
 * reports every result through callbacks rather than return values. DML lists are dispatched by
 * statement type. Inserts and calls go out as one request each. Deletes, and updates whose table
 * has a "get" method, first query all rows, filter them by WHERE, then send one request per
 * matching row in sequence. Queries are grouped by RPC method into a shared request map, one
 * request is sent per key, and the caller is answered once every key has its result set. An
 * IllegalStateException from the channel is reported as a closed-connection SQL exception.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SQLAsyncJsonRpcDataProvider extends SQLJsonRpcDataProvider
{
   SQLAsyncJsonRpcDataProvider(ClientChannel channel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
      super(xmlDocHelper, channel, propInfo);
   }   

   /**
    * Returns false, so callers get results only through the callbacks passed to execute and
    * executeQuery.
    */
   public boolean supportsSyncAccess() {
      return false;
   }
   
   /**
    * The same callback is handed to every statement in the list, so it can receive one onOk or
    * onFailure per statement. Requests for later statements are sent without waiting for earlier
    * answers. An IOException or SQLException while building or sending stops the loop, and is
    * rethrown wrapped in SQLFeatureNotSupportedException.
    */
   public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB callback) throws SQLException {
      try {
         for( DMLStmt dmlStmt : dmlStmtList ) {
            if( dmlStmt instanceof DeleteFromStmt )       { executeDelete((DeleteFromStmt)dmlStmt, callback);  } else
            if( dmlStmt instanceof UpdateStmt )           { executeUpdate((UpdateStmt)dmlStmt, callback);      } else
            if( dmlStmt instanceof CallStmt )             { executeCall((CallStmt)dmlStmt, callback);          } else 
            if( dmlStmt instanceof InsertIntoStmt )       { executeInsert((InsertIntoStmt)dmlStmt, callback);  } else {
               // Any type other than these four lands here, and the catch below wraps this
               // exception once more.
               throw new SQLFeatureNotSupportedException();
            }
         }
      }
      catch( IOException | SQLException ex ) {
         throw new SQLFeatureNotSupportedException("", ex);
      }
   }
   
   private void executeInsert(InsertIntoStmt insertStmt, MibStatement.DmlCB callback) throws SQLException, IOException {
      clientChannel.sendRequest(createHttpMessage(buildInsertIntoStmt(insertStmt)), new StandardCB(callback));
   }
   
   /**
    * Passes the reply or the channel error of a single-request DML statement to the shared
    * evaluation helpers.
    */
   private class StandardCB implements RequestCallback {
      private final MibStatement.DmlCB callback;
      StandardCB(MibStatement.DmlCB callback) {
         this.callback = callback;
      }
      public void onResponseReceived(Request request, Response response) {
         evaluateResponseMsg(response, callback);
      }
      public void onError(Request request, Exception exception) {
         evaluateOnErrorMsg(exception, callback);
      }
   }
   
   /**
    * Maps IllegalStateException to a non-transient connection exception with SQLState 08M13, so
    * the caller sees a closed connection. Other exceptions go unchanged to callOnFailure.
    */
   private void evaluateOnErrorMsg(Exception exception, MibStatement.GenericCB callback) {
      if( exception instanceof java.lang.IllegalStateException ) {
         exception = new SQLNonTransientConnectionException("Connection is closed", "08M13", 0);
      }
      callOnFailure(exception, callback);
   }
   
   /**
    * Success always reports an update count of 1. An error reply must make checkReceivedMessage
    * throw, which is turned into onFailure. Runtime exceptions are caught too, so they reach the
    * callback instead of escaping from the channel's response handler.
    */
   private void evaluateResponseMsg(Response response, MibStatement.DmlCB callback) {
      try {
         String received = new String(response.getText());
         LOGGER.fine("Received: " + received);
         checkReceivedMessage(received);
         callback.onOk(1);
      }
      catch(SQLException e) {
         callback.onFailure(e);
      }
      catch(IOException ex) {
         callback.onFailure(ex);
      }
      catch(java.lang.RuntimeException e) {
         callback.onFailure(e);
      }
   }

   /**
    * Sends the statement text as it stands, instead of building a JSON statement from its parts as
    * inserts do.
    */
   private void executeCall( CallStmt callStmt, MibStatement.DmlCB callback ) throws SQLException, IOException {
      clientChannel.sendRequest(createHttpMessage(callStmt.getStatement()), new RequestCallback() {
         public void onResponseReceived(Request request, Response response) {
            evaluateResponseMsg(response, callback);
         }
         public void onError(Request request, Exception exception) {
            evaluateOnErrorMsg(exception, callback);
         }
      });      
   }
   
   /**
    * The map is shared by all response callbacks. Each reply fills its entry through
    * buildResultMap, and whichever reply completes the map builds the result list in the order of
    * selectList.
    */
   public void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB callback) throws SQLException {
      // collect requests for a certain rpc method (one request for many stmts)
      final Map<Key, RequestData> requestMap = new HashMap<Key, RequestData>();
      for( SelectStmt selectStmt : selectList ) {
         createSingleQueryRequest(selectStmt, requestMap);
      }
      try {
         // Each request gets its own id: with two keys, the first is sent with 1 and the second
         // with 2. The same id goes to buildJsonRequest and to buildResultMap for that request's
         // reply.
         int id = 0;
         for( Key key : requestMap.keySet() ) {
            // The cast requires every key in the map to be a JsonRpcKey; its method name selects
            // the RPC that is called.
            final JsonRpcKey jsonKey = (JsonRpcKey) key;
            final int fid = ++id;
            final TableName executeStmt = jsonKey.methodName;
            clientChannel.sendRequest(createHttpMessage(buildJsonRequest(executeStmt, fid)), new RequestCallback() {
               public void onResponseReceived(Request request, Response response) {
                  try {
                     String received = new String(response.getText());
                     checkReceivedMessage(received);
                     LOGGER.fine("Received: " + received);
                     buildResultMap(received, executeStmt, requestMap, fid);
                     // answer the caller once every request has delivered its result set
                     if( allResultSetsAvailable(requestMap) ) {
                        List<NavigableResultSet> l = new ArrayList<>();
                        for( SelectStmt selectStmt : selectList ) {
                           l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));   
                        }
                        callback.onOk(l);
                     }
                  }
                  catch( SQLException | IOException ex) {
                     callback.onFailure(ex);
                  }
                  catch( java.lang.RuntimeException e ) {
                     callback.onFailure(e);
                  }
               }
               @Override
               public void onError(Request request, Exception exception) {
                  evaluateOnErrorMsg(exception, callback);
               }
            });
         }
      }
      catch( IOException | SQLException ex ) {
         // Only errors raised while sending are rethrown here. Requests already sent can still
         // answer the callback afterwards.
         throw new SQLException(ex);
      }
   }
   
   /**
    * An entry counts as answered once its resultSet is non-null. An empty map yields true.
    */
   private boolean allResultSetsAvailable(Map<Key, RequestData> requestMap) {
      for( RequestData requestData : requestMap.values() ) {
         if( requestData.resultSet == null ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Reads the whole table through the "get" variant of its name, then lets DeleteAndUpdateCB send
    * a delete for each row that matches the WHERE clause.
    */
   private void executeDelete(DeleteFromStmt deleteStmt, final MibStatement.DmlCB callback) throws SQLException {
      final String queryMethodName = changeExtension(deleteStmt.getFullyQualifiedTableName(), "get");
      executeQuery(Arrays.asList(processor.computeSingle2("select * from [" + queryMethodName + "]", SelectStmt.class)), new DeleteAndUpdateCB<DeleteFromStmt>(callback, deleteStmt));
   }

   /*
    * Filters the queried rows by the statement's WHERE clause and sends one
    * request per matching row, each after the previous one was answered.
    */
   private class DeleteAndUpdateCB<T> implements MibStatement.SelectCB {
      private final MibStatement.DmlCB cb;
      private final T dmlStmt;
      public DeleteAndUpdateCB(MibStatement.DmlCB cb, T dmlStmt) {
         this.cb = cb;
         this.dmlStmt = dmlStmt;
      }
      public void onFailure(Exception caught) {
         cb.onFailure(caught);
      }
      public void onOk(List<NavigableResultSet> result) {
         List<NavigableResultSet.Entry> matchingEntryList = new ArrayList<>();
         // Only the first result set is read, since the query passed in holds a single select.
         for( NavigableResultSet.Entry entry : result.get(0).getEntryList() ) {
            try {
               // If dmlStmt is neither a delete nor an update, where stays null and is passed as
               // is to evaluateSearchCondition.
               SQLsearch_condition where = null;
               if( dmlStmt instanceof DeleteFromStmt ) { where = ((DeleteFromStmt)dmlStmt).getWhere(); } else
               if( dmlStmt instanceof UpdateStmt )     { where = ((UpdateStmt)dmlStmt).getWhere();     }
               if( new Expression(entry).evaluateSearchCondition(where) ) {
                  matchingEntryList.add(entry);
               }
            }
            catch( SQLException ex ) {
               // An error while evaluating any row ends the whole statement before any request is
               // sent.
               cb.onFailure(ex);
               return;
            }
         }
         doNext(matchingEntryList.iterator());
      }
      /**
       * Requests are chained: the next row's request is sent only from the previous reply's
       * callback, so at most one is pending at a time. With no matching rows, onOk(1) is reported
       * at once. Three changed rows also end in onOk(1).
       */
      private void doNext(Iterator<NavigableResultSet.Entry> it) {
         if( it.hasNext() ) {
            try {
               NavigableResultSet.Entry entry = it.next();
               ByteArrayOutputStream outStream = null;
               if( dmlStmt instanceof DeleteFromStmt ) { outStream = buildDeleteFromStmt((DeleteFromStmt)dmlStmt, entry);  } else
               if( dmlStmt instanceof UpdateStmt )     { outStream = buildUpdateStmt((UpdateStmt)dmlStmt, entry);  }
               clientChannel.sendRequest(createHttpMessage(outStream), NextCB(it));
            }
            catch( IOException ex ) {
               cb.onFailure(ex);
            }
            catch( SQLException ex ) {
               cb.onFailure(ex);
            }
         }
         else {
            cb.onOk(1);
         }
      }
      /**
       * Each reply is checked before moving on. A failed reply stops the chain, so later rows get
       * no request.
       */
      private RequestCallback NextCB(final Iterator<NavigableResultSet.Entry> it) {
         return new RequestCallback() {
            public void onResponseReceived(Request request, Response response) {
               try {
                  checkReceivedMessage(new String(response.getText()));
                  doNext(it);
               }
               catch( Exception ex ) {
                  cb.onFailure(ex);
               }
            }
            @Override
            public void onError(Request request, Exception exception) {
               evaluateOnErrorMsg(exception, cb);
            }
         };
      }
   }

   private void executeUpdate(UpdateStmt updateStmt, final MibStatement.DmlCB callback) throws SQLException {
      final String queryMethodName = changeExtension(updateStmt.getFullyQualifiedTableName(), "get");
      // Without a get method the rows cannot be read, so buildUpdateStmt is called with a null
      // entry instead of one row.
      if( hasMethod(queryMethodName) ) {
         executeQuery(Arrays.asList(processor.computeSingle2("select * from [" + queryMethodName + "]", SelectStmt.class)), new DeleteAndUpdateCB<UpdateStmt>(callback, updateStmt));
      } else {
         // no get method to read the rows: send the update as a single request
         try {
            clientChannel.sendRequest(createHttpMessage(buildUpdateStmt(updateStmt, null)), new StandardCB(callback));
         } catch (IOException ex) {
            callback.onFailure(ex);
         } catch (SQLException ex) {
            callback.onFailure(ex);
         }
      }      
   }

   /**
    * Closing is handed to the channel, which reports completion through cb.
    */
   @Override
   public void close( AsyncCallback<Void> cb ) {
      clientChannel.close(cb);
   }
}
