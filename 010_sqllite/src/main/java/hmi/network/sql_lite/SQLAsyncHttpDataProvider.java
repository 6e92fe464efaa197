/*
 * Asynchronous variant of the HTTP data provider. It collects the requests that a batch of SELECT
 * statements needs, then answers either by local processing when none were collected or over the
 * channel. It reports that it has no synchronous access, and closing is passed to the channel.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SQLAsyncHttpDataProvider extends SQLHTTPDataProvider {

	SQLAsyncHttpDataProvider(ClientChannel channel, XmlDocHelper xmlDocHelper, Map<String, Object> propInfo) {
		super(channel,xmlDocHelper,propInfo);
	}

	@Override
	public void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB callback) throws SQLException {

		// The TreeMap keeps collected requests ordered by key; createSingleQueryRequest adds to it
		// for each statement.
		Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap = new TreeMap<>();

		for (SelectStmt selectStmt : selectList) {
			createSingleQueryRequest(selectStmt, requestMap);
		}

		// When no statement added a request, the whole batch is answered by processLocalRequest.
		if (requestMap.isEmpty()) {
			processLocalRequest(requestMap, selectList, callback);
		} else {
			processHTTPRequest(requestMap, selectList, callback, channel, propInfo);
		}
	}

	@Override
	public boolean supportsSyncAccess() {
		return false;
	}

	@Override
	public void close(AsyncCallback<Void> cb) {
		channel.close(cb);
	}
}
