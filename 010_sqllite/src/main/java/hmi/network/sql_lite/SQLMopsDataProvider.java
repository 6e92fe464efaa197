/*
 * Builds MOPS XML requests inside NETCONF rpc envelopes from SQL statements on MIB tables, and
 * turns the replies back into result sets or update counts. writeHeader always runs first: it
 * creates the rpc envelope, takes the next id from a static counter that all instances share, and
 * returns the MIBData element. The request builders then add MIB, Node, Index, Get and Set
 * elements under MIBData and wrap the finished document together with that id. Every reply is
 * accepted only if its rpc-reply message-id matches the request. Read replies go through
 * transferToInternalData into NavigableResultSetImpl tables; write replies go through
 * evaluateDMLResponse into a count or an SQLException. Table, column and type lookups all go
 * through the MIB in metaData, and names on the wire go through nameMapper.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mops.MopsConstants;
import hmi.network.mops.MopsElementUtils;
import hmi.network.mops.MopsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the channel and the transport. This class only builds request documents and
 * interprets reply text; it keeps no state per request beyond what the passed NetconfRequest and
 * request map carry.
 */
abstract class SQLMopsDataProvider extends SQLDataProviderAdapter
{
    /**
     * Channel to the device. Its read timeout is driven by setQueryTimeout, and if it is an
     * HttpClientChannel, commit uses its host to name the temporary log file.
     */
    final ClientChannel                                             connection;
    /**
     * Maps element and attribute names; it is used when building requests and applied to names
     * read from replies. It can be replaced through setNameMapper.
     */
    NameMapper                                                      nameMapper = new NameMapper();
    static final Logger                                             LOGGER     = Logger
                                                                                       .getLogger("SQL.MOPS");

    /**
     * Counter shared by every instance. writeHeader reads and increments it under the class lock,
     * so concurrent requests get distinct ids; being an int, it wraps to negative values after
     * Integer.MAX_VALUE.
     */
    static int                                                      MESSAGE_ID = 0;

    /**
     * Marker searched for in the XML declaration; the charset name starts right after its closing
     * quote character.
     */
    final static String                                             STRING_ENCODING     = "encoding=\"";

    /* package */final Map<SQLDataProviderAdapter.NamedKey, SQLDataProviderAdapter.RequestData> commitTableList = new HashMap<>();

    SQLMopsDataProvider(ClientChannel connection, XmlDocHelper xmlDocHelper,
            Map<String, Object> propInfo)
    {
        super(xmlDocHelper, propInfo);
        this.connection = connection;
    }

    /**
     * Returns true only if all of these hold: the table has a row status column, the update does
     * not set that column, the row's current row status is ACTIVE, writeActiveAll is off, and no
     * column in the statement's active list is being updated. Any other case, including a table
     * that is not an ObjectType, gives false.
     */
    boolean isWriteRowStatusInactiveRequired(UpdateStmt updateStmt, NavigableResultSet.Entry indexEntry)
            throws SQLException
    {

        boolean required = false;
        MibAttribute mibAttribute = getMibAttribute(updateStmt.getTableName());
        if (mibAttribute instanceof ObjectType)
        {
            ObjectType rowStatus = ((ObjectType) mibAttribute).getRowStatusAttribute();
            if (rowStatus != null)
            {
                // The current value comes from the row already read, so indexEntry must carry the
                // row status column as an Integer.
                Integer currentRowStatusValue = indexEntry.getObject(rowStatus.getName(),
                        Integer.class);
                required = !updateStmt.isValueUpdated(rowStatus.getName());
                required &= currentRowStatusValue.equals(SNMPv2_TC.RowStatus.ACTIVE.getValue());
                required &= !updateStmt.isWriteActiveAll();
                for (String active : updateStmt.getActveList())
                {
                    if (updateStmt.isValueUpdated(active))
                    {
                        required = false;
                        break;
                    }
                }
            }
        }
        return required;
    }

    @Override
    public void setQueryTimeout(int seconds)
    {
        // The channel takes milliseconds, so 30 seconds becomes 30000.
        connection.setReadTimeout(seconds * 1000);
    }

