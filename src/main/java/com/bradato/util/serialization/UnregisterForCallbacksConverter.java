/*
 * Converts an UnregisterForCallbacks message, which carries nothing beyond the common message
 * content, so both directions delegate entirely to the inherited marshalMessage and
 * unmarshalMessage with this converter's mapper.
 */
package com.bradato.util.serialization;

import com.bradato.messages.UnregisterForCallbacks;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class UnregisterForCallbacksConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // Exact class match, so subclasses are not picked up by this converter.
    return UnregisterForCallbacks.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshalMessage((UnregisterForCallbacks) source, writer, context, mapper);
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Make a new unregistration message object
    UnregisterForCallbacks ufc = new UnregisterForCallbacks();
    // Fills the new message in place from the reader before it is returned.
    unmarshalMessage(ufc, reader, context, mapper);
    return ufc;
  }
}
