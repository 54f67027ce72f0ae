/*
 * Converts a StreamResponse to and from XStream XML. The connect URI and the guid go into
 * attributes of the element, and the rest of the message is handled by the inherited
 * marshalMessage and unmarshalMessage helpers. On reading, attributes are taken before the message
 * body, in the same order that marshal writes them. A blank or absent uri attribute keeps the
 * value the new StreamResponse already holds, and a malformed one fails with a runtime error.
 */
package com.bradato.client.streaming;

import com.bradato.model.BradatoRuntimeException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.serialization.AbstractPlatformMessageConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class StreamResponseConverter extends AbstractPlatformMessageConverter {

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@Override
	public boolean canConvert(final Class type) {
		// The class must match exactly, so subclasses of StreamResponse are not claimed by this
		// converter.
		return StreamResponse.class.equals(type);
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
	public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		final StreamResponse resp = (StreamResponse) source;
		addAttribute(writer, "uri", resp.getConnectUri());
		addAttribute(writer, "guid", resp.getGuid());
		marshalMessage(resp, writer, context, mapper);
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	@Override
	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
		final StreamResponse resp = new StreamResponse();
		// The new object's current values serve as defaults, so a missing attribute leaves what
		// the constructor set.
		resp.setConnectUri(getUri(reader, "uri", resp.getConnectUri()));
		resp.setGuid(getAttribute(reader, "guid", resp.getGuid()));
		unmarshalMessage(resp, reader, context, mapper);
		return resp;
	}
	
	/**
	 * Gets the URI attribute.
	 * 
	 * @param reader the reader.
	 * @param attr the name of the attribute to access.
	 * @param def the default value.
	 * @return the URI.
	 */
	private URI getUri(final HierarchicalStreamReader reader, final String attr, final URI def) {
		// Reading with a null default lets an absent attribute and a blank one both fall to def
		// below. For example, "  " gives def, while "a b" has a space, fails URI parsing and
		// raises CODE_ERROR.
		final String value = getAttribute(reader, attr, (String)null);
		if (StringUtils.isBlank(value)) {
			return def;
		} else {
			try {
				return new URI(value);
			} catch (URISyntaxException e) {
				throw new BradatoRuntimeException(PlatformError.CODE_ERROR, e, "Invalid URI in  stream response: %s", value);
			}
		}
		
	}
	
}
