/*
 * Turns XML text into a dom4j document through DocumentHelper or into a namespace-aware W3C
 * document, and turns a W3C document back into indented text. Each W3C call builds its own
 * factory, parser or transformer, so calls share no state.
 */
package com.bradato.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for dom4j and W3C XML documents.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/** A new empty dom4j document. */
	public static Document createDocument() {
		return DocumentHelper.createDocument();
	}

	/** The dom4j document of the text. */
	public static Document createDocument(String xml) throws DocumentException {
		// Gives the same result as parse: both end in DocumentHelper.parseText, which throws
		// DocumentException for malformed text.
		return parse(xml);
	}

	public static Document parse(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml);
	}

	/** The namespace-aware W3C document of the text. */
	public static org.w3c.dom.Document parseAsW3c(String xml) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without this, parsed elements and attributes get no namespace URI or local name.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// Only a parser configuration failure ends up here; malformed text still comes out as
			// SAXException.
			throw new IllegalStateException(e);
		}
	}

	/** The W3C document as indented text, without an XML declaration. */
	public static String prettyPrint(org.w3c.dom.Document doc) {
		try {
			// A transformer made without a stylesheet copies the tree unchanged, so only the two
			// output properties shape the text.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
