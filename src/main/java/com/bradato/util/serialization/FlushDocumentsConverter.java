/*
 * Writes and reads a FlushDocuments message using only the shared message routines of
 * AbstractPlatformMessageConverter; nothing specific to FlushDocuments is added. Only the exact
 * FlushDocuments class is accepted by canConvert.
 */
package com.bradato.util.serialization;

import com.bradato.messages.FlushDocuments;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * FlushDocuments message converter.
 *
 */
public class FlushDocumentsConverter extends AbstractPlatformMessageConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return FlushDocuments.class.equals(clazz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		marshalMessage((FlushDocuments)source, writer, context, mapper);
	}

	@Override
	public FlushDocuments unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A new empty FlushDocuments is filled in by unmarshalMessage before it is returned.
		FlushDocuments fd = new FlushDocuments();
		unmarshalMessage(fd, reader, context, mapper);
		return fd;
	}
}