    /**
     * Decodes as UTF-8 once, only to find the XML declaration. If the declaration names an
     * encoding, the raw bytes are decoded again with that charset. For example, a header
     * containing encoding="ISO-8859-1" yields the substring ISO-8859-1 between the marker and the
     * next quote. The data must contain both "<?xml" and "?>", or substring throws.
     */
    static String convertXMLByte2String(byte[] xmlData)
    {
        String xmlString = new String(xmlData, StandardCharsets.UTF_8);
        String header = xmlString.substring(xmlString.indexOf("<?xml"), xmlString.indexOf("?>"));
        int indexEncodingParameter;
        if ((indexEncodingParameter = header.indexOf(STRING_ENCODING)) != -1)
        {
            int indexEncoding = indexEncodingParameter + STRING_ENCODING.length();
            String encoding = header.substring(indexEncoding, header.indexOf("\"", indexEncoding));
            xmlString = new String(xmlData, Charset.forName(encoding));
        }

        return xmlString;
    }

    /**
     * Adds one entry per select to requestMap, keyed by table, and then renders the whole map as a
     * single get-config request. The same map must later be passed to transferToInternalData,
     * which fills its result sets.
     */
    private NetconfRequest createQueryRequest(List<SelectStmt> selectList,
            Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap)
            throws SQLException
    {

        for (SelectStmt selectStmt : selectList)
            createSingleQueryRequest(selectStmt, requestMap);

        return transformToMopRequest(requestMap);
    }

    @Override
    @GwtIncompatible
    public void commit() throws SQLException
    {
        // Logging is the only work commit does here. Whatever was collected in commitTableList is
        // written out as a MOPS configuration file.
        if (isLogWriteOnCommitEnabled())
        {
            try
            {
                // An explicit file name in the properties takes precedence. Without one, only an
                // HTTP channel gets a temp file named after its host; any other channel writes
                // nothing.
                Object logFileName = propInfo.get("dataOnCommitFilename");
                File tempfile = null;
                if (logFileName != null)
                    tempfile = new File(logFileName.toString());
                else if (connection instanceof HttpClientChannel)
                    tempfile = File.createTempFile(
                            ((HttpClientChannel) connection).getAddress().getHostString() + "-",
                            ".cfg");
                if (tempfile != null)
                {
                    MOPSConfigWriter writer = new MOPSConfigWriter(xmlHelper, metaData.getMib(),
                            commitTableList);
                    try (FileOutputStream fos = new FileOutputStream(tempfile))
                    {
                        writer.write(fos);
                    }
                }
            }
            catch (Exception e)
            {
                throw new SQLException("Error on write log file", e);
            }
            finally
            {
                // Runs whether or not the write succeeded, so a failed commit never carries its
                // tables into the next log.
                commitTableList.clear();
            }

        }
    }

