package hmi.network.mib;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes a Mib in the project's XML MIB format, read back by {@link MibDefLoader}:
 *
 * <pre>
 * &lt;mibs&gt;
 *   &lt;mib name="IF-MIB"&gt;                                  one per module, in load order
 *     &lt;objectIdentifier name="interfaces" oid="1.3.6.1.2.1.2"/&gt;
 *     &lt;objectType name="ifEntry" oid="1.3.6.1.2.1.2.2.1" access="not-accessible"&gt;
 *       &lt;description&gt;...&lt;/description&gt;                   optional, as written in SMI
 *       &lt;syntax name="IfEntry"/&gt;
 *       &lt;index name="ifIndex"/&gt;                             INDEX in order; implied="true" for IMPLIED
 *     &lt;/objectType&gt;
 *     &lt;objectType name="ifXEntry" oid="..." access="not-accessible" augments="ifEntry"&gt;...
 *     &lt;objectType name="ifAdminStatus" oid="..." access="read-write" default="1"&gt;
 *       &lt;syntax name="INTEGER"&gt;&lt;enum value="1" name="up"/&gt;...&lt;/syntax&gt;
 *     &lt;objectType name="ifDescr" oid="..." access="read-only"&gt;
 *       &lt;syntax name="DisplayString" size="0..255"&gt;           own constraints; nested: the TC it refines
 *         &lt;syntax name="DisplayString" hint="255a" size="0..255"&gt;&lt;syntax name="OCTET STRING"/&gt;&lt;/syntax&gt;
 *       &lt;/syntax&gt;
 * </pre>
 *
 * Nodes are listed flat with full OIDs; the tree follows from the OIDs. access uses the SMI
 * spelling, size the form "0..255|300", default the asn1Format text of the value. A syntax named
 * after a base type ("INTEGER", "OCTET STRING", ...) has that base type; others take it from the
 * nested syntax. Readers also accept base="..." instead of a nested syntax.
 */
public final class MibSerializer {

    private MibSerializer() {
    }

    /**
     * Writes all modules of mib, UTF-8, indented.
     */
    public static void writeSingleFile(StreamResult result, Mib mib) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElement("mibs");
        doc.appendChild(root);
        for (MibDefinition definition : mib.getMibDefinitionList()) {
            Element module = doc.createElement("mib");
            module.setAttribute("name", definition.getName());
            root.appendChild(module);
            for (MibAttribute node : definition.getNodes()) {
                module.appendChild(writeNode(doc, node));
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(doc), result);
    }

    private static Element writeNode(Document doc, MibAttribute node) {
        Element element = doc.createElement(node instanceof ObjectType ? "objectType" : "objectIdentifier");
        element.setAttribute("name", node.getName());
        element.setAttribute("oid", String.valueOf(node.getObjectId()));
        if (node.getDescription() != null) {
            Element description = doc.createElement("description");
            description.setTextContent(node.getDescription());
            element.appendChild(description);
        }
        if (node instanceof ObjectType) {
            ObjectType type = (ObjectType) node;
            element.setAttribute("access", type.getAccess().toSmi());
            if (type.getAugments() != null) {
                element.setAttribute("augments", type.getAugments());
            }
            if (type.getSyntax() != null) {
                element.appendChild(writeSyntax(doc, type.getSyntax()));
                if (type.getDefaultValue() != null) {
                    element.setAttribute("default", type.getSyntax().convertAsn1Object2String(type.getDefaultValue(),
                            Syntax.Format.asn1Format, null));
                }
            }
            for (ObjectType.IndexElement index : type.getIndexElementList()) {
                Element indexElement = doc.createElement("index");
                indexElement.setAttribute("name", index.getName());
                if (index.isImplied()) {
                    indexElement.setAttribute("implied", "true");
                }
                element.appendChild(indexElement);
            }
        }
        return element;
    }

    private static Element writeSyntax(Document doc, Syntax syntax) {
        Element element = doc.createElement("syntax");
        element.setAttribute("name", syntax.getName());
        if (syntax.getSize(false) != null) {
            element.setAttribute("size", syntax.getSize(false).toString());
        }
        if (syntax.getDisplayHint(false) != null) {
            element.setAttribute("hint", syntax.getDisplayHint(false));
        }
        if (syntax.getOwnEnum() != null) {
            for (MibEnum.Entry entry : syntax.getOwnEnum().getEntries()) {
                Element enumElement = doc.createElement("enum");
                enumElement.setAttribute("value", Integer.toString(entry.getValue()));
                enumElement.setAttribute("name", entry.getName());
                element.appendChild(enumElement);
            }
        }
        if (syntax.getParent() != null) {
            element.appendChild(writeSyntax(doc, syntax.getParent()));
        }
        return element;
    }
}
