package hmi.network.mops;

import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the MIB part of a MOPS request, {@code MIB@name / Node@name / Get|Set|Index/Attribute@name},
 * in one document. Every MIB, node and attribute name passes through the name mapper first.
 */
public class MopsElementUtils
{
    private final NameMapper nameMapper;
    private final Document doc;

    /**
     * @param nameMapper maps the names written; null writes them unchanged
     * @param doc        the document the elements are created in
     */
    public MopsElementUtils(NameMapper nameMapper, Document doc)
    {
        this.nameMapper = nameMapper == null ? new NameMapper() : nameMapper;
        this.doc = doc;
    }

    public Document getDoc()
    {
        return doc;
    }

    /**
     * Appends a MIB element for one module, usually under MIBData.
     *
     * @param namespace the module name; null writes no name, which a server reads as any module
     */
    public Element createMib(String namespace, Element parent)
    {
        Element mib = MopsUtils.addMopsElement(doc, parent, MopsConstants.EL_MIB);
        if (namespace != null)
        {
            mib.setAttribute(MopsConstants.ATTR_NAME, nameMapper.getTo(namespace));
        }
        return mib;
    }

    /**
     * Appends a Node element for a table (conceptual row) or scalar group, for example "ifEntry"
     * or "system".
     */
    public Element createNode(String name, Element mib)
    {
        return MopsUtils.addMopsElement(doc, nameMapper.getTo(name), mib, MopsConstants.EL_NODE);
    }

    /**
     * Appends an empty Get element that asks for one column; only the name of the attribute is
     * written, its namespace is given by the enclosing MIB element.
     */
    public Element createGet(ObjectName attribute, Element node)
    {
        return MopsUtils.addMopsElement(doc, nameMapper.getTo(attribute.getName()), node, MopsConstants.EL_GET);
    }

    /**
     * Appends an Attribute element with the value as text, for example an index value under
     * Index.
     */
    public Element createAttribute(String name, Element parent, String value)
    {
        Element attribute = MopsUtils.addMopsElement(doc, nameMapper.getTo(name), parent, MopsConstants.EL_ATTRIBUTE);
        attribute.setTextContent(value);
        return attribute;
    }

    /**
     * Appends a Set element that writes the value, as text, into a column.
     */
    public Element createSet(String name, Element node, String value)
    {
        Element set = MopsUtils.addMopsElement(doc, nameMapper.getTo(name), node, MopsConstants.EL_SET);
        set.setTextContent(value);
        return set;
    }
}
