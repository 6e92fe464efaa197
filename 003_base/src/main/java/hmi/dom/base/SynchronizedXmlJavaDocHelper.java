/*
 * Wraps every operation of the JAXP helper in a synchronized override, so calls from several
 * threads take turns on the parser, serialiser, XPath factory and schema cache held by the
 * superclass. Each method only locks and delegates.
 */
package hmi.dom.base;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/** Thread-safe {@link XmlJavaDocHelper}: every call holds this instance's lock. */
public class SynchronizedXmlJavaDocHelper extends XmlJavaDocHelper {

    @Override
    public synchronized Document createDocument() {
        return super.createDocument();
    }

    @Override
    public synchronized Document parseDocument(String xml) throws ParseException {
        return super.parseDocument(xml);
    }

    @Override
    public synchronized String transformToString(Document doc) {
        return super.transformToString(doc);
    }

    /**
     * The superclass turns this call into validate(xml, String[]), which dispatches to the
     * synchronized override below; Java monitors are reentrant, so taking the same lock again does
     * not block.
     */
    @Override
    public synchronized void validate(String xml, String xsdResource) throws ValidateException {
        super.validate(xml, xsdResource);
    }

    @Override
    public synchronized void validate(String xml, String[] xsdResources) throws ValidateException {
        super.validate(xml, xsdResources);
    }

    @Override
    public synchronized Object evaluate(NamespaceContext nsContext, String xpath, Object item,
            QName returnType) throws XPathExpressionException {
        return super.evaluate(nsContext, xpath, item, returnType);
    }
}
