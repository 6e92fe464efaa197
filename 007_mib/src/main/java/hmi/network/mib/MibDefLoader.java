/*
 * Turns XML MIB documents into MibDefinition objects. parseXML requires a "mibs" root, builds one
 * module per "mib" element and hands each child element to readNode, which creates an
 * ObjectIdentifier or an ObjectType. readObjectType reads nested syntax elements recursively
 * through readSyntax. Module, node, index and augments names pass through the NameMapper. A
 * missing required attribute, bad OID, unknown tag, bad access or unparsable number throws
 * MibException, while a default value that does not convert is only logged and dropped.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Reads the project's XML MIB format written by {@link MibSerializer} (also gzip-compressed).
 */
public final class MibDefLoader {

    private static final Logger LOGGER = Logger.getLogger(MibDefLoader.class.getName());

    private MibDefLoader() {
    }

    /**
     * @param mapper maps module, node, index and augments names as received to local names; null
     *               for none
     * @return the modules of all sources, not yet added to a Mib (see {@link MibUtils#transfer})
     * @throws SAXException for text that is not well-formed XML
     * @throws MibException for XML that is not the MIB format (missing names, bad OIDs, ...)
     */
    public static List<MibDefinition> parseXML(NameMapper mapper, InputSource[] sources)
            throws MibException, IOException, SAXException {
        // With a default NameMapper here, the code below can call getTo without null checks.
        NameMapper names = mapper != null ? mapper : new NameMapper();
        List<MibDefinition> definitions = new ArrayList<>();
        for (InputSource source : sources) {
            Element root = parse(source).getDocumentElement();
            // A wrong root aborts the whole call, so modules already built from earlier sources
            // are not returned either.
            if (!"mibs".equals(root.getTagName())) {
                throw new MibException("Not a MIB XML document: root element " + root.getTagName());
            }
            // Only direct "mib" children become modules; other elements under the root are
            // ignored.
            for (Element module : children(root, "mib")) {
                MibDefinition definition = new MibDefinition(names.getTo(required(module, "name")));
                // Every element child of a module must be a node; readNode throws for any tag
                // other than objectIdentifier or objectType.
                for (Element node : children(module, null)) {
                    readNode(definition, node, names);
                }
                definitions.add(definition);
            }
        }
        return definitions;
    }

    private static Document parse(InputSource source) throws IOException, SAXException, MibException {
        // Only byte streams are checked for gzip; a source given as a Reader or system id reaches
        // the parser unchanged.
        if (source.getByteStream() != null) {
            InputStream in = new BufferedInputStream(source.getByteStream());
            // The mark lets the two probe bytes be pushed back whatever was read; the gzip magic
            // is 0x1f 0x8b. An empty stream reads -1, counts as plain and then fails in the
            // parser.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            source.setByteStream(gzip ? new GZIPInputStream(in) : in);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A document containing a DOCTYPE declaration is rejected with a SAXException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());   // throws fatal errors without printing them
            return builder.parse(source);
        } catch (ParserConfigurationException e) {
            // A parser factory that does not support one of the features above ends here.
            throw new MibException(e);
        }
    }

    private static void readNode(MibDefinition definition, Element element, NameMapper names) throws MibException {
        String name = names.getTo(required(element, "name"));
        Oid oid;
        try {
            // An OidException is rethrown with the raw attribute text, so the message shows what
            // was written.
            oid = new Oid(required(element, "oid"));
        } catch (OidException e) {
            throw new MibException("Bad oid of " + name + ": " + element.getAttribute("oid"));
        }
        MibAttribute node;
        if ("objectIdentifier".equals(element.getTagName())) {
            node = new ObjectIdentifier(name, oid);
        } else if ("objectType".equals(element.getTagName())) {
            node = readObjectType(element, name, oid, names);
        } else {
            throw new MibException("Unknown MIB node element " + element.getTagName());
        }
        // Each description overwrites the previous one, so with several, the last one wins.
        for (Element description : children(element, "description")) {
            node.setDescription(description.getTextContent());
        }
        // Nodes are only collected here; parents and children are linked by OID later, when the
        // module is added to a Mib.
        definition.add(node);
    }

