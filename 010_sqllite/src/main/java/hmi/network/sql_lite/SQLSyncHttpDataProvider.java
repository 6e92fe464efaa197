/*
 * Gives the HTTP data provider a synchronous query path. The selects are turned into request
 * entries, and the result depends on that map. If it is empty, one locally computed result set is
 * returned; otherwise the HTTP path returns the list. close() closes the channel.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.table.ClientChannel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@GwtIncompatible
class SQLSyncHttpDataProvider extends SQLHTTPDataProvider {

  public SQLSyncHttpDataProvider(ClientChannel channel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
    super(channel, xmlDocHelper, propInfo);
  }

  @Override
  public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException {
    // TreeMap keeps request entries sorted by Key's natural ordering and gives equal keys a single
    // entry, so Key must be comparable.
    Map<Key, RequestData> requestMap = new TreeMap<>();
    List<NavigableResultSet> resultSetList = new ArrayList<>();
    for (SelectStmt selectStmt : selectList) {
      createSingleQueryRequest(selectStmt, requestMap);
    }
    // When no select produced a remote request, all selects are answered together by one local
    // result set.
    if (requestMap.isEmpty()) {
      resultSetList.add(processLocalRequest(requestMap, selectList));
    } else {
      resultSetList = processHttpRequest(requestMap, selectList, channel, propInfo);
    }
    return resultSetList;
  }

  @Override
  public boolean supportsSyncAccess() {
    return true;
  }

  @Override
  public void close() throws Exception {
    channel.close();
  }

}
