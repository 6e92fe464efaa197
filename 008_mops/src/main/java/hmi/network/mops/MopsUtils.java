package hmi.network.mops;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM builders for MOPS documents. NETCONF elements (rpc, rpc-reply, ok) are written without a
 * prefix, MOPS request elements with the prefix {@link MopsConstants#MOPS_PREFIX} in
 * {@link MopsConstants#MOPS_NS}; the serializer declares the namespaces where they are needed.
 */
public final class MopsUtils
{

    /**
     * Holds static builders only; the private constructor prevents instantiation.
     */
    private MopsUtils()
    {
    }

    /**
     * Appends an unprefixed element of the NETCONF namespace.
     *
     * @param doc    the document that creates the element
     * @param parent the new parent, which may be the document itself for the root element
     * @param name   the local name, for example "rpc"
     * @return the new element
     */
    public static Element addElement(Document doc, Node parent, String name)
    {
        Element element = doc.createElementNS(MopsConstants.NETCONF_NS, name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Appends an element of the MOPS namespace with the prefix "mops", for example
     * {@code <mops:MIBData>}.
     *
     * @param doc    the document that creates the element
     * @param parent the new parent
     * @param name   the local name, one of the MopsConstants EL_ names
     * @return the new element
     */
    public static Element addMopsElement(Document doc, Node parent, String name)
    {
        Element element = doc.createElementNS(MopsConstants.MOPS_NS, MopsConstants.MOPS_PREFIX + ":" + name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Appends a MOPS element that carries a name attribute, for example
     * {@code <mops:Set name="ifAdminStatus">}.
     *
     * @param doc         the document that creates the element
     * @param nameAttr    the value of the name attribute
     * @param parent      the new parent
     * @param elementName the local name of the element
     * @return the new element
     */
    public static Element addMopsElement(Document doc, String nameAttr, Node parent, String elementName)
    {
        Element element = addMopsElement(doc, parent, elementName);
        element.setAttribute(MopsConstants.ATTR_NAME, nameAttr);
        return element;
    }
}
