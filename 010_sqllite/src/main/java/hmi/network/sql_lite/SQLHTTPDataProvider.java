/*
 * Base for providers that reach their data over a ClientChannel. It keeps the channel for
 * subclasses, passes the doc helper and property map to the adapter, and maps the query timeout
 * onto the channel.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.table.ClientChannel;

import java.util.Map;
import java.util.logging.Logger;

abstract class SQLHTTPDataProvider extends SQLDataProviderAdapter {

	final ClientChannel channel;

	static final Logger LOGGER = Logger.getLogger(SQLConstants.HTTP_LOGGER_NAME);

	SQLHTTPDataProvider(ClientChannel channel, XmlDocHelper xmlDocHelper,
	        Map<String, Object> propInfo) {
		super(xmlDocHelper, propInfo);
		this.channel = channel;
	}

	@Override
	public void setQueryTimeout(int seconds) {
		// The channel takes milliseconds, so 30 seconds becomes 30000.
		channel.setReadTimeout(seconds * 1000);
	}

}