    /**
     * Builds a get-config document with one Node per map entry and one Get per requested
     * attribute. Every key must be a NamedKey, or the cast fails.
     */
    NetconfRequest transformToMopRequest(
            Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap)
    {

        Document doc = xmlHelper.createDocument();
        MopsElementUtils u = new MopsElementUtils(nameMapper, doc);

        NetconfRequest netconfHeader = writeHeader(doc, false);
        Element mibElement = null;
        String currentMibNamespace = null;
        for (Map.Entry<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> entry : requestMap
                .entrySet())
        {
            SQLDataProviderAdapter.RequestData requestData = entry.getValue();
            SQLDataProviderAdapter.NamedKey key = (SQLDataProviderAdapter.NamedKey) entry.getKey();
            Set<NSIdentifier> attributeList = requestData.attributeList;

            // A new MIB element is started only when the namespace differs from the previous
            // entry's. Entries share a MIB element only when they follow each other in the map's
            // iteration order; a namespace that reappears later gets a second MIB element.
            if (mibElement == null
                    || (currentMibNamespace != null && !currentMibNamespace.equals(key.getNamespace())))
                mibElement = u.createMib(key.getNamespace(), netconfHeader.getElement());
            currentMibNamespace = key.getNamespace();

            Element tableRef = u.createNode(key.getName(), mibElement);

            for (NSIdentifier attributeName : attributeList)
            {
                u.createGet(convert2ObjectName(attributeName), tableRef);
            }
        }
        // writeHeader returned the MIBData element, so the request is rewrapped around the whole
        // document, keeping the same message id.
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * Collects text only from element children; text, comment and other node types in the list are
     * skipped. No element children yields an empty array.
     */
    static String[] getChildContent(NodeList node)
    {
        ArrayList<String> l = new ArrayList<>();
        for (int i = 0; i < node.getLength(); i++)
            if (node.item(i) instanceof Element)
            {
                Element e = (Element) node.item(i);
                l.add(e.getTextContent());
            }
        return l.toArray(new String[l.size()]);
    }

    /**
     * Fills requestData.resultSet for every request in the map from a get-config reply. A reply
     * whose id does not match the request is rejected before any data is read.
     */
    void transferToInternalData(String data,
            Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap,
            NetconfRequest request) throws SQLException
    {

        try
        {
            Document doc = xmlHelper.parseDocument(data);
            NodeList rpcReply = doc.getElementsByTagName("rpc-reply");
            // Only the first rpc-reply element is checked. A reply without one makes item(0) null
            // and the cast fails.
            String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
            if (!messageId.equals(Integer.toString(request.messageId)))
                throw new SQLException("NetConf MessageID does not match");
            NodeList mibList = doc.getDocumentElement().getElementsByTagName("MIB");
            for (int mibIt = 0; mibIt < mibList.getLength(); mibIt++)
            {
                Element mibElement = (Element) mibList.item(mibIt);
                NodeList nodeList = mibElement.getChildNodes();

                for (int nodeIterator = 0; nodeIterator < nodeList.getLength(); nodeIterator++)
                {
                    org.w3c.dom.Node nodeEl = nodeList.item(nodeIterator);
                    if (nodeEl instanceof Element)
                    {
                        Element nodeElement = (Element) nodeEl;

                        if (nodeElement.getTagName().equals("Node"))
                        {

                            // The key is rebuilt from the MIB element's mapped name as namespace
                            // and the Node's name attribute. It must equal the NamedKey used when
                            // the request was built, or the Node is silently skipped.
                            NSIdentifier name = new NSIdentifier(
                                    nameMapper.getTo(getNamedAttributeValue(mibElement, "name")),
                                    getNamedAttributeValue(nodeElement, "name"));

                            SQLDataProviderAdapter.RequestData requestData = requestMap
                                    .get(new SQLDataProviderAdapter.NamedKey(name));
                            if (requestData != null)
                            {
                                // Re-parses a select over exactly the requested columns, e.g.
                                // "select a,b from <table>", so that the processor resolves their
                                // types against the base table. Those attributes, with aliases
                                // removed, become the result set's columns.
                                StringBuilder query = new StringBuilder("select ");
                                boolean first = true;
                                for (NSIdentifier attrName : requestData.attributeList)
                                {
                                    if (!first)
                                        query.append(",");
                                    first = false;
                                    query.append(attrName.getName());
                                }
                                query.append(" from ");
                                query.append(name.toSQLIdentifier());

                                SelectStmt select = processor.computeSingle2(query.toString(),
                                        SelectStmt.class);
                                requestData.resultSet = new NavigableResultSetImpl(
                                        createMetaDataForMops(clearAlias(
                                                select.getAttributesForBaseTable())));
                                // Takes Entry elements at any depth below the Node, one row each.
                                // A Node without entries still produces an empty result set, which
                                // counts as found.
                                NodeList entryList = nodeElement.getElementsByTagName("Entry");
                                for (int i = 0; i < entryList.getLength(); i++)
                                {
                                    NavigableResultSetImpl.EntryImpl entry = requestData.resultSet
                                            .buildEntry();
                                    transferEntry((Element) entryList.item(i), entry);
                                    requestData.resultSet.add(entry);
                                }
                            }
                        }
                    }
                }
            }
            // Any requested table that the reply never mentioned leaves resultSet null, and the
            // whole read fails naming the first such table.
            for (Map.Entry<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> entry : requestMap
                    .entrySet())
            {
                if (entry.getValue().resultSet == null)
                    throw new SQLException(
                            "Table not found: " + ((SQLDataProviderAdapter.NamedKey) entry.getKey())
                                    .getNameNS().toSQLIdentifier());
            }
        }
        catch (hmi.dom.base.ParseException ex)
        {
            throw new SQLException(ex);
        }
    }

    private static ResultMetaDataImpl createMetaDataForMops(List<Attribute> attributeList)
            throws SQLException
    {
        return new ResultMetaDataImpl(
                attributeList.toArray(new Attribute[attributeList.size()]));
    }

    /**
     * Changes the given attributes in place and returns the same list, so the metadata does not
     * carry aliases from the generated select.
     */
    private static List<Attribute> clearAlias(List<Attribute> attributeList) throws SQLException
    {
        for (Attribute s : attributeList)
        {
            s.clearAlias();
        }
        return attributeList;
    }

    /**
     * Distinguishes a missing attribute (null) from one that is present but empty (an empty
     * string).
     */
    private String getNamedAttributeValue(Element e, String attributeName)
    {
        Attr attr = e.getAttributeNode(attributeName);
        return attr == null ? null : attr.getValue();
    }

    /**
     * Copies every Attribute element of one reply entry into the row, keyed by the mapped name.
     */
    private void transferEntry(Element entryElement,
            NavigableResultSetImpl.EntryImpl tableEntry) throws SQLException
    {
        NodeList nodeList = entryElement.getElementsByTagName("Attribute");
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element attribute = (Element) nodeList.item(i);
            String attrName = nameMapper
                    .getTo(getNamedAttributeValue(attribute, "name"));
            String attrValue = attribute.getTextContent();
            // The error code also goes through the name mapper before it is compared, so the
            // comparisons below see the mapped spelling.
            String error = nameMapper.getTo(getNamedAttributeValue(attribute, "error"));
            // noSuchName and noSuchInstance both give the column a null value, so a missing object
            // reads as SQL NULL.
            if ("noSuchName".equals(error))
            {
                tableEntry.setValue(attrName, null);
            }
            else if ("noSuchInstance".equals(error))
            {
                tableEntry.setValue(attrName, null);
            }
            else if (error != null)
            {
                // Unknown errors are only logged. The column is left unset, and reading the row
                // continues.
                LOGGER.log(Level.WARNING,
                        "Unknown error in attribute: " + attrName + ", Error: " + error);
            }
            else
            {
                // Values without an error are parsed from their ASN.1 text form according to the
                // column's syntax.
                tableEntry.setValue(attrName, attrValue, Syntax.Format.asn1Format);
            }
        }
    }

