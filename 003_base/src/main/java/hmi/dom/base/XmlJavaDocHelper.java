/*
 * Builds one namespace-aware DocumentBuilder and one Transformer in the constructor and reuses
 * them to create, parse and serialise documents, and to read each schema's targetNamespace.
 * Validation goes through schema(), which compiles a Schema once per list of resource names and
 * caches it, then checks the text with a fresh Validator. XPath evaluation builds a new XPath per
 * call from one factory. Parse and validation failures become checked exceptions, while JAXP setup
 * and serialisation failures become IllegalStateException.
 */
package hmi.dom.base;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * {@link XmlDocHelper} on JAXP. Not thread-safe: it reuses one parser, one serialiser and caches
 * compiled schemas; see {@link SynchronizedXmlJavaDocHelper}.
 */
public class XmlJavaDocHelper implements XmlDocHelper {

    /**
     * Written by transformToString ahead of the serialiser's output, which has its own declaration
     * switched off.
     */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /** Fails on errors instead of printing them to stderr; warnings are ignored. */
    private static final ErrorHandler STRICT = new ErrorHandler() {
        // Left empty so that a warning never stops a parse.
        @Override
        public void warning(SAXParseException e) {
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // Rethrowing makes builder.parse fail at the first recoverable error instead of
            // carrying on.
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    /**
     * Shared by createDocument, parseDocument and schema(), so the STRICT handler applies to
     * schema files as well.
     */
    private final DocumentBuilder builder;
    private final Transformer transformer;
    private final XPathFactory xpathFactory = XPathFactory.newInstance();
    /**
     * Entries are never removed, and the same names in another order compile a second schema.
     */
    private final Map<List<String>, Schema> schemas = new HashMap<>();

    public XmlJavaDocHelper() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed elements their namespace URIs, which XPath prefixes
            // from a NamespaceContext must match.
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
            builder.setErrorHandler(STRICT);
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("JAXP is not usable", e);
        }
        // Needed because transformToString writes its own declaration; without this line the
        // output would begin with two declarations.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    }

    @Override
    public Document createDocument() {
        return builder.newDocument();
    }

    @Override
    public Document parseDocument(String xml) throws ParseException {
        try {
            // The text comes through a character stream, so any encoding named in its own
            // declaration is not used for decoding.
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            throw new ParseException("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * The declaration is written by hand: the JDK serialiser would add standalone="no" and no line
     * break after it.
     */
    @Override
    public String transformToString(Document doc) {
        // For a document holding only an empty root a, the result is XML_DECLARATION directly
        // followed by the serialised a element.
        StringWriter out = new StringWriter().append(XML_DECLARATION);
        try {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IllegalStateException("Cannot serialise document", e);
        }
        return out.toString();
    }

    @Override
    public void validate(String xml, String xsdResource) throws ValidateException {
        // The one-element array yields the same cache key as validate(xml, new String[]
        // {xsdResource}).
        validate(xml, new String[] {xsdResource});
    }

    @Override
    public void validate(String xml, String[] xsdResources) throws ValidateException {
        try {
            // The default Validator error handler throws on the first error. A ValidateException
            // from schema() is not caught here, so it reaches the caller unchanged.
            schema(xsdResources).newValidator().validate(new StreamSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            throw new ValidateException("XML does not match " + String.join(", ", xsdResources)
                    + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Object evaluate(NamespaceContext nsContext, String xpath, Object item, QName returnType)
            throws XPathExpressionException {
        // A new XPath is made for each call, so one caller's namespace context never carries over
        // into the next call.
        XPath xp = xpathFactory.newXPath();
        // With no context, only unprefixed names in the expression can be resolved.
        if (nsContext != null) {
            xp.setNamespaceContext(nsContext);
        }
        return xp.evaluate(xpath, item, returnType);
    }

    /**
     * Compiles the resources into one schema, cached per resource list. Each source carries its URL
     * as system id, so relative locations resolve next to it. An import without location or with a
     * remote one (e.g. http://www.w3.org/2001/xml.xsd) is served from the listed resource with that
     * target namespace, so the list order does not matter and nothing is fetched from the network.
     */
    private Schema schema(String[] xsdResources) throws ValidateException {
        // List.of copies the array, so later changes to the caller's array leave the key intact; a
        // null name throws NullPointerException.
        List<String> key = List.of(xsdResources);
        Schema schema = schemas.get(key);
        if (schema != null) {
            return schema;
        }
        Source[] sources = new Source[xsdResources.length];
        Map<String, String> byNamespace = new HashMap<>();
        try {
            for (int i = 0; i < xsdResources.length; i++) {
                // A name starting with "/" is resolved from the classpath root; any other name is
                // resolved relative to this class's package.
                URL url = getClass().getResource(xsdResources[i]);
                if (url == null) {
                    // This is not caught below, so it propagates as is and nothing is cached.
                    throw new ValidateException("Schema resource not found: " + xsdResources[i]);
                }
                String location = url.toExternalForm();
                sources[i] = new StreamSource(location);
                // The builder returns "" when targetNamespace is absent, which is why the resolver
                // maps a null namespace to "". If two resources share a namespace, the later one
                // wins.
                String namespace = builder.parse(location).getDocumentElement()
                        .getAttribute("targetNamespace");
                byNamespace.put(namespace, location);
            }
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            DOMImplementationLS ls = (DOMImplementationLS) builder.getDOMImplementation();
            factory.setResourceResolver((type, namespace, publicId, systemId, baseUri) -> {
                String location = byNamespace.get(namespace == null ? "" : namespace);
                // Returning null leaves the default lookup in place when no listed resource has
                // that namespace, or when the schemaLocation is relative or a jar: or file: URL.
                // For example, "common.xsd" resolves next to the importing file.
                if (location == null || systemId != null && !systemId.startsWith("http")) {
                    return null;
                }
                // Only the system id is set, so the factory loads the listed resource's URL
                // itself.
                LSInput input = ls.createLSInput();
                input.setSystemId(location);
                return input;
            });
            schema = factory.newSchema(sources);
        } catch (SAXException | IOException e) {
            // Covers parsing an XSD for its namespace and compiling the schema; the cache stays
            // unchanged, so a later call tries again.
            throw new ValidateException("Cannot load schema " + String.join(", ", xsdResources), e);
        }
        // Stored only after a successful compile.
        schemas.put(key, schema);
        return schema;
    }
}
