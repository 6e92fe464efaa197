/*
 * Translates parsed SQL statements into SNMP table operations over a ClientChannel. SELECTs become
 * MibTable refreshes whose rows are then queried again through the SQL processor, and INSERT,
 * UPDATE and DELETE become row writes. Every step is asynchronous: each callback class starts the
 * next refresh or write from the previous one's onSuccess, so tables, statements, value rows and
 * matching entries are handled one after another. When logging on commit is enabled, queried
 * tables collect in logTableList until commit writes them to a config file and empties the list.
 * Refresh and write failures go to the caller's callback and end the chain.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.TableAsyncCallback;
import hmi.network.ocf.OCFConfig;
import hmi.network.table.snmp.CommandRequesterChannel;
import hmi.network.table.snmp.SnmpDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class SQLSnmpDataProvider extends SQLDataProviderAdapter {

	private static final Logger LOGGER = Logger.getLogger("SQL.SNMP");

	/**
	 * The single channel handed to every SnmpDataProvider created here; close shuts it down.
	 */
	private final ClientChannel channel;
	/**
	 * Tables refreshed by queries since the last commit, together with their requested column
	 * names. It is filled only while logging on commit is enabled and is emptied by commit, even
	 * when commit fails.
	 */
	private final List<LogTableData> logTableList = new ArrayList<>();

	ClientChannel getChannel() {
		return channel;
	}

	/**
	 * Looks the identifier up in the MIB held by metaData, after turning it into an ObjectName.
	 */
	private MibAttribute getMibAttribute(NSIdentifier fullyQualifiedTableName) {
		return metaData.getMib().getMibAttribute(convert2ObjectName(fullyQualifiedTableName));
	}

	private ObjectType getObjectType(NSIdentifier tableName) {
		return metaData.getMib().getObjectType(convert2ObjectName(tableName));
	}

	/**
	 * Builds a table over the MIB with the given columns, in list order.
	 */
	private MibTable createTable(NSIdentifier tableName, List<String> attributeList) {
		return new MibTable(metaData.getMib(), convert2ObjectName(tableName),
				attributeList.toArray(String[]::new));
	}

	/**
	 * Pairs a queried table with the bare column names requested from it, for the config file
	 * written at commit.
	 */
	private static class LogTableData {

		MibTable table;
		Set<String> attributeList = new HashSet<>();

		/**
		 * Only names are kept, so the same column in two namespaces is stored once.
		 */
		private LogTableData(MibTable t, Set<NSIdentifier> attributeList) {
			this.table = t;
			for (NSIdentifier on : attributeList) {
				this.attributeList.add(on.getName());
			}
		}
	}

	SQLSnmpDataProvider(ClientChannel channel, Map<String, Object> propInfo, XmlDocHelper xmlDocHelper) throws IOException {
		super(xmlDocHelper, propInfo);
		this.channel = channel;
	}

	/**
	 * Finds the table whose parent attribute matches the name, with namespaces ignored; returns
	 * null when none matches.
	 */
	private MibTable getTable(List<MibTable> tableList, NSIdentifier name) {
		for (MibTable table : tableList) {
			ObjectName parentName = new ObjectName(table.getParentAttribute().getName(),
					table.getParentAttribute().getNamespace());
			if (parentName.equalsIgnoreNamespace(convert2ObjectName(name))) {
				return table;
			}
		}
		return null;
	}

	@Override
	public void setQueryTimeout(int seconds) {
		// query timeout is ignored
	}

	@Override
	public void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB callback) throws SQLException {
		// A TreeMap keeps keys sorted, so tables are refreshed and evaluated in key order rather
		// than statement order.
		Map<Key, RequestData> requestMap = new TreeMap<>();
		for (SelectStmt selectStmt : selectList) {
			createSingleQueryRequest(selectStmt, requestMap);
		}
		// SNMP-backed requests: each requested table is built, refreshed through QueryCB and then
		// evaluated.
		if (isMopsRequest(requestMap)) {
			List<MibTable> tableList = new ArrayList<>();
			for (Key key : requestMap.keySet()) {
				// Every key of such a request is expected to be a NamedKey; any other key type
				// fails this cast.
				NSIdentifier name = ((NamedKey) key).getNameNS();
				List<String> colNames = new ArrayList<>();
				for (NSIdentifier on : requestMap.get(key).attributeList) {
					colNames.add(on.getName());
				}
				final MibTable t;
				// An entry attribute gets a table with no explicit columns; any other attribute
				// gets exactly the requested columns.
				if (getMibAttribute(name).isEntry()) {
					t = new MibTable(metaData.getMib(), convert2ObjectName(name), new String[0]);
				} else {
					t = createTable(name, colNames);
				}
				t.setDataProvider(new SnmpDataProvider(channel, propInfo, t));
				tableList.add(t);
				// Tables are logged before refresh, so tables whose refresh later fails are still
				// written at commit.
				if (isLogWriteOnCommitEnabled()) {
					logTableList.add(new LogTableData(t, requestMap.get(key).attributeList));
				}
			}
			// Nothing to fetch, so every SELECT is evaluated against the empty request map at
			// once.
			if (tableList.isEmpty()) {
				List<NavigableResultSet> l = new ArrayList<>();
				for (SelectStmt selectStmt : selectList) {
					l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
				}
				callback.onOk(l);
			} else {
				final Iterator<MibTable> it = tableList.iterator();
				final TableAsyncCallback tCallBack = new QueryCB(callback, it, tableList, requestMap, selectList);
				// Only the first refresh starts here; QueryCB starts each following one from its
				// onSuccess.
				it.next().refresh(tCallBack);
			}
		} else if (requestMap.isEmpty()) {
			processLocalRequest(requestMap, selectList, callback);
		} else {
			// Requests that need tables but are not SNMP-backed are rejected through the callback,
			// not thrown.
			callback.onFailure(new SQLFeatureNotSupportedException());
		}
	}

	private void executeDelete(DeleteFromStmt deleteStmt, MibStatement.DmlCB cb) throws SQLException {
		// get attribute list from table
		ObjectType parent = getObjectType(deleteStmt.getTableName());
		String rowStatusAttributeName = parent.getRowStatusAttribute().getName();
		// Reads the index columns and the row status, plus every column named in the WHERE clause,
		// each added once, so the condition can be evaluated on refreshed rows.
		List<String> attributeList = new ArrayList<>(parent.getIndexList());
		attributeList.add(rowStatusAttributeName);
		for (ColumnName requiredRPNVar : SQLUtils.getVariables(deleteStmt.getWhere())) {
			if (!attributeList.contains(requiredRPNVar.getColumnName())) {
				attributeList.add(requiredRPNVar.getColumnName());
			}
		}
		MibTable table = createTable(deleteStmt.getTableName(), attributeList);
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		// The table is read first; RefreshDeleteCB then picks the matching rows and destroys them.
		table.refresh(new RefreshDeleteCB(cb, table, deleteStmt, rowStatusAttributeName));
	}

	/**
	 * The statement must carry at least one value row, as next() is called without a check;
	 * SingleInsertCB inserts the remaining rows one by one.
	 */
	private void executeInsert(InsertIntoStmt insertStmt, MibStatement.DmlCB cb) throws SQLException {
		Iterator<HashMap<String, AbstractStmt.Value>> dmlIterator = insertStmt.getValueList().iterator();
		SingleInsertCB singleCB = new SingleInsertCB(insertStmt, dmlIterator, cb);
		executeSingleInsert(insertStmt, dmlIterator.next(), singleCB);
	}

	/**
	 * Writes a single new row: the row status column plus one column per given value.
	 */
	private void executeSingleInsert(InsertIntoStmt insertStmt, HashMap<String, AbstractStmt.Value> values,
			SingleInsertCB cb) throws SQLException {
		// get row status attribute from table
		ObjectType parent = getObjectType(insertStmt.getTableName());
		String rowStatusAttributeName = parent.getRowStatusAttribute().getName();
		List<String> attributeList = new ArrayList<>();
		attributeList.add(rowStatusAttributeName);
		attributeList.addAll(getNames(values.values().toArray(new AbstractStmt.Value[0])));
		MibTable table = createTable(insertStmt.getTableName(), attributeList);
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		// The entry starts with no index values, so the row is identified only by the values set
		// below.
		MibTableEntry entry = table.createTableEntry(new ASN1Class[0]);
		for (AbstractStmt.Value value : values.values()) {
			entry.setValue(value.getName(),
					SQLUtils.convert2ASN1(value.getName(), value.getValue(), table));
		}
		// The row status is written in the same request as the data, so the agent creates the row
		// and fills it in one step.
		entry.setValue(rowStatusAttributeName, Integer32.valueOf(insertStmt.getRowStatusValue()));
		entry.write(new InsertCB(cb));
	}

	@Override
	public void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB cb) throws SQLException {
		Iterator<DMLStmt> dmlIterator = dmlStmtList.iterator();
		MibStatement.DmlCB singleCB = new SingleDmlCB(dmlIterator, cb);
		executeDML(dmlIterator.next(), singleCB);
	}

	/**
	 * Dispatches by statement class to the matching execute method, which answers on cb.
	 */
	private void executeDML(DMLStmt dmlStmt, MibStatement.DmlCB cb) throws SQLException {
		if (dmlStmt instanceof UpdateStmt) {
			executeUpdate((UpdateStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof InsertIntoStmt) {
			executeInsert((InsertIntoStmt) dmlStmt, cb);
		} else if (dmlStmt instanceof DeleteFromStmt) {
			executeDelete((DeleteFromStmt) dmlStmt, cb);
		}
	}

	/**
	 * Uses two tables: a read table with the WHERE columns to find rows, and a write table limited
	 * to index and SET columns so that only those are sent.
	 */
	private void executeUpdate(UpdateStmt updateStmt, MibStatement.DmlCB cb) throws SQLException {
		// get attribute list from table
		Set<String> attributeList = new HashSet<>();
		final MibAttribute attr = getMibAttribute(updateStmt.getTableName());
		if (attr instanceof ObjectType) {
			ObjectType parent = (ObjectType) attr;
			attributeList.addAll(parent.getIndexList());
			// Tables that augment another table also need that table's index columns to address a
			// row.
			if (parent.getAugments() != null) {
				attributeList.addAll(parent.getAugmentedIndexList());
			}
		}
		for (AbstractStmt.Value value : updateStmt.getValues()) {
			attributeList.add(value.getName());
		}
		// Snapshotted before the WHERE columns are added, so WHERE-only columns are never written.
		MibTable writeTable = createTable(updateStmt.getTableName(), new ArrayList<>(attributeList));

		// in a first step refresh table and find indices to write to
		for (ColumnName s : SQLUtils.getVariables(updateStmt.getWhere())) {
			attributeList.add(s.getColumnName());
		}
		// The read table holds the index, SET and WHERE columns; a HashSet gives no fixed column
		// order.
		MibTable table = createTable(updateStmt.getTableName(), new ArrayList<>(attributeList));
		table.setDataProvider(new SnmpDataProvider(channel, propInfo, table));
		writeTable.setDataProvider(new SnmpDataProvider(channel, propInfo, writeTable));
		// UpdateUpdateCB evaluates WHERE on the refreshed rows and writes through writeTable.
		table.refresh(new UpdateCB(cb, table, updateStmt, writeTable));
	}

	// ===========================================================================
	// HELPER
	// ===========================================================================

	private Collection<String> getNames(AbstractStmt.Value[] values) {
		// Collects value names in array order; duplicate names are kept.
		List<String> l = new ArrayList<>(values.length);
		for (AbstractStmt.Value value : values) {
			l.add(value.getName());
		}
		return l;
	}

	@Override
	public void close(AsyncCallback<Void> cb) {
		channel.close(cb);
	}

	// ===========================================================================
	// CLASS InsertCB in insert
	// ===========================================================================

	private static class InsertCB implements TableAsyncCallback {

		/**
		 * Per-row insert callback, which counts each success and starts the next row.
		 */
		private final SingleInsertCB cb;

		public InsertCB(SingleInsertCB cb) {
			this.cb = cb;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			LOGGER.finest("");
			// One successful write means exactly one row inserted.
			cb.onOk(1);
		}
	}

	// ===========================================================================
	// CLASS UpdateCB in update
	// ===========================================================================

	private static class UpdateCB implements TableAsyncCallback {

		/**
		 * Caller's callback; gets the first failure or a final count of 1.
		 */
		private final MibStatement.DmlCB cb;
		private final MibTable table;
		private final UpdateStmt updateStmt;
		private final MibTable writeTable;

		public UpdateCB(MibStatement.DmlCB cb, MibTable table, UpdateStmt updateStmt, MibTable writeTable) {
			this.cb = cb;
			this.table = table;
			this.updateStmt = updateStmt;
			this.writeTable = writeTable;
		}

		@Override
		public void onFailure(Exception caught) {
			// we can use directly the error!
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			// Keeps only the rows that satisfy the WHERE clause; an evaluation error is rethrown
			// unchecked instead of going to cb.
			List<MibTableEntry> l = new ArrayList<>();
			for (MibTableEntry entry : table.getEntryList()) {
				try {
					if (new Expression(entry).evaluateSearchCondition(updateStmt.getWhere())) {
						l.add(entry);
					}
				} catch (SQLException ex) {
					throw new RuntimeException(ex);
				}
			}

			final Iterator<MibTableEntry> it = l.iterator();
			final TableAsyncCallback writeCB = new UpdateWriteCB(it);
			// Starts the write chain; UpdateWriteCB continues it row by row.
			writeEntry(it, writeCB);
		}

		/**
		 * Writes the next matching row at the same index in writeTable, or reports success when no
		 * row is left, including when nothing matched.
		 */
		private void writeEntry(Iterator<MibTableEntry> it, TableAsyncCallback writeCB)
				throws AttributeNotDefinedException {
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				MibTableEntry writeEntry = writeTable.createEntry(entry.getIndex());
				for (AbstractStmt.Value value : updateStmt.getValues()) {
					try {
						// Values are converted with the read table, which holds the same columns,
						// so type lookup works.
						writeEntry.setValue(value.getName(),
								SQLUtils.convert2ASN1(value.getName(), value.getValue(), table));
					} catch (NumberFormatException nf) {
						// A value that cannot be parsed for its column type ends the chain with a
						// wrong-data-type SQL error.
						cb.onFailure(new SQLDataException("", "",
								VendorCodeError.Error.WRONG_DATA_TYPE.getCode()));
						return;
					} catch (SQLException ex) {
						cb.onFailure(ex);
						return;
					}
				}
				writeEntry.write(writeCB);
			} else {
				cb.onOk(1);
			}
		}

		/**
		 * Continues the write chain after each successful row write; any failure stops it.
		 */
		private class UpdateWriteCB implements TableAsyncCallback {

			private final Iterator<MibTableEntry> it;

			public UpdateWriteCB(Iterator<MibTableEntry> it) {
				this.it = it;
			}

			@Override
			public void onFailure(Exception caught) {
				cb.onFailure(caught);
			}

			@Override
			public void onSuccess() {
				writeEntry(it, this);
			}
		}
	}

	// ===========================================================================
	// COMMIT
	// ===========================================================================

	@Override
	@GwtIncompatible
	public void commit() throws SQLException {
		// Does nothing unless logging on commit is enabled; logged tables are written to a file
		// only when a file can be chosen.
		if (isLogWriteOnCommitEnabled()) {
			try {
				// An explicit file name in the properties wins over a temp file.
				Object logFileName = propInfo.get("dataOnCommitFilename");
				File tempfile = null;
				if (logFileName != null) {
					tempfile = new File(logFileName.toString());
				} else if (channel instanceof CommandRequesterChannel) {
					// Without a configured name, a temp file named after the agent's host with a
					// .cfg suffix is used; other channel types write nothing.
					tempfile = File.createTempFile(((CommandRequesterChannel) channel).getAddress().getHostString() + "-",
							".cfg");
				}
				if (tempfile != null) {
					// All logged tables go to one file, with the union of their requested column
					// names.
					List<MibTable> reducedTableList = new ArrayList<>();
					Set<String> allAttributes = new HashSet<>();

					for (LogTableData t : logTableList) {
						reducedTableList.add(t.table);
						allAttributes.addAll(t.attributeList);
					}
					OCFConfig ocfConfig = new OCFConfig(reducedTableList);
					MIBConfigWriter writer = new MIBConfigWriter(this.xmlHelper, ocfConfig, allAttributes);
					try (FileOutputStream fos = new FileOutputStream(tempfile)) {
						writer.write(fos);
					}
				}
			} catch (Exception e) {
				// Any failure while creating or writing the file is wrapped in an SQLException.
				throw new SQLException("Error on write log file", e);
			} finally {
				// Cleared in every case, so a failed write drops the logged tables instead of
				// keeping them for the next commit.
				logTableList.clear();
			}
		}
	}

	// ===========================================================================
	// INNER CLASS QueryCB
	// ===========================================================================

	private class QueryCB implements TableAsyncCallback {

		/**
		 * Callback of the SELECT; gets either all result sets or the first failure.
		 */
		private final MibStatement.SelectCB cb;
		private final Iterator<MibTable> it;
		private final List<MibTable> tableList;
		private final Map<Key, RequestData> requestMap;
		private final List<SelectStmt> selectStmtList;

		public QueryCB(MibStatement.SelectCB cb, Iterator<MibTable> it, List<MibTable> tableList,
				Map<Key, RequestData> requestMap, List<SelectStmt> selectStmtList) {
			this.cb = cb;
			this.it = it;
			this.tableList = tableList;
			this.requestMap = requestMap;
			this.selectStmtList = selectStmtList;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			// Refreshes the tables one at a time, reusing this callback, until the iterator is
			// used up.
			if (it.hasNext()) {
				it.next().refresh(this);
			} else {
				if (LOGGER.isLoggable(Level.FINE)) {
					for (MibTable table : tableList) {
						LOGGER.fine("Table: " + table.getName());
						LOGGER.fine(table.toString());
					}
				}
				try {
					// For each requested table, runs a generated "select a, b from t" over the
					// refreshed MibTable to get its result set.
					for (Key key : requestMap.keySet()) {
						NSIdentifier name = ((NamedKey) key).getNameNS();
						// for each table fetch result
						MibTable table = getTable(tableList, name);
						RequestData requestData = requestMap.get(key);
						final StringBuilder select = new StringBuilder("select ");
						boolean first = true;
						for (NSIdentifier on : requestData.attributeList) {
							if (first) {
								first = false;
							} else {
								select.append(", ");
							}
							select.append(on.getName());
						}
						select.append(" from ");
						select.append(name.toSQLIdentifier());
						// The generated statement is parsed by the processor, and its base-table
						// attributes choose the columns read from the table.
						requestData.resultSet = getResultSet(table,
								processor.computeSingle(select.toString(), SelectStmt.class).getAttributesForBaseTable());
					}
					List<NavigableResultSet> l = new ArrayList<>();
					for (SelectStmt selectStmt : selectStmtList) {
						// With every table result stored in requestMap, each original SELECT is
						// evaluated in list order.
						l.add(evaluateSingleQueryResponse(0, selectStmt, null, requestMap));
					}
					cb.onOk(l);
				} catch (SQLException ex) {
					cb.onFailure(ex);
				}
			}
		}
	}

	// ===========================================================================
	// CLASS RefreshDeleteCB in delete
	// ===========================================================================

	private static class RefreshDeleteCB implements TableAsyncCallback {

		/**
		 * Caller's callback; gets the first failure or a count of 1.
		 */
		private final MibStatement.DmlCB cb;
		private final MibTable table;
		private final DeleteFromStmt deleteStmt;
		private final String rowStatusAttributeName;

		public RefreshDeleteCB(MibStatement.DmlCB cb, MibTable table, DeleteFromStmt deleteStmt,
				String rowStatusAttributeName) {
			this.cb = cb;
			this.table = table;
			this.deleteStmt = deleteStmt;
			this.rowStatusAttributeName = rowStatusAttributeName;
		}

		@Override
		public void onFailure(Exception caught) {
			// we can use directly the error!
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			// Keeps rows matching the WHERE clause; an evaluation error is thrown unchecked.
			List<MibTableEntry> l = new ArrayList<>();
			for (MibTableEntry entry : table.getEntryList()) {
				try {
					if (new Expression(entry).evaluateSearchCondition(deleteStmt.getWhere())) {
						l.add(entry);
					}
				} catch (SQLException ex) {
					throw new RuntimeException(ex);
				}
			}
			final Iterator<MibTableEntry> it = l.iterator();
			final TableAsyncCallback writeCB = new WriteDeleteCB(cb, it, rowStatusAttributeName);
			// Destroys the first match here by setting its row status to DESTROY; WriteDeleteCB
			// destroys the rest one at a time.
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				entry.setValue(rowStatusAttributeName,
						Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
				entry.write(writeCB);
			} else {
				// No row matched, so the delete succeeds without any write.
				cb.onOk(1);
			}
		}
	}

	// ===========================================================================
	// CLASS WriteCB in delete
	// ===========================================================================

	private static class WriteDeleteCB implements TableAsyncCallback {

		/**
		 * Shares the iterator of matched rows with RefreshDeleteCB, so each row is destroyed once.
		 */
		private final MibStatement.DmlCB cb;
		private final Iterator<MibTableEntry> it;
		private final String rowStatusAttributeName;

		public WriteDeleteCB(MibStatement.DmlCB cb, Iterator<MibTableEntry> it, String rowStatusAttributeName) {
			this.cb = cb;
			this.it = it;
			this.rowStatusAttributeName = rowStatusAttributeName;
		}

		@Override
		public void onFailure(Exception caught) {
			cb.onFailure(caught);
		}

		@Override
		public void onSuccess() {
			// Each success destroys the next remaining row; the last one reports success.
			if (it.hasNext()) {
				MibTableEntry entry = it.next();
				entry.setValue(rowStatusAttributeName,
						Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue()));
				entry.write(this);
			} else {
				cb.onOk(1);
			}
		}
	}

	// ===========================================================================
	// CLASS SingleDmlCB in insert, update and delete
	// ===========================================================================

	private class SingleDmlCB implements MibStatement.DmlCB {

		/**
		 * Iterator shared with execute; each success pulls the next statement.
		 */
		private final Iterator<DMLStmt> dmlIterator;
		private final MibStatement.DmlCB cb;

		public SingleDmlCB(Iterator<DMLStmt> dmlIterator, MibStatement.DmlCB cb) {
			this.dmlIterator = dmlIterator;
			this.cb = cb;
		}

		@Override
		public void onOk(Integer... updateCount) {
			LOGGER.finest("Update(s): " + Arrays.deepToString(updateCount));
			if (dmlIterator.hasNext()) {
				try {
					// Exceptions thrown while starting the next statement skip callOnFailure and
					// go straight to the caller.
					executeDML(dmlIterator.next(), this);
				} catch (Exception ex) {
					cb.onFailure(ex);
				}
			} else {
				// Only the last statement's first count is passed on; for example, a DELETE after
				// an INSERT of three rows reports 1.
				cb.onOk(updateCount[0]);
			}
		}

		@Override
		public void onFailure(Exception e) {
			// Failures reported by a statement go through callOnFailure before reaching the
			// caller.
			callOnFailure(e, cb);
		}
	}

	// ===========================================================================
	// CLASS SingleInsertCB in insert
	// ===========================================================================

	private class SingleInsertCB implements MibStatement.DmlCB {

		private final MibStatement.DmlCB cb;
		private final InsertIntoStmt insertStmt;
		private final Iterator<HashMap<String, AbstractStmt.Value>> valueIt;
		/**
		 * Rows written so far; after three successful rows the caller gets 3.
		 */
		private int inserted;

		public SingleInsertCB(InsertIntoStmt insertStmt, Iterator<HashMap<String, AbstractStmt.Value>> dmlIterator,
				MibStatement.DmlCB cb) {
			this.valueIt = dmlIterator;
			this.insertStmt = insertStmt;
			this.cb = cb;
		}

		@Override
		public void onOk(Integer... updateCount) {
			// Each call comes from one successful row write, so the count rises by exactly one.
			inserted++;
			if (valueIt.hasNext()) {
				try {
					executeSingleInsert(insertStmt, valueIt.next(), this);
				} catch (Exception ex) {
					cb.onFailure(ex);
				}
			} else {
				// Every value row is written, so the caller gets the total count.
				cb.onOk(inserted);
			}
		}

		@Override
		public void onFailure(Exception e) {
			// A failed row ends the insert; later rows are not written.
			callOnFailure(e, cb);
		}
	}

}
