package hmi.network.mops;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.Mib;
import hmi.network.mib.NameMapper;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTable.SnmpErrorTag;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.MibTableEntryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Server side of POST /mops_data: answers a NETCONF rpc with a MOPS get-config or edit-config on
 * the shared MibTables. One instance serves one connection; the tables are shared by all.
 * <p>
 * get-config: each {@code MIB@name/Node@name} names a table (conceptual row) or scalar group,
 * each {@code Get@name} a column. The reply lists, per node, one {@code Entry} per row with one
 * {@code Attribute@name} per Get, the value as text in {@link Syntax.Format#asn1Format}. An
 * unknown column gives {@code error="noSuchName"}, a column without value in that row
 * {@code error="noSuchInstance"}; an unknown node is answered as {@code Node@error="noSuchName"}
 * without entries.
 * <p>
 * edit-config: a node's {@code Index/Attribute@name} elements name the row by its index columns
 * (none for a scalar group), its {@code Set@name} elements the values to write. A Set of the
 * RowStatus column creates the row (createAndGo makes it active, createAndWait notInService),
 * destroys it, or changes its status. The request is checked whole before anything is written:
 * the reply is {@code <ok/>}, or, with nothing written, the nodes with their failing
 * {@code Attribute@name@error} (an SNMP error-status name such as noSuchName, notWritable,
 * wrongValue, noCreation or inconsistentValue; an unknown node or an incomplete index is reported
 * on the node's name), followed by {@code extendedErrorHandling@path} with its
 * {@code parameter}s when the table reports one.
 * <p>
 * Values are read as the MOPS client writes them (ASN1Class.toString()): numbers in decimal (or
 * an enum label), IP addresses and OIDs dotted, an OCTET STRING as its text when printable,
 * otherwise as hex octets separated by ':'. Two or more such octets that are no printable text
 * are read as hex, anything else as text, so a single non-printable octet ("05") is read as the
 * text "05". Replies use unprefixed elements: NETCONF in the default namespace, the MOPS part in
 * {@code mibResponse xmlns="urn:x-mops:1.0"}. A request that is not a valid rpc is answered 400,
 * a URI other than /mops_data 404, a failure while answering 500.
 * <p>
 * The XmlDocHelper is shared by the models of all connections, so it has to be thread-safe when
 * more than one client connects (for example SynchronizedXmlJavaDocHelper).
 */
@GwtIncompatible
public class MopsResponderModel implements CommandResponderModel
{
    private static final Logger LOGGER = Logger.getLogger(MopsConstants.LOGGER_NAME);

    private static final String MOPS_DATA = "/mops_data";

    /**
     * Two or more hex octets separated by ':', the form OctetString.toString() gives for octets
     * that are no printable text.
     */
    private static final Pattern HEX_OCTETS = Pattern.compile("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2})+");

    private final List<MibTable> tableList;
    private final XmlDocHelper docHelper;
    private NameMapper nameMapper;

    /**
     * @param tableList the tables served; edits of all connections lock this list
     * @param mib       the MIB of the tables; its name mapper is used until another is set
     * @param docHelper parses, validates and writes the documents
     */
    public MopsResponderModel(List<MibTable> tableList, Mib mib, XmlDocHelper docHelper)
    {
        this.tableList = tableList;
        this.docHelper = docHelper;
        this.nameMapper = mib.getNameMapper();
    }

    /**
     * Maps the MIB, node and attribute names of requests to the names of the tables.
     */
    public void setNameMapper(NameMapper nameMapper)
    {
        this.nameMapper = nameMapper;
    }

    @Override
    public MibMessage processRequest(MibMessage request) throws IOException
    {
        HttpMessage message = (HttpMessage) request;
        if (!MOPS_DATA.equals(message.getRequestURI()))
        {
            return status(HttpMessage.StatusCode.CT_NOT_FOUND);
        }
        String text = new String(request.getData(), StandardCharsets.UTF_8);
        Element operation;
        String messageId;
        try
        {
            docHelper.validate(text, MopsConstants.MOPS_SCHEMA);
            Element rpc = docHelper.parseDocument(text).getDocumentElement();
            messageId = rpc.getAttribute(MopsConstants.ATTR_MESSAGEID);
            Element mibOperation = firstChild(rpc, MopsConstants.EL_MIB_OPERATION);
            operation = mibOperation == null ? null : firstChild(mibOperation, null);
        }
        catch (ParseException | ValidateException ex)
        {
            LOGGER.log(Level.FINE, "Not a MOPS rpc", ex);
            return status(HttpMessage.StatusCode.CT_BAD_REQUEST);
        }
        if (operation == null || firstChild(operation, MopsConstants.EL_MIB_DATA) == null)
        {
            // Valid against the schema, but not a MOPS operation: an rpc-reply or mops-auth.
            return status(HttpMessage.StatusCode.CT_BAD_REQUEST);
        }
        try
        {
            return reply(operation, messageId);
        }
        catch (RuntimeException ex)
        {
            // Answered instead of ending the connection, which an exception here would do.
            LOGGER.log(Level.WARNING, "MOPS request failed", ex);
            return status(HttpMessage.StatusCode.ST_SERV_ERR_INTERNAL_SERVER_ERROR);
        }
    }

    private MibMessage reply(Element operation, String messageId)
    {
        Document reply = docHelper.createDocument();
        Element rpcReply = MopsUtils.addElement(reply, reply, MopsConstants.EL_RPCREPLY);
        rpcReply.setAttribute(MopsConstants.ATTR_MESSAGEID, messageId);
        Element mibResponse = addReplyElement(rpcReply, MopsConstants.EL_MIB_RESPONSE, null);
        Element mibData = addReplyElement(mibResponse, MopsConstants.EL_MIB_DATA, null);

        Element requestData = firstChild(operation, MopsConstants.EL_MIB_DATA);
        if (MopsConstants.EL_GETCONFIG.equals(operation.getLocalName()))
        {
            synchronized (tableList)
            {
                getConfig(requestData, mibData);
            }
        }
        else if (!editConfig(requestData, mibData))
        {
            // Nothing failed: the reply is a plain ok instead of the error list.
            rpcReply.removeChild(mibResponse);
            MopsUtils.addElement(reply, rpcReply, MopsConstants.EL_OK);
        }
        HttpTunnelMessage msg = new HttpTunnelMessage(docHelper.transformToString(reply).getBytes(StandardCharsets.UTF_8));
        msg.setRequestProperty("content-type", "application/xml");
        return msg;
    }

    private void getConfig(Element requestData, Element mibData)
    {
        for (Element mibElement : children(requestData, MopsConstants.EL_MIB))
        {
            Element replyMib = addReplyElement(mibData, MopsConstants.EL_MIB, nameOf(mibElement));
            for (Element node : children(mibElement, MopsConstants.EL_NODE))
            {
                Element replyNode = addReplyElement(replyMib, MopsConstants.EL_NODE, node.getAttribute(MopsConstants.ATTR_NAME));
                MibTable table = findTable(mibElement, node);
                if (table == null)
                {
                    replyNode.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
                    continue;
                }
                List<String> names = new ArrayList<>();
                for (Element get : children(node, MopsConstants.EL_GET))
                {
                    names.add(get.getAttribute(MopsConstants.ATTR_NAME));
                }
                for (MibTableEntry entry : table.getEntryList())
                {
                    Element replyEntry = addReplyElement(replyNode, MopsConstants.EL_ENTRY, null);
                    for (String name : names)
                    {
                        Element attribute = addReplyElement(replyEntry, MopsConstants.EL_ATTRIBUTE, name);
                        ObjectType column = table.getAttribute(nameMapper.getTo(name));
                        ASN1Class value = column == null ? null : entry.getValue(column.getName());
                        if (column == null)
                        {
                            attribute.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_NAME);
                        }
                        else if (value == null || value instanceof ASN1Null || value instanceof NoSuchInstance || value instanceof NoSuchObject)
                        {
                            attribute.setAttribute(MopsConstants.ATTR_ERROR, MopsConstants.ATTR_ERROR_NO_SUCH_INSTANCE);
                        }
                        else
                        {
                            attribute.setTextContent(column.getSyntax() == null ? value.toString()
                                    : column.getSyntax().convertAsn1Object2String(value, Syntax.Format.asn1Format, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * @return true when the request failed; the failing nodes are then listed under mibData and
     *         nothing has been written
     */
    private boolean editConfig(Element requestData, Element mibData)
    {
        synchronized (tableList)
        {
            List<Edit> edits = new ArrayList<>();
            Set<List<Object>> created = new HashSet<>();
            boolean failed = false;
            for (Element mibElement : children(requestData, MopsConstants.EL_MIB))
            {
                Element replyMib = null;
                for (Element node : children(mibElement, MopsConstants.EL_NODE))
                {
                    Edit edit = new Edit(findTable(mibElement, node), node.getAttribute(MopsConstants.ATTR_NAME));
                    edit.check(node);
                    if (edit.creates() && !created.add(List.of(edit.table, edit.probe.getIndex())))
                    {
                        // The same row twice in one request.
                        edit.error(edit.table.getRowStatusAttribute().getName(), SnmpErrorTag.inconsistentValue);
                    }
                    if (edit.errors.isEmpty())
                    {
                        edits.add(edit);
                        continue;
                    }
                    failed = true;
                    if (replyMib == null)
                    {
                        replyMib = addReplyElement(mibData, MopsConstants.EL_MIB, nameOf(mibElement));
                    }
                    edit.writeErrors(addReplyElement(replyMib, MopsConstants.EL_NODE, edit.nodeName));
                }
            }
            if (failed)
            {
                return true;
            }
            for (Edit edit : edits)
            {
                edit.apply();
            }
            return false;
        }
    }

    /**
     * @return the table of the node, looked up by the node name and, when the MIB element names
     *         one, the module ('-' and '_' equivalent); null when none is served
     */
    private MibTable findTable(Element mibElement, Element node)
    {
        String module = nameOf(mibElement) == null ? null : nameMapper.getTo(nameOf(mibElement));
        String name = nameMapper.getTo(node.getAttribute(MopsConstants.ATTR_NAME));
        for (MibTable table : tableList)
        {
            String namespace = table.getParentAttribute().getNamespace();
            if (table.getName().equals(name)
                    && (module == null || module.isEmpty() || (namespace != null && namespace.replace('_', '-').equals(module.replace('_', '-')))))
            {
                return table;
            }
        }
        return null;
    }

    /**
     * Parses a value as the MOPS client writes it (see the class comment).
     *
     * @throws NotConvertableException when the text does not fit the column's syntax
     */
    private static ASN1Class parseValue(ObjectType column, String text) throws NotConvertableException
    {
        Syntax syntax = column.getSyntax();
        if (!syntax.isEncodedAsOctetString())
        {
            return syntax.convertString2ASN1Object(text, Syntax.Format.asn1Format, null);
        }
        byte[] octets = text.getBytes(StandardCharsets.UTF_8);
        if (HEX_OCTETS.matcher(text).matches())
        {
            OctetString hex = OctetString.create(text.replace(":", ""));
            // Printable octets would have been written as their text, so the hex form stands only
            // for octets that are no text.
            if (hex.toString().equals(text))
            {
                octets = hex.getBytes();
            }
        }
        // Parsed once more through the syntax, which checks the size.
        return syntax.convertString2ASN1Object(toHex(octets), Syntax.Format.asn1Format, null);
    }

    private static String toHex(byte[] octets)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : octets)
        {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Appends an unprefixed element of the MOPS namespace, with a name attribute unless name is
     * null.
     */
    private static Element addReplyElement(Element parent, String elementName, String name)
    {
        Element element = parent.getOwnerDocument().createElementNS(MopsConstants.MOPS_NS, elementName);
        if (name != null)
        {
            element.setAttribute(MopsConstants.ATTR_NAME, name);
        }
        parent.appendChild(element);
        return element;
    }

    private static HttpTunnelMessage status(HttpMessage.StatusCode statusCode) throws IOException
    {
        return new HttpTunnelMessage(HttpMessage.buildResponseMessage(statusCode));
    }

    /**
     * @return the name attribute, or null when there is none
     */
    private static String nameOf(Element element)
    {
        return element.hasAttribute(MopsConstants.ATTR_NAME) ? element.getAttribute(MopsConstants.ATTR_NAME) : null;
    }

    /**
     * @return the child elements with that local name, whatever their namespace
     */
    private static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && localName.equals(n.getLocalName()))
            {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * @return the first child element with that local name, or with any name when null; null when
     *         there is none
     */
    private static Element firstChild(Element parent, String localName)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
            {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * One node of an edit-config: checked first against the table, applied later.
     */
    private class Edit
    {
        private final MibTable table;
        private final String nodeName;
        /**
         * Failing attribute name to its error; the exception when the table explained it.
         */
        private final Map<String, MibTableEntry.InvalidValueException> errors = new LinkedHashMap<>();
        private final Map<String, ASN1Class> values = new LinkedHashMap<>();
        private MibTableEntry existing;
        /**
         * The new row for a create; also the entry the values were checked on.
         */
        private MibTableEntry probe;
        private SNMPv2_TC.RowStatus rowStatus;

        Edit(MibTable table, String nodeName)
        {
            this.table = table;
            this.nodeName = nodeName;
        }

        private void error(String name, SnmpErrorTag tag)
        {
            errors.putIfAbsent(name, new MibTableEntry.InvalidValueException(tag, name, tag.getName()));
        }

        void check(Element node)
        {
            if (table == null)
            {
                error(nodeName, SnmpErrorTag.noSuchName);
                return;
            }
            probe = table.createTableEntry(new ASN1Class[0]);
            Element index = firstChild(node, MopsConstants.EL_INDEX);
            for (Element attribute : index == null ? List.<Element>of() : children(index, MopsConstants.EL_ATTRIBUTE))
            {
                String name = attribute.getAttribute(MopsConstants.ATTR_NAME);
                ObjectType column = table.getIndexAttribute(nameMapper.getTo(name));
                if (column == null)
                {
                    error(name, SnmpErrorTag.noSuchName);
                    continue;
                }
                parseAndSet(column, name, attribute.getTextContent());
            }
            if (!errors.isEmpty())
            {
                return;
            }
            if (probe.getIndex() == null)
            {
                error(nodeName, SnmpErrorTag.inconsistentName);
                return;
            }
            existing = find(probe.getIndex());

            ObjectType rowStatusColumn = table.getRowStatusAttribute();
            String firstSetName = null;
            for (Element set : children(node, MopsConstants.EL_SET))
            {
                String name = set.getAttribute(MopsConstants.ATTR_NAME);
                ObjectType column = table.getAttribute(nameMapper.getTo(name));
                if (column == null)
                {
                    error(name, SnmpErrorTag.noSuchName);
                }
                else if (!column.isWriteable() || table.isIndexAttribute(column.getName()))
                {
                    error(name, SnmpErrorTag.notWritable);
                }
                else
                {
                    ASN1Class value = parseAndSet(column, name, set.getTextContent());
                    if (value != null)
                    {
                        if (values.isEmpty())
                        {
                            firstSetName = name;
                        }
                        values.put(column.getName(), value);
                    }
                    if (value instanceof Integer32 && column == rowStatusColumn)
                    {
                        rowStatus = SNMPv2_TC.RowStatus.fromValue(((Integer32) value).getValue());
                        checkRowStatus(name);
                    }
                }
            }
            if (errors.isEmpty() && rowStatus == null && existing == null && table.getParentAttribute().isEntry())
            {
                // A table row comes into being only through its RowStatus; scalars always exist.
                error(values.isEmpty() ? nodeName : firstSetName, SnmpErrorTag.noCreation);
            }
        }

        /**
         * @return whether the edit creates its row
         */
        boolean creates()
        {
            return existing == null && (rowStatus == SNMPv2_TC.RowStatus.CREATE_AND_GO || rowStatus == SNMPv2_TC.RowStatus.CREATE_AND_WAIT);
        }

        private void checkRowStatus(String name)
        {
            switch (rowStatus)
            {
            case CREATE_AND_GO:
            case CREATE_AND_WAIT:
                if (existing != null)
                {
                    error(name, SnmpErrorTag.inconsistentValue);
                }
                break;
            case ACTIVE:
            case NOT_IN_SERVICE:
                if (existing == null)
                {
                    error(name, SnmpErrorTag.inconsistentValue);
                }
                break;
            case DESTROY:
                break;
            default:
                error(name, SnmpErrorTag.wrongValue);
            }
        }

        /**
         * Parses the value and sets it on the probe, which checks it against the column.
         *
         * @return the value, or null when that failed and an error was noted
         */
        private ASN1Class parseAndSet(ObjectType column, String name, String text)
        {
            try
            {
                ASN1Class value = parseValue(column, text);
                probe.setValue(column.getName(), value);
                return value;
            }
            catch (NotConvertableException ex)
            {
                error(name, SnmpErrorTag.wrongValue);
            }
            catch (MibTableEntry.InvalidValueException ex)
            {
                ex.setVariableName(name);
                errors.putIfAbsent(name, ex);
            }
            return null;
        }

        private MibTableEntry find(Oid index)
        {
            try
            {
                return table.getFirstEntry(new MibTable.IndexCharacteristic(index));
            }
            catch (MibTableEntryException ex)
            {
                return null;
            }
        }

        void writeErrors(Element replyNode)
        {
            errors.forEach((name, ex) ->
            {
                Element attribute = addReplyElement(replyNode, MopsConstants.EL_ATTRIBUTE, name);
                attribute.setAttribute(MopsConstants.ATTR_ERROR, ex.errorTag.getName());
            });
            errors.forEach((name, ex) ->
            {
                if (ex.extendErrorName != null)
                {
                    Element extended = replyNode.getOwnerDocument().createElementNS(MopsConstants.MOPS_NS, MopsConstants.EL_EXTENDED_ERROR_HANDLING);
                    extended.setAttribute(MopsConstants.ATTR_PATH, ex.extendErrorName);
                    for (String parameter : ex.parameter == null ? new String[0] : ex.parameter)
                    {
                        addReplyElement(extended, MopsConstants.EL_PARAMETER, null).setTextContent(parameter);
                    }
                    replyNode.appendChild(extended);
                }
            });
        }

        void apply()
        {
            if (rowStatus == SNMPv2_TC.RowStatus.DESTROY)
            {
                if (existing != null)
                {
                    table.removeEntry(existing);
                }
                return;
            }
            if (existing != null)
            {
                values.forEach(existing::setValue);
                return;
            }
            if (rowStatus != null)
            {
                probe.setValue(table.getRowStatusAttribute().getName(), Integer32.valueOf(
                        (rowStatus == SNMPv2_TC.RowStatus.CREATE_AND_GO ? SNMPv2_TC.RowStatus.ACTIVE : SNMPv2_TC.RowStatus.NOT_IN_SERVICE).getValue()));
            }
            for (ObjectType column : table.getAttributes())
            {
                if (probe.getValue(column.getName()) == null && column.getDefaultValue() != null)
                {
                    probe.setValue(column.getName(), column.getDefaultValue());
                }
            }
            table.addEntry(probe);
            LOGGER.log(Level.FINE, "Row {0} created in {1}", new Object[] { probe.getIndex(), table.getName() });
        }
    }
}
