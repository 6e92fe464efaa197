package hmi.network.ocf;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an OCF (offline configuration) file: the XML that the config writers of the SQL engine
 * write on commit, back into {@link MibTable}s.
 * <p>
 * The format, all elements in the namespace {@value #NAMESPACE}:
 *
 * <pre>
 * &lt;Config xmlns="urn:xml:ns:mibconf:base:1.0"&gt;
 *   &lt;Header productId="..."/&gt;                     optional, at most once, before MibData
 *   &lt;MibData&gt;
 *     &lt;MIB name="IF-MIB"&gt;                          a MIB module, any number
 *       &lt;Table name="ifEntry"&gt;                     a conceptual row, any number
 *         &lt;Entry&gt;                                  a row, any number
 *           &lt;Attribute name="ifIndex"&gt;1&lt;/Attribute&gt;
 *           &lt;Attribute name="ifAlias" exception="noSuchInstance"/&gt;
 *         &lt;/Entry&gt;
 *       &lt;/Table&gt;
 *       &lt;Scalar name="system"&gt;                     a scalar group: one row
 *         &lt;Attribute name="sysName"&gt;switch-1&lt;/Attribute&gt;
 *       &lt;/Scalar&gt;
 *     &lt;/MIB&gt;
 *   &lt;/MibData&gt;
 * &lt;/Config&gt;
 * </pre>
 *
 * An Attribute holds its value as text in the form that {@link Syntax#convertAsn1Object2String}
 * gives with {@link Syntax.Format#converter} (enum labels, display hints), the text taken as is,
 * without trimming. An Attribute without a value has instead an {@code exception} attribute:
 * {@code noSuchObject}, {@code noSuchInstance} or {@code noChild}; what becomes of it is set by
 * {@link Mode}. An Attribute with {@code converter="ifname"} holds an interface name, converted by
 * the converter given to {@link #setIfNameConverter} (other values are read without converter).
 * <p>
 * MIB modules not yet in the {@link Mib} are loaded from the data resource. With validation on
 * (the default), elements in another namespace, unknown elements and text between elements are
 * errors; with validation off they are skipped. Unknown modules, tables and attributes are errors
 * either way.
 */
public class OcfParser {

    /** The namespace of all OCF elements. */
    public static final String NAMESPACE = "urn:xml:ns:mibconf:base:1.0";

    private static final Logger LOGGER = Logger.getLogger("SQL.OCF");

    private static final String CONVERTER_ATTRIBUTE = "converter";

    /**
     * What becomes of an Attribute that has an {@code exception} instead of a value.
     */
    public enum Mode {
        /**
         * The default: the column gets the SNMP exception value, {@link NoSuchInstance} for
         * {@code noSuchInstance}, {@link NoSuchObject} for the others. An index column cannot take
         * it, which is an error.
         */
        MARK_EXCEPTION,
        /** The column is left without value. */
        LEAVE_EMPTY
    }

    private final Mib mib;

    private final MibUtils.DataResource dataResource;

    private final XmlDocHelper xmlHelper;

    private Mode mode = Mode.MARK_EXCEPTION;

    private boolean validate = true;

    private Converter ifNameConverter;

    /**
     * @param mib the MIB the tables are built from; modules are added to it when missing
     * @param dataResource where missing MIB modules are loaded from; may be null
     * @param xmlHelper parses the file
     */
    public OcfParser(Mib mib, MibUtils.DataResource dataResource, XmlDocHelper xmlHelper) {
        this.mib = mib;
        this.dataResource = dataResource;
        this.xmlHelper = xmlHelper;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * @param validate whether the structure is checked strictly (default true)
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * @param converter converts the values of Attributes marked {@code converter="<its name>"},
     *        e.g. interface names to interface indexes; null for none
     */
    public void setIfNameConverter(Converter converter) {
        this.ifNameConverter = converter;
    }

    /**
     * Reads only the header of the file.
     *
     * @return the product id and no tables
     */
    public OCFConfig parseHeader(InputStream in) throws IOException, ParseException, ValidateException {
        Element root = readRoot(in);
        return new OCFConfig(readProductId(root), new ArrayList<>());
    }

    /**
     * Reads the whole file.
     *
     * @return the product id and the tables, in file order; a table named twice is one table
     * @throws NotConvertableException when a value does not fit its column
     * @throws ValidateException when the structure is wrong or a module, table or attribute is
     *         unknown
     */
    public OCFConfig parse(InputStream in) throws IOException, NotConvertableException, ParseException, ValidateException {
        Element root = readRoot(in);
        String productId = readProductId(root);
        Map<String, MibTable> tables = new LinkedHashMap<>();
        for (Element mibData : children(root, "MibData")) {
            for (Element mibElement : children(mibData, "MIB")) {
                String mibName = requiredName(mibElement);
                loadModule(mibName);
                for (Element node : children(mibElement, "Table", "Scalar")) {
                    String tableName = requiredName(node);
                    MibTable table = tables.get(mibName + "::" + tableName);
                    if (table == null) {
                        table = createTable(mibName, tableName);
                        tables.put(mibName + "::" + tableName, table);
                    }
                    if (localName(node).equals("Table")) {
                        for (Element entry : children(node, "Entry")) {
                            readEntry(table, entry);
                        }
                    } else {
                        readEntry(table, node);
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "OCF read: {0} tables, product {1}", new Object[] { tables.size(), productId });
        return new OCFConfig(productId, new ArrayList<>(tables.values()));
    }

    private Element readRoot(InputStream in) throws IOException, ParseException, ValidateException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        Document doc = xmlHelper.parseDocument(text);
        Element root = doc.getDocumentElement();
        if (!localName(root).equals("Config")) {
            throw new ValidateException("OCF root element must be Config, not " + localName(root));
        }
        checkNamespace(root);
        return root;
    }

    private String readProductId(Element root) throws ValidateException {
        List<Element> headers = children(root, "Header", "MibData");
        String productId = null;
        for (int i = 0; i < headers.size(); i++) {
            Element header = headers.get(i);
            if (localName(header).equals("Header")) {
                if (validate && i > 0) {
                    throw new ValidateException("Header must come once, before MibData");
                }
                productId = header.hasAttribute("productId") ? header.getAttribute("productId") : null;
            }
        }
        return productId;
    }

    private void loadModule(String mibName) throws ValidateException {
        try {
            MibUtils.load(mib, dataResource, mibName);
        } catch (MibException ex) {
            throw new ValidateException("MIB module not available: " + mibName, ex);
        }
    }

    private MibTable createTable(String mibName, String tableName) throws ValidateException {
        if (mib.getMibAttribute(new ObjectName(tableName, mibName)) == null) {
            throw new ValidateException("Unknown table " + mibName + "." + tableName);
        }
        try {
            return new MibTable(mib, new ObjectName(tableName, mibName), null);
        } catch (IllegalArgumentException ex) {
            throw new ValidateException("Table " + mibName + "." + tableName + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds one row from the Attribute children of the element and adds it to the table.
     */
    private void readEntry(MibTable table, Element element) throws NotConvertableException, ValidateException {
        MibTableEntry entry = table.createTableEntry(new ASN1Class[0]);
        for (Element attribute : children(element, "Attribute")) {
            String name = requiredName(attribute);
            ObjectType column = table.getAttribute(name);
            if (column == null) {
                throw new ValidateException("Unknown attribute " + name + " of table " + table.getName());
            }
            ASN1Class value;
            if (attribute.hasAttribute("exception")) {
                if (mode == Mode.LEAVE_EMPTY) {
                    continue;
                }
                value = exceptionValue(attribute.getAttribute("exception"));
            } else {
                value = column.getSyntax().convertString2ASN1Object(attribute.getTextContent(), Syntax.Format.converter,
                        converterOf(attribute));
            }
            try {
                entry.setValue(name, value);
            } catch (MibTableEntry.InvalidValueException ex) {
                throw new NotConvertableException(table.getName() + "." + name + ": " + ex.getMessage(),
                        attribute.getTextContent());
            }
        }
        try {
            table.addEntry(entry);
        } catch (RuntimeException ex) {
            throw new ValidateException("Row of " + table.getName() + ": " + ex.getMessage(), ex);
        }
    }

    private ASN1Class exceptionValue(String exception) throws ValidateException {
        switch (exception) {
            case "noSuchInstance":
                return NoSuchInstance.INSTANCE;
            case "noSuchObject":
            case "noChild":
                return NoSuchObject.INSTANCE;
            default:
                if (validate) {
                    throw new ValidateException("Unknown exception value: " + exception);
                }
                return NoSuchObject.INSTANCE;
        }
    }

    private Converter converterOf(Element attribute) {
        if (attribute.hasAttribute(CONVERTER_ATTRIBUTE) && ifNameConverter != null
                && ifNameConverter.getName().equals(attribute.getAttribute(CONVERTER_ATTRIBUTE))) {
            return ifNameConverter;
        }
        return Converter.NONE_CONVERTER;
    }

    private static String requiredName(Element element) throws ValidateException {
        String name = element.getAttribute("name");
        if (name.isEmpty()) {
            throw new ValidateException(localName(element) + " without name");
        }
        return name;
    }

    /**
     * The child elements with one of the names, in document order. Other children are errors when
     * validating and skipped otherwise.
     */
    private List<Element> children(Element parent, String... names) throws ValidateException {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                if (List.of(names).contains(localName(element))) {
                    checkNamespace(element);
                    result.add(element);
                } else if (validate && !isHeaderOf(parent, element)) {
                    throw new ValidateException("Unexpected element " + localName(element) + " in " + localName(parent));
                }
            } else if (validate && (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                    && !child.getNodeValue().isBlank()) {
                throw new ValidateException("Unexpected text in " + localName(parent) + ": " + child.getNodeValue().trim());
            }
        }
        return result;
    }

    /** Header and MibData are both children of Config; each lookup of one passes over the other. */
    private static boolean isHeaderOf(Element parent, Element element) {
        return localName(parent).equals("Config")
                && (localName(element).equals("Header") || localName(element).equals("MibData"));
    }

    private void checkNamespace(Element element) throws ValidateException {
        if (validate && !NAMESPACE.equals(element.getNamespaceURI())) {
            throw new ValidateException("Element " + localName(element) + " is not in namespace " + NAMESPACE);
        }
    }

    private static String localName(Element element) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }
}