    private static ObjectType readObjectType(Element element, String name, Oid oid, NameMapper names)
            throws MibException {
        List<Element> syntaxes = children(element, "syntax");
        // Only the first syntax child counts; without one the syntax is null, which also skips the
        // default value below.
        Syntax syntax = syntaxes.isEmpty() ? null : readSyntax(syntaxes.get(0));
        ObjectType type;
        try {
            // fromSmi trims, upper-cases and maps '-' to '_', so "read-only" gives READ_ONLY; an
            // unknown spelling becomes a MibException.
            type = new ObjectType(name, oid, syntax, MibAttribute.Access.fromSmi(required(element, "access")));
        } catch (IllegalArgumentException e) {
            throw new MibException("Bad access of " + name + ": " + element.getAttribute("access"));
        }
        if (element.hasAttribute("augments")) {
            type.setAugments(names.getTo(element.getAttribute("augments")));
        }
        for (Element index : children(element, "index")) {
            // The order of index elements is kept. Boolean.parseBoolean is true only for "true" in
            // any case, so a missing implied attribute ("") gives false.
            type.addIndexElement(new ObjectType.IndexElement(names.getTo(required(index, "name")),
                    Boolean.parseBoolean(index.getAttribute("implied"))));
        }
        // The default is parsed in ASN.1 format; a failure leaves the node without a default
        // instead of failing the load.
        if (element.hasAttribute("default") && syntax != null) {
            try {
                type.setDefaultValue(syntax.convertString2ASN1Object(element.getAttribute("default"),
                        Syntax.Format.asn1Format, null));
            } catch (NotConvertableException e) {
                LOGGER.warning(() -> "Default value of " + name + " ignored: " + e.getMessage());
            }
        }
        return type;
    }

    private static Syntax readSyntax(Element element) throws MibException {
        String name = required(element, "name");
        List<Element> parents = children(element, "syntax");
        // A nested syntax is the parent; otherwise a base differing from the name gives a bare
        // parent, e.g. name="DisplayString", base="OCTET STRING". A base equal to the name gives
        // no parent, so no syntax becomes its own parent.
        Syntax parent = !parents.isEmpty() ? readSyntax(parents.get(0))
                : element.hasAttribute("base") && !element.getAttribute("base").equals(name)
                        ? new Syntax(element.getAttribute("base")) : null;
        Syntax syntax = new Syntax(name, parent);
        try {
            if (element.hasAttribute("size")) {
                syntax.setSize(Ranges.parse(element.getAttribute("size")));
            }
            List<Element> entries = children(element, "enum");
            if (!entries.isEmpty()) {
                MibEnum mibEnum = new MibEnum();
                for (Element entry : entries) {
                    // Each value must be an int, e.g. value="1" name="up"; a NumberFormatException
                    // here or from the size parse becomes a MibException.
                    mibEnum.addEntry(new MibEnum.Entry(Integer.parseInt(required(entry, "value")), required(entry, "name")));
                }
                syntax.setEnum(mibEnum);
            }
        } catch (NumberFormatException e) {
            throw new MibException("Bad size or enum value in syntax " + name + ": " + e.getMessage());
        }
        if (element.hasAttribute("hint")) {
            syntax.setDisplayHint(element.getAttribute("hint"));
        }
        return syntax;
    }

    private static String required(Element element, String attribute) throws MibException {
        // getAttribute returns "" for an absent attribute, so hasAttribute is what tells missing
        // apart from empty; an empty value passes.
        if (!element.hasAttribute(attribute)) {
            throw new MibException("Element " + element.getTagName() + " lacks attribute " + attribute);
        }
        return element.getAttribute(attribute);
    }

    /** Child elements with the tag, or all child elements for a null tag. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        // Only direct children are visited, unlike getElementsByTagName, so nested syntax or index
        // elements of deeper levels are not picked up.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
