/*
 * Writes and reads a Finished message using only the shared message routines of
 * AbstractPlatformMessageConverter; nothing specific to Finished is added. Only the exact Finished
 * class matches canConvert.
 */
package com.bradato.util.serialization;

import com.bradato.messages.Finished;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Finished message converter.
 * 
 *
 */
public class FinishedConverter extends AbstractPlatformMessageConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return Finished.class.equals(clazz);
	}
	
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		marshalMessage((Finished)source, writer, context, mapper);
	}
	
	@Override
	public Finished unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// A new empty Finished is filled in by unmarshalMessage before it is returned.
		Finished fin = new Finished();
		unmarshalMessage(fin, reader, context, mapper);
		return fin;
	}
}
