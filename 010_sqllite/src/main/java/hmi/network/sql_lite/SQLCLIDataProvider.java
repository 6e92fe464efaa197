/*
 * Answers SELECT statements synchronously by driving a SyncCLI client. executeQuerySync gathers
 * the statements into a request map through the inherited createSingleQueryRequest. For each key
 * it runs the key's commands, wraps the last output as a CommandLineResultSet and then runs the
 * key's back list, before buildResultList turns the map into results. processTextarea2Recordset
 * later splits a result's "content" text into records with a regex whose named groups match the
 * column labels.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.telnet.SyncCLI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GwtIncompatible
class SQLCLIDataProvider extends SQLDataProviderAdapter {

	private final SyncCLI client;

	private static final Logger LOGGER = Logger.getLogger(SQLConstants.CLI_LOGGER_NAME);

	public SQLCLIDataProvider(XmlDocHelper xmlDocHelper, SyncCLI client) {
		// No property map is handed to the base class; the CLI client is the only source this
		// provider uses.
		super(xmlDocHelper, null);
		this.client = client;
	}

	@Override
	public boolean supportsSyncAccess() {
		return true;
	}

	@Override
	public List<NavigableResultSet> executeQuerySync(
	        List<SelectStmt> selectList) throws SQLException {
		// build request
		Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap = new TreeMap<>();
		// The TreeMap is filled in place by the inherited helper and iterates in key order, so the
		// commands run in the order of the keys, not of selectList.
		for (final SelectStmt selectStmt : selectList) {
			createSingleQueryRequest(selectStmt, requestMap);
		}
		// The dump is built only when FINE is enabled, so normal runs skip the string work.
		if (LOGGER.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Request");
			for (Map.Entry<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> entry : requestMap
			        .entrySet()) {
				sb.append("\nKey: ").append(entry.getKey().toString());
				sb.append("\nValue: ")
				        .append(Arrays.deepToString(entry.getValue().attributeList.toArray()));
			}
			LOGGER.fine(sb.toString());
		}

		for (Map.Entry<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> entry : requestMap
		        .entrySet()) {
			// Only the output and end-token length of the last command pair are kept, so the
			// result set holds the reply to the final command.
			String output = "";
			int endTokenLength = 0;
			List<String> cmdList = ((SQLDataProviderAdapter.CommandLineRequestKey) entry.getKey()).commandList;
			// The list holds pairs of a command and its end token, so it must have an even size,
			// and i moves on by two.
			for (int i = 0; i < cmdList.size();) {
				try {
					output = client.execute(cmdList.get(i), cmdList.get(i + 1));
					endTokenLength = cmdList.get(i + 1).length();
					i = i + 2;
				} catch (IOException | InterruptedException ex) {
					throw new SQLException();
				}
			}
			LOGGER.log(Level.FINE, "Received: <{0}>", output);
			// The end token's length is cut from the end; a 10-character output with a 2-character
			// token keeps the first 8. An empty command list leaves an empty string.
			entry.getValue().resultSet = new CommandLineResultSet(
			        output.substring(0, output.length() - endTokenLength));

			// set back to previous state
			cmdList = ((SQLDataProviderAdapter.CommandLineRequestKey) entry.getKey()).backList;
			// The back list uses the same pairing but its output is ignored; it runs before the
			// next key so every entry starts from the same CLI state. An exception on either list
			// stops all remaining keys.
			for (int i = 0; i < cmdList.size();) {
				try {
					client.execute(cmdList.get(i), cmdList.get(i + 1));
					i = i + 2;
				} catch (IOException | InterruptedException ex) {
					throw new SQLException();
				}
			}
		}
		// buildResultList pairs the filled request map with selectList to produce the returned
		// list.
		return buildResultList(requestMap, selectList);
	}

	@Override
	NavigableResultSetImpl processTextarea2Recordset(Node node,
	        SQLcross_join_lateral crossJoinLateralNode,
	        NavigableResultSetImpl resultSet) throws SQLException {
		final SQLCharString regex = (SQLCharString) node.jjtGetChild(0);
		final SQLrecord_structure recordStructureNode = (SQLrecord_structure) crossJoinLateralNode
		        .jjtGetChild(1);
		LOGGER.log(Level.FINE, "Base Result\n{0}", resultSet.toString());
		// Only the "content" value of the first entry is read; any other rows of the base result
		// are ignored.
		String data = resultSet.getFirstEntry().get("content").toString();
		resultSet = new NavigableResultSetImpl(
		        createRecordStructureMetaData(recordStructureNode));
		final Pattern pattern = Pattern.compile(regex.value.toString());
		for (final String s : data.split("\n")) {
			final Matcher m = pattern.matcher(s);
			// find() matches anywhere in a line, and lines without a match produce no record.
			if (m.find()) {
				final NavigableResultSetImpl.EntryImpl newEntry = resultSet.createAndAddEntry();
				for (int colIndex = 1; colIndex <= resultSet.getMetaData()
				        .getColumnCount(); ++colIndex) {
					// Each column label is used as a regex group name, so the pattern needs a
					// group per column. "(?<id>\d+) (?<name>\w+)" on "7 eth0" gives id "7" and
					// name "eth0", each cast to its column type.
					final String name = resultSet.getMetaData().getColumnLabel(colIndex);
					newEntry.setValue(colIndex,
					        cast(resultSet.getMetaData().getColumnType(colIndex),
					                m.group(name)));
				}
			}
		}
		LOGGER.log(Level.FINE, "RecordResultSet\n{0}", resultSet.toString());
		return resultSet;
	}

	/**
	 * Closes the SyncCLI client that came in through the constructor.
	 */
	@Override
	public void close() throws SQLException {
		try {
			client.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
