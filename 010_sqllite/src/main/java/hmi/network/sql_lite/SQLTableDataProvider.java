/*
 * Runs SQL select, update, delete and insert statements against an in-memory list of MibTable
 * objects, each found by its parent attribute name with the namespace ignored. The asynchronous
 * execute and executeQuery defer the work through the Scheduler to the synchronous versions and
 * report to a callback. executeQuerySync lets createSingleQueryRequest group the selects into a
 * sorted map of request keys. It then builds one select per table key over the gathered
 * attributes, or wraps a stored HTTP response for keys without attributes, and hands the map to
 * buildResultList. The two handler hooks run before an entry is added or removed; by default they
 * do nothing.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides Functions to query, update and modify {@link MibTable}s via {@link SelectStmt}, {@link UpdateStmt},
 * {@link DeleteFromStmt}.
 */
class SQLTableDataProvider extends SQLDataProviderAdapter
{

    /**
     * Searched in order by getTable; the first table whose parent attribute name matches is used,
     * so a table listed twice or a second table with the same name is never reached.
     */
    private final List<MibTable> tableList = new ArrayList<MibTable>();

    /**
     * Default hook with empty methods; executeInsert calls newInactiveEntry before the new entry
     * is added to its table and before its row status is set.
     */
    private OnNewEntryHandler onNewEntryHandler = new OnNewEntryHandler();
    /**
     * Default hook with an empty method; executeDelete calls it while the entry is still in its
     * table and before its row status becomes DESTROY.
     */
    private OnDeleteHandler onDeleteHandler = new OnDeleteHandler();
    private final static Logger LOGGER = Logger.getLogger("SQL.Table");
    /**
     * Maps a request url to the response text; executeQuerySync reads it for every request key
     * with an empty attribute list, so it must be set and hold that url first.
     */
    private Map<String, String> httpResponseMap;
    
    void setOnDeleteEntryHandler(OnDeleteHandler onDeleteHandler)
    {
        this.onDeleteHandler = onDeleteHandler;
    }

    void setHttpResponseMap(Map<String, String> httpResponseMap) {
        this.httpResponseMap = httpResponseMap;
    }

    /**
     * Subclass and pass to setOnDeleteEntryHandler to react to rows removed by a DELETE statement.
     */
    public static class OnDeleteHandler
    {

        public void deleteEntry(SQLTableDataProvider model, MibTableEntry entry)
        {
        }
    }

    void setOnNewEntryHandler(OnNewEntryHandler onNewEntryHandler)
    {
        this.onNewEntryHandler = onNewEntryHandler;
    }

    /**
     * Subclass and pass to setOnNewEntryHandler to react to rows created by an INSERT statement.
     */
    static class OnNewEntryHandler
    {

        public void newInactiveEntry(SQLTableDataProvider model, MibTableEntry entry)
        {
        }

        public void newActiveEntry(SQLTableDataProvider model, MibTableEntry entry)
        {
        }
    }

    /**
     * Creates a Model on the given {@link MibTable}s.
     *
     * @param xmlDocHelper dynamic xml content
     * @param tables Tables used to query/update
     */
    SQLTableDataProvider(XmlDocHelper xmlDocHelper, MibTable... tables)
    {
        super(xmlDocHelper, null);
        // The varargs array is copied into tableList, so changing the array later does not change
        // the searched tables.
        tableList.addAll(Arrays.asList(tables));
    }

    /**
     * Creates a Databasemodel on the {@link MibTable}s associated with the given
     * List of {@link MibTable}s.
     *
     * @param xmlDocHelper dynamic xml content
     * @param tableList Tables used to query/update
     */
    public SQLTableDataProvider(XmlDocHelper xmlDocHelper, List<MibTable> tableList)
    {
        super(xmlDocHelper, null);
        this.tableList.addAll(tableList);
    }