    /**
     * set selects edit-config for writes, or get-config with a running-config source for reads.
     * The returned NetconfRequest wraps the MIBData element rather than the document, so callers
     * use getElement() and then rewrap the document with the same id.
     */
    NetconfRequest writeHeader(Document doc, boolean set)
    {
        Element rpc = MopsUtils.addElement(doc, doc, "rpc");
        int messageId;
        // Reading and incrementing must happen together under the class lock, because MESSAGE_ID
        // is static and shared by every provider instance.
        synchronized (SQLMopsDataProvider.class)
        {
            messageId = MESSAGE_ID;
            MESSAGE_ID++;
        }

        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns",
                "urn:ietf:params:xml:ns:netconf:base:1.0");
        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
                "http://www.w3.org/2001/XMLSchema-instance");
        rpc.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation",
                "urn:x-mops:1.0 ../mops.xsd");
        rpc.setAttribute("message-id", Integer.toString(messageId));
        Element mibOp = MopsUtils.addMopsElement(doc, rpc, "mibOperation");
        Element getConfig = MopsUtils.addMopsElement(doc, mibOp,
                set ? "edit-config" : "get-config");
        if (!set)
        {
            Element source = MopsUtils.addMopsElement(doc, getConfig, "source");
            MopsUtils.addMopsElement(doc, source, "running-config");
        }
        Element mibData = MopsUtils.addMopsElement(doc, getConfig, "MIBData");

        return new NetconfRequest(mibData, messageId);
    }

    /**
     * Puts every DML statement of a batch into one edit-config document, all under the same
     * MIBData and message id. Updates and deletes take their index values from their where
     * conditions; statements of any other type add nothing.
     */
    NetconfRequest createRequest(List<DMLStmt> stmtList) throws SQLException
    {
        Document doc = xmlHelper.createDocument();
        NetconfRequest netconfHeader = writeHeader(doc, true);

        MopsElementUtils u = new MopsElementUtils(nameMapper, doc);

        for (DMLStmt dmlStmt : stmtList)
        {
            if (dmlStmt instanceof UpdateStmt)
            {
                NSIdentifier tableName = ((UpdateStmt) dmlStmt).getTableName();
                createUpdateRequest(
                        resolveToIndexAttributes(tableName, ((UpdateStmt) dmlStmt).getWhere()), u,
                        netconfHeader.getElement(), (UpdateStmt) dmlStmt);
            }
            else if (dmlStmt instanceof InsertIntoStmt)
            {
                createInsertIntoRequest((InsertIntoStmt) dmlStmt, u, netconfHeader.getElement());
            }
            else if (dmlStmt instanceof DeleteFromStmt)
            {
                NSIdentifier tableName = ((DeleteFromStmt) dmlStmt).getTableName();
                createDeleteRequest(((DeleteFromStmt) dmlStmt).getTableName(), resolveToIndexAttributes(tableName, ((DeleteFromStmt) dmlStmt).getWhere()),u,netconfHeader.getElement()); 
            }
        }
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * Writes one MIB element and one Node per update. An Index element is added only when index
     * values exist, and then each value is converted to ASN.1 using the column's object type
     * resolved in the table's namespace. Each new value becomes a Set on the Node.
     */
    private void createUpdateRequest(AbstractStmt.Value[] indexValues, MopsElementUtils u,
            Element mibData, UpdateStmt updateStmt) throws SQLException
    {
        MibAttribute parentAttribute = getMibAttribute(updateStmt.getTableName());
        Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
        Element nodeElement = u.createNode(parentAttribute.getName(), mibElement);

        if (indexValues != null && indexValues.length > 0)
        {
            Element indexElement = MopsUtils.addMopsElement(u.getDoc(), nodeElement, "Index");

            for (AbstractStmt.Value v : indexValues)
            {
                Object value = SQLUtils.convert2ASN1(
                        resolveObjectType(parentAttribute.getNamespace(), v.getName()),
                        v.getValue());
                u.createAttribute(v.getName(), indexElement, value.toString());
            }
        }

        for (AbstractStmt.Value v : updateStmt.getValues())
        {
            Object value = SQLUtils.convert2ASN1(
                    resolveObjectType(parentAttribute.getNamespace(), v.getName()), v.getValue());
            u.createSet(v.getName(), nodeElement, value.toString());
        }
    }

    /**
     * Adds one Node per row of the insert under a single MIB element. The table must be an
     * ObjectType with a row status column, because a Set for that column is always written.
     */
    private void createInsertIntoRequest(InsertIntoStmt insertStatement, MopsElementUtils u,
            Element mibData) throws DOMException, SQLException
    {
        ObjectType parentAttribute = getObjectType(insertStatement.getTableName());
        Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
        for (HashMap<String, AbstractStmt.Value> values : insertStatement.getValueList())
        {
            Element nodeElement;
            nodeElement = u.createNode(parentAttribute.getName(), mibElement);
            Element indexElement = MopsUtils.addMopsElement(u.getDoc(), nodeElement, "Index");
            // Two passes over the row's values keep all Index attributes inside the Index element,
            // and the Set elements after it, whatever order the map yields.
            for (AbstractStmt.Value v : values.values())
            {
                if (parentAttribute.isPartOfIndex(v.getName()))
                {
                    Object value = SQLUtils.convert2ASN1(
                            resolveObjectType(parentAttribute.getNamespace(), v.getName()),
                            v.getValue());
                    u.createAttribute(v.getName(), indexElement, value.toString());
                }
            }
            
            for (AbstractStmt.Value v : values.values())
            {
                if (!parentAttribute.isPartOfIndex(v.getName()))
                {
                    Object value = SQLUtils.convert2ASN1(
                            resolveObjectType(parentAttribute.getNamespace(), v.getName()),
                            v.getValue());
                    u.createSet(v.getName(), nodeElement, value.toString());
                }
            }
            // The row status Set comes last in each Node and carries the statement's row status
            // value.
            Element set = MopsUtils.addMopsElement(u.getDoc(),parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");  
            set.setTextContent(insertStatement.getRowStatusValue().toString());
        }
    }

    /**
     * Builds a stand-alone edit-config request holding one insert statement.
     */
    NetconfRequest createInsertIntoRequest(InsertIntoStmt insertStatement) throws SQLException
    {
        Document doc = xmlHelper.createDocument();
        NetconfRequest netconfHeader = writeHeader(doc, true);

        MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
        createInsertIntoRequest(insertStatement, u, netconfHeader.getElement());
        return new NetconfRequest(u.getDoc(), netconfHeader.messageId);
    }

    /**
     * Checks reply or request text against the MOPS schema. A schema failure becomes an
     * SQLException with the validation error as its cause.
     */
    void validate(String data) throws SQLException
    {
        try
        {
            xmlHelper.validate(data, MopsConstants.MOPS_SCHEMA);
        }
        catch (ValidateException ex)
        {
            throw new SQLException("Validation exception", ex);
        }

    }

    boolean canExecuteInOneRequest(Properties properties)
    {
        // The property must hold a Boolean, or the cast throws; when it is absent, false is used.
        return (boolean) properties.getOrDefault("PROP_SINGLE_REQUEST", false);
    }

    /**
     * Builds column/value pairs that identify one row: augmented index columns first, then the
     * table's own index columns, each read from entry. A table that is not an ObjectType yields an
     * empty array.
     */
    AbstractStmt.Value[] buildIndexVariables(NSIdentifier tableName, NavigableResultSet.Entry entry) throws SQLException
    {
        MibAttribute mibAttribute = getMibAttribute(tableName);
        List<AbstractStmt.Value> l = new ArrayList<>();
        if (mibAttribute instanceof ObjectType)
        {
            ObjectType attr = (ObjectType) mibAttribute;
            for (String s : Stream
                    .of(attr.getAugmentedIndexList(),
                            attr.getIndexList())
                    .collect(ArrayList<String>::new, List::addAll, List::addAll))
            {
                Object v = entry.getObject(s);
                l.add(new AbstractStmt.Value(new ColumnName(s, tableName.getName()), v));
            }
        }
        return l.toArray(AbstractStmt.Value[]::new);

    }

    AbstractStmt.Value[] resolveToIndexAttributes(NSIdentifier tableName,
            SQLsearch_condition rpnExpression) throws SQLException
    {

        // The where condition is turned straight into column/value pairs; for update and delete
        // these become the Index of the request.
        return SQLUtils.getVariablesAndValues(rpnExpression).toArray(new AbstractStmt.Value[0]);
    }

    /**
     * Builds a stand-alone edit-config request for one update, using index values the caller has
     * already resolved.
     */
    NetconfRequest createUpdateRequest(UpdateStmt updateStmt, AbstractStmt.Value[] indexValues)
            throws SQLException
    {

        Document doc = xmlHelper.createDocument();
        NetconfRequest netconfHeader = writeHeader(doc, true);
        MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
        createUpdateRequest(indexValues, u, netconfHeader.getElement(), updateStmt);
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    MibAttribute getMibAttribute(ObjectName tableName)
    {
        return metaData.getMib().getMibAttribute(tableName);
    }

    MibAttribute getMibAttribute(NSIdentifier tableName)
    {
        // The identifier is converted to an ObjectName with the order (name, namespace) before the
        // lookup.
        return metaData.getMib()
                .getMibAttribute(new ObjectName(tableName.getName(), tableName.getNamespace()));
    }

    ObjectType resolveObjectType(String namespace, String name)
    {
        return metaData.getMib().resolveObjectType(namespace, name);

    }

    ObjectType getObjectType(ObjectName tableName)
    {
        return metaData.getMib().getObjectType(tableName);
    }

    ObjectType getObjectType(NSIdentifier identifier)
    {
        return getObjectType(new ObjectName(identifier.getName(), identifier.getNamespace()));
    }

    /**
     * Holds either a complete Document or, when built by writeHeader, the MIBData Element,
     * together with its message id. Calling the getter that does not match the held node throws
     * ClassCastException.
     */
    static class NetconfRequest
    {
        org.w3c.dom.Node node;
        int                   messageId;

        NetconfRequest(org.w3c.dom.Node node, int messageId)
        {
            this.node = node;
            this.messageId = messageId;
        }

        Document getDocument()
        {
            return (Document) node;
        }

        Element getElement()
        {
            return (Element) node;
        }
    }

    /**
     * Rebuilds SQL text containing only the table and the assignments, as in "update  <table> set
     * a = <v1>, b = <v2>", with no where clause, and parses it again into a new UpdateStmt.
     */
    UpdateStmt createUpdateStatement(UpdateStmt updateStmt) throws SQLException
    {

        StringBuilder sb = new StringBuilder(
                "update  " + updateStmt.getTableName().toSQLIdentifier() + " set ");
        for (int i = 0; i < updateStmt.getValues().length; i++)
        {
            AbstractStmt.Value value = updateStmt.getValues()[i];
            if (i > 0)
                sb.append(", ");
            sb.append(value.getName()).append(" = ").append(SQLUtils.convert2SQLStringValue(value.getValue()));
        }
        return processor.computeSingle(sb.toString(), UpdateStmt.class);
    }

    /**
     * Turns an edit-config reply into a result. If there is exactly one ok element and the message
     * id matches, updateCount is returned.
     */
    int evaluateDMLResponse(Integer updateCount, String received, NetconfRequest request)
            throws SQLException
    {
        try
        {
            Document doc = xmlHelper.parseDocument(received);

            NodeList rpcReply = doc.getElementsByTagName("rpc-reply");

            NodeList nl = doc.getDocumentElement().getElementsByTagName("ok");
            if (nl.getLength() == 1)
            {
                String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
                if (messageId.equals(Integer.toString(request.messageId)))
                    return updateCount;
                throw new SQLException("NetConf MessageID does not match");
            }

            // Without a single ok element, the id is still checked before any error is read.
            String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
            if (!messageId.equals(Integer.toString(request.messageId)))
                throw new SQLException("NetConf MessageID does not match");
            nl = doc.getDocumentElement().getElementsByTagName("Attribute");
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element attribute = (Element) nl.item(i);
                // Only attributes carrying both an error and a name produce an exception; a reply
                // with neither ok nor such attributes still returns updateCount.
                Attr errorAttr = attribute.getAttributeNode("error");
                if (errorAttr != null)
                {
                    Attr errorAttrName = attribute.getAttributeNode("name");
                    if (errorAttrName != null)
                    {
                        // An extendedErrorHandling element with a path turns into a detailed
                        // SQLExtendedErrorException carrying its child texts. Otherwise the bare
                        // error code becomes the message.
                        nl = doc.getDocumentElement().getElementsByTagName("extendedErrorHandling");
                        for (i = 0; i < nl.getLength(); i++)
                        {
                            attribute = (Element) nl.item(i);
                            Attr pathAttr = attribute.getAttributeNode("path");
                            if (pathAttr != null)
                            {
                                throw SQLExtendedErrorException.create(metaData,
                                        errorAttrName.getValue(), pathAttr.getValue(),
                                        errorAttr.getValue(),
                                        getChildContent(attribute.getChildNodes()));
                            }
                        }
                        throw new SQLException(errorAttr.getValue());
                    }
                }
            }
            return updateCount;
        }
        catch (hmi.dom.base.ParseException ex)
        {
            // A reply that cannot be parsed gives an SQLException with no message or cause.
            throw new SQLException();
        }
    }

    /**
     * Deletes a row by writing its Index (when any values are given) and a row status Set with the
     * DESTROY value. indexValues must not be null, and the table must have a row status column.
     */
    void createDeleteRequest(NSIdentifier tableName, AbstractStmt.Value[] indexValues, MopsElementUtils u,
            Element mibData) throws SQLException
    {
        ObjectType parentAttribute = getObjectType(tableName);
        Element mibElement = u.createMib(parentAttribute.getNamespace(), mibData);
        Element nodeElement = u.createNode(parentAttribute.getName(),mibElement);
        if(indexValues.length > 0){
          Element indexElement = MopsUtils.addMopsElement(u.getDoc(), nodeElement, "Index");
            for(AbstractStmt.Value value : indexValues){
                Object v = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
                u.createAttribute(value.getName(), indexElement, v.toString());
            }
        }
        Element set = MopsUtils.addMopsElement(u.getDoc(),parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");  
        set.setTextContent(SNMPv2_TC.RowStatus.DESTROY.getValue().toString());
    }

    /**
     * Builds a stand-alone edit-config request for one delete. Creating u before or after
     * writeHeader makes no difference, because both work on the same document.
     */
    NetconfRequest createDeleteRequest(NSIdentifier tableName, AbstractStmt.Value[] indexValues) throws SQLException
    {
        Document doc = xmlHelper.createDocument();
        MopsElementUtils u = new MopsElementUtils(nameMapper, doc);
        NetconfRequest netconfHeader = writeHeader(doc, true);
        createDeleteRequest(tableName, indexValues, u, netconfHeader.getElement());
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * The body is encoded as UTF-8.
     */
    static HttpTunnelMessage createMopMessage(String data)
    {
        // The request is always posted to the /mops_data path as XML.
        HttpTunnelMessage msg = new HttpTunnelMessage("/mops_data", data.getBytes(StandardCharsets.UTF_8));
        msg.setRequestProperty("content-type", "application/xml");
        return msg;
    }

    /**
     * Builds a select that reads every column needed to locate the rows the where condition
     * touches: index columns, augmented index columns when the table augments another, the row
     * status when asked for and present, and every column the condition names.
     */
    SelectStmt generateSelectStmtFromWhere(NSIdentifier fullyQualifiedTableName,
            SQLsearch_condition where, boolean withRowStatus) throws SQLSyntaxErrorException
    {
        // The set removes duplicates, for example an index column that is also named in the where
        // condition, but it also leaves the select's column order unspecified.
        Set<String> attributeList = new HashSet<>();

        MibAttribute attr = getMibAttribute(fullyQualifiedTableName);
        if (attr instanceof ObjectType)
        {
            ObjectType parent = ((ObjectType) attr);
            attributeList.addAll(parent.getIndexList());
            if (withRowStatus && parent.containsRowStatus())
                attributeList.add(parent.getRowStatusAttribute().getName());
            if (parent.getAugments() != null)
                attributeList.addAll(parent.getAugmentedIndexList());
        }
        for (ColumnName vars : SQLUtils.getVariables(where))
        {
            attributeList.add(vars.getColumnName());
        }

        // fall back to the first accessible leaf when no column was collected
        if (attributeList.isEmpty())
        {
            attr = getMibAttribute(fullyQualifiedTableName);
            // A table with no accessible leaf objects would make this index out of range.
            attributeList.add(attr.getAccessibleLeafObjects()[0]);
        }

        StringBuilder query = new StringBuilder("select ");
        boolean first = true;

        for (String attrName : attributeList)
        {
            if (!first)
                query.append(",");
            first = false;
            query.append(attrName);
        }

        query.append(" from ");
        query.append(fullyQualifiedTableName.toSQLIdentifier());

        return processor.computeSingle(query.toString(), SelectStmt.class);
    }
    
    /**
     * Replaces the mapper for requests built and replies parsed from now on. A MopsElementUtils
     * that already exists keeps the mapper it was given.
     */
    public void setNameMapper(NameMapper nameMapper)
    {
        this.nameMapper = nameMapper;
    }
}
