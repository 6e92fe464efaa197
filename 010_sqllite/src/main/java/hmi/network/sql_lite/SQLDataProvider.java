/*
 * Defines the contract for a data source that runs parsed SELECT and DML statements, and exports
 * it to JavaScript in the "sql" namespace. The main entry points report through callbacks. The
 * synchronous variants are optional: supportsSyncAccess returns false by default and their
 * defaults throw UnsupportedOperationException, so callers should check it first.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

@JsType(namespace = "sql")
public interface SQLDataProvider {

	public static final String PROP_SINGLE_REQUEST = "PROP_SINGLE_REQUEST";

	void executeQuery(List<SelectStmt> selectList, MibStatement.SelectCB cb) throws SQLException;

	/**
	 * generic dml execute function
	 *
	 * @param dmlStmtList
	 * @param result callback
	 * @throws SQLException
	 */
	void execute(List<DMLStmt> dmlStmtList, MibStatement.DmlCB result) throws SQLException;

	/**
	 * By default the properties are dropped and the call goes to the two-argument execute. It is
	 * kept out of the JavaScript export, where a second execute overload could not share the name.
	 */
	@JsIgnore
	default void execute(List<DMLStmt> dmlStmtList, Properties prop, MibStatement.DmlCB result)
	        throws SQLException {
		execute(dmlStmtList, result);
	}

	default boolean supportsSyncAccess() {
		return false;
	}

	default List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList)
	        throws SQLException {
		// not implemented
		throw new UnsupportedOperationException();
	}

	default List<Integer> executeSync(List<DMLStmt> dmlList) throws SQLException {
		throw new UnsupportedOperationException();
	}

	void close(AsyncCallback<Void> closeCallback);

	/**
	 * The blocking close is left out of GWT builds; client code uses the callback form.
	 */
	@GwtIncompatible
	void close() throws Exception;

	/**
	 * sets the query timeout
	 * 
	 * @param seconds amount of time in seconds until a timeout
	 */
	void setQueryTimeout(int seconds);

	void setTransformer(SQLTransformer transformer);

	XmlDocHelper getXmlDocHelper();

	void commit() throws SQLException;
}