    @Override
    public void execute(final List<DMLStmt> dmlStmtList, final MibStatement.DmlCB cb)
    {
        // The statements run later on the scheduler, not inside this call; onOk receives one
        // update count per executed statement, in statement order.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {

            @Override
            public void execute()
            {
                try
                {
                    cb.onOk(executeSync(dmlStmtList).toArray(new Integer[0]));
                }
                catch (SQLException e)
                {
                    cb.onFailure(e);
                }
            }
        });
    }

    @Override
    public void executeQuery(final List<SelectStmt> selectList, final MibStatement.SelectCB cb)
    {
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {

            @Override
            public void execute()
            {
                try
                {
                    // SQLException goes straight to onFailure, while any other exception is routed
                    // through callOnFailure.
                    cb.onOk(executeQuerySync(selectList));
                }
                catch (SQLException e)
                {
                    cb.onFailure(e);
                }
                catch (Exception e)
                {
                    callOnFailure(e, cb);
                }
            }
        });
    }

    /**
     * Runs the statements one by one and returns their update counts. DML statements that are not
     * update, delete or insert add no count, so the list can be shorter than the input. For
     * example, an update that matches two rows followed by a delete that removes one row gives [2,
     * 1].
     */
    @Override
    public List<Integer> executeSync(List<DMLStmt> dmlStmtList) throws SQLException
    {
        try
        {
            List<Integer> updateCount = new ArrayList<Integer>();

            for (DMLStmt dmlStmt : dmlStmtList)
            {
                if (dmlStmt instanceof UpdateStmt)
                {
                    updateCount.add(executeUpdate(dmlStmt));
                }
                else if (dmlStmt instanceof DeleteFromStmt)
                {
                    updateCount.add(executeDelete(dmlStmt));

                }
                else if (dmlStmt instanceof InsertIntoStmt)
                {
                    updateCount.add(executeInsert(dmlStmt));
                }
            }
            return updateCount;
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Exceptions that are not SQLException are turned into one by castException before
            // they leave this method.
            throw castException(e);
        }
    }

    @Override
    public boolean supportsSyncAccess()
    {
        return true;
    }

    @Override
    @GwtIncompatible
    public void close() throws SQLException
    {
    }

    @Override
    public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException
    {
        // The TreeMap keeps requests in the Key sort order, so tables and HTTP requests are
        // handled in that order and not in statement order.
        Map<Key, RequestData> requestMap = new TreeMap<Key, RequestData>();
        for (SelectStmt selectStmt : selectList)
        {
            createSingleQueryRequest(selectStmt, requestMap);
        }

        /*
         * Debug Ausgabe
         */
        if(LOGGER.isLoggable(Level.FINE))
        {
        	 StringBuilder sb = new StringBuilder("Request");        
             Map.Entry<Key, RequestData> entry;
             for (Iterator<Map.Entry<Key, RequestData>> iterator = requestMap.entrySet().iterator(); iterator.hasNext();)
             {
                 entry = iterator.next();
                 sb.append("\nKey: ").append(entry.getKey().toString());
                 sb.append("\nValue: ").append(Arrays.deepToString(entry.getValue().attributeList.toArray()));
             }              
             LOGGER.fine(sb.toString());     
        }
                
        MibTable table = null;
        for (Map.Entry<Key, RequestData> entry : requestMap.entrySet())
        {
        	Key key = entry.getKey();
        	// Keys with attributes are treated as NamedKey table requests; keys with an empty
        	// attribute list are treated as HTTPRequestKey requests.
        	if(!entry.getValue().attributeList.isEmpty()){
	            table = getTable(((NamedKey) key).getNameNS());
	            
	            //Request erzeugen

	            RequestData requestData = entry.getValue();
	            // Example: the attributes a and b on table t produce "select a, b from " followed
	            // by t's SQL identifier, with no comma before the first name.
	            String selectString = "select ";
	            NSIdentifier n;
	            for (int i = 0; i < requestData.attributeList.toArray().length; i++) {
					n = (NSIdentifier)requestData.attributeList.toArray()[i];
					
					//erstes Komma auslassen
	            	if( i > 0)
	            		selectString += ", ";
					
					selectString += n.getName();
				}
	            
	            selectString += " from " + ((NamedKey) key).getNameNS().toSQLIdentifier();
	            // The generated text is parsed back by the inherited processor; the single
	            // resulting SelectStmt resolves the attributes that getResultSet reads from the
	            // table.
	            SelectStmt select = (SelectStmt) processor.compute3(selectString).get(0);
	
	    			// The check comes after parsing, so the error names the key's SQL identifier
	    			// even though the lookup happened earlier.
	    			if (table == null)
	    			{
	    				throw new SQLException("Table not found: " + ((NamedKey) key).getNameNS().toSQLIdentifier());
	    			}
	            requestData.resultSet = getResultSet(table, select.getAttributesForBaseTable());
	            
        	} else {
        		//urls abgleichen und httpResult setzen
        		entry.getValue().resultSet = new HTTPResultSet(new HttpTunnelMessage(httpResponseMap.get(((HTTPRequestKey)key).url).getBytes()));
        	}
        	
        }
        return buildResultList(requestMap, selectList);
    }

    /**
     * For each value row, the index column values are converted first and used to create the
     * entry; the hook runs, the entry is added, its row status is set from the statement, and then
     * the non-index columns are set. Index values go into l in the HashMap's iteration order. The
     * result is the number of value rows, so an insert of three rows returns 3.
     */
    private int executeInsert(DMLStmt dmlStmt)
            throws SQLException, IllegalArgumentException
                {
        InsertIntoStmt insertStmt = (InsertIntoStmt) dmlStmt;
        try
        {
            MibTable sourceTable = getTable(convert2ObjectName(insertStmt.getTableName()));
            ObjectType parent = (ObjectType) sourceTable.getParentAttribute();
            String rowStatusAttribute = parent.getRowStatusAttribute().getName();

            for (HashMap<String, AbstractStmt.Value> values : insertStmt.getValueList())
            {
                List<ASN1Class> l = new ArrayList<ASN1Class>();
                for (AbstractStmt.Value v : values.values())
                {
                    if (parent.isPartOfIndex(v.getName()))
                    {
                        l.add(SQLUtils.convert2ASN1(v.getName(), v.getValue(), sourceTable));
                    }
                }

                MibTableEntry entry = sourceTable.createTableEntry(l.toArray(new ASN1Class[0]));
                onNewEntryHandler.newInactiveEntry(this, entry);
                sourceTable.addEntry(entry);
                entry.setValue(rowStatusAttribute, Integer32.valueOf(insertStmt.getRowStatusValue()));
                for (AbstractStmt.Value v : values.values())
                {
                    if (!parent.isPartOfIndex(v.getName()))
                    {
                        entry.setValue(v.getName(), SQLUtils.convert2ASN1(v.getName(), v.getValue(), sourceTable));
                    }
                }
            }
        }
        catch (MibTableEntry.InvalidValueException e)
        {
            // InvalidValueException is caught ahead of IllegalArgumentException and rethrown
            // unchanged, so it keeps its own details instead of becoming WRONG_DATA_TYPE.
            throw e;
        }
        catch (IllegalArgumentException ex)
        {
            // A value that cannot be converted is reported as SQLDataException with the
            // WRONG_DATA_TYPE vendor code and an empty reason and state.
            throw new SQLDataException("", "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
        }
        
        return insertStmt.getValueList().size();
    }

    /**
     * Deletes at most one matching entry per call and then recurses over the changed entry list.
     * For example, three matching rows lead to three nested calls that each remove one row and a
     * final call that finds none, for a total of 3. The recursion depth grows with the number of
     * matching rows.
     */
    private int executeDelete(DMLStmt dmlStmt) throws SQLException
    {
        DeleteFromStmt deleteStmt = (DeleteFromStmt) dmlStmt;
        MibTable sourceTable = getTable(deleteStmt.getTableName());

        int updateCount = 0;
        for (MibTableEntry entry : sourceTable.getEntryList())
        {
            Expression expr = new Expression(entry);

            if (expr.evaluateSearchCondition(deleteStmt.getWhere()))
            {
                onDeleteHandler.deleteEntry(this, entry);
                ObjectType parent = (ObjectType) entry.getMibTable().getParentAttribute();
                ObjectType rowStatusAttribute = parent.getRowStatusAttribute();
                // The row status is set to DESTROY before the entry is removed from the table.
                entry.setValue(rowStatusAttribute.getName(),Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY
                        .getValue()));
                sourceTable.removeEntry(entry);
                updateCount++;
                // the entry list was modified, so the remaining entries are handled by a new pass
                updateCount += executeDelete(dmlStmt);
                break;
            }
        }
        
        return updateCount;
    }

    /**
     * Counts each entry that matches the WHERE condition once and sets every SET value on it,
     * converted with that entry's table. An update that matches two rows and sets three columns
     * therefore returns 2. The first value that fails stops the update; values already set on
     * earlier entries stay as they are.
     */
    private int executeUpdate(DMLStmt dmlStmt) throws SQLException
    {
        UpdateStmt updateStmt = (UpdateStmt) dmlStmt;
        MibTable sourceTable = getTable(updateStmt.getTableName());

        int updateCount = 0;
        for (MibTableEntry entry : sourceTable.getEntryList())
        {
            Expression expr = new Expression(entry);
            if (expr.evaluateSearchCondition(updateStmt.getWhere()))
            {
                updateCount++;
                for (AbstractStmt.Value value : updateStmt.getValues())
                {
                    try
                    {
                        ASN1Class asn1Value = SQLUtils.convert2ASN1(value.getName(), value.getValue(), entry
                                .getMibTable());
                        entry.setValue(value.getName(), asn1Value);
                    }
                    catch (MibTableEntry.InvalidValueException e)
                    {
                        // The failing column name is attached before the exception is rethrown.
                        e.setVariableName(value.getName());
                        throw e;
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new SQLDataException("", "", VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
                    }
                }
            }
        }
        return updateCount;
    }

    /**
     * Converts the SQL identifier to an ObjectName and applies the same first-match lookup;
     * returns null when no table matches.
     */
    private MibTable getTable(NSIdentifier name)
    {
        return getTable(convert2ObjectName(name));
    }

    private MibTable getTable(ObjectName name)
    {
        for (MibTable table : tableList)
        {
            // Only the name part takes part in the comparison, so tables that differ only in
            // namespace cannot be told apart here.
            ObjectName parentName = new ObjectName(table.getParentAttribute().getName(), 
                                                   table.getParentAttribute().getNamespace());
            if (parentName.equalsIgnoreNamespace(name))
            {
                return table;
            }
        }
        return null;
    }
}
