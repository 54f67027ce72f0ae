/*
 * Stores any W3C DOM Document as the pretty-printed XML text of a single node and parses that text
 * back into a Document when reading.
 */
package com.bradato.util.serialization;

import com.bradato.util.XMLUtils;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A converter for {@link Document XML DOMs} with pretty printing.
 */
public class DOMConverter extends AbstractConverter {
    @Override
    public void marshal(final Object obj, final HierarchicalStreamWriter writer, final MarshallingContext ctx) {
        writer.setValue(XMLUtils.prettyPrint((Document) obj));
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext ctx) {
        try {
            // Parse and I/O failures are wrapped in an unchecked RuntimeException because
            // unmarshal cannot throw checked exceptions.
            return XMLUtils.parseAsW3c(reader.getValue());
        } catch (SAXException | IOException e) {
            throw new RuntimeException("uh oh", e);
        }
    }

    @Override
    public boolean canConvert(Class c) {
        // Matches every Document implementation, not just one class.
        return Document.class.isAssignableFrom(c);
    }
}
