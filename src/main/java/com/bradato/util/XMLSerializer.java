package com.bradato.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.bradato.util.serialization.ApiInit;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

/**
 * The XML form of the API objects. The instance has every registration of ApiInit: the first
 * call to getInstance runs it.
 */
public class XMLSerializer extends XStreamSerializer {

	private static final XMLSerializer INSTANCE = new XMLSerializer();

	private XMLSerializer() {
		super(new XStream());
	}

	public static XMLSerializer getInstance() {
		// Initializes ApiInit, which registers with this instance, or waits until another thread
		// has done so. When ApiInit itself calls here while it initializes, this returns at once.
		try {
			Class.forName(ApiInit.class.getName(), true, ApiInit.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return INSTANCE;
	}

	/** The indented XML of the object. */
	public String serialize(Object o) {
		StringWriter out = new StringWriter();
		serialize(o, out, false);
		return out.toString();
	}

	/** Writes the indented XML of the object, in UTF-8. */
	public void serialize(Object o, OutputStream out) throws IOException {
		serialize(o, new OutputStreamWriter(out, StandardCharsets.UTF_8), false);
	}

	/**
	 * Writes the XML of the object, on one line when compact, and flushes the writer.
	 *
	 * @throws StreamException carrying the IOException of the writer
	 */
	public void serialize(Object o, Writer out, boolean compact) {
		HierarchicalStreamWriter writer = compact ? new CompactWriter(out) : new PrettyPrintWriter(out);
		xstream.marshal(o, writer);
		writer.flush();
	}

	public Object deserialize(String xml) throws ClassNotFoundException {
		try {
			return xstream.fromXML(xml);
		} catch (CannotResolveClassException e) {
			throw new ClassNotFoundException(e.getMessage(), e);
		}
	}

	/**
	 * Reads one object.
	 *
	 * @throws StreamException carrying the IOException of the reader, such as an EOFException
	 */
	public Object deserialize(Reader in) throws ClassNotFoundException {
		try {
			return xstream.fromXML(in);
		} catch (CannotResolveClassException e) {
			throw new ClassNotFoundException(e.getMessage(), e);
		}
	}
}
