package hmi.dom.base;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/** Creates, parses, serialises, validates and queries DOM documents. */
public interface XmlDocHelper {

    /** Returns a new empty, namespace-aware document. */
    Document createDocument();

    Document parseDocument(String xml) throws ParseException;

    /** Serialises the document as UTF-8 XML text, starting with an XML declaration. */
    String transformToString(Document doc);

    /** Validates against the XSD at the classpath resource, e.g. "/xsd/connectionInfo.xsd". */
    void validate(String xml, String xsdResource) throws ValidateException;

    /** Validates against one schema built from several XSD resources that may import each other. */
    void validate(String xml, String[] xsdResources) throws ValidateException;

    /**
     * Evaluates the XPath expression on item (a Node) and returns a result of returnType (one of
     * the {@link javax.xml.xpath.XPathConstants}); prefixes are resolved by nsContext.
     */
    Object evaluate(NamespaceContext nsContext, String xpath, Object item, QName returnType)
            throws XPathExpressionException;
}
