/*
 * Writes configuration as XML to a stream. write creates a document through XmlDocHelper and adds
 * a "Config" root. It appends the node returned by the subclass's writeConfigData, turns the
 * document into text and writes it as UTF-8 bytes. The static helpers create elements in the same
 * fixed namespace as the root, so subclasses build children that match it.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@GwtIncompatible
abstract class SQLConfigWriter {

	/**
	 * The returned node must be created from the given doc, since DOM rejects appending a node
	 * owned by another document.
	 */
	abstract org.w3c.dom.Node writeConfigData(Document doc) throws SQLException;


	private final XmlDocHelper xmlHelper;

	SQLConfigWriter(XmlDocHelper xmlHelper) {
		this.xmlHelper = xmlHelper;
	}

	void write(OutputStream stream)
	        throws ParserConfigurationException, TransformerConfigurationException,
	        TransformerException, IOException, SQLException {
		Document doc = xmlHelper.createDocument();
		Element root = SQLConfigWriter.createElementNS(doc, "Config");

		root.appendChild(writeConfigData(doc));
		doc.appendChild(root);
		String out = xmlHelper.transformToString(doc);

		// Encode as UTF-8 to match the XML's declared encoding.
		stream.write(out.getBytes(StandardCharsets.UTF_8));
	}

	static Element createElementNS(Document doc, String qualifiedName) {
		// Every element from these helpers shares this namespace URI with the "Config" root.
		return doc.createElementNS("urn:xml:ns:mibconf:base:1.0", qualifiedName);
	}

	static Element createNamedElement(Document doc, String tagName, String name) {
		// Shorthand for an element whose "name" attribute holds the given name.
		return createElementWithAttribute(doc, tagName, "name", name);
	}

	static Element createElementWithAttribute(Document doc, String tagName, String attributeName,
	        String attributeValue) {
		Element element = createElementNS(doc, tagName);
		element.setAttribute(attributeName, attributeValue);
		return element;
	}
}
