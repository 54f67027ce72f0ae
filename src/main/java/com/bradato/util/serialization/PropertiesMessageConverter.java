/*
 * Reads and writes a PropertiesMessage through XStream, using the shared platform-message routines
 * from the parent class for both directions with the inherited mapper.
 */
package com.bradato.util.serialization;

import com.bradato.messages.PropertiesMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Conversion for a PropertiesMessage.
 *
 */
public class PropertiesMessageConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(Class clazz) {
    // Matches only the exact class, so a subclass of PropertiesMessage is left to other
    // converters.
    return PropertiesMessage.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshalMessage((PropertiesMessage) source, writer, context, mapper);
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context) {
    // Starts with a null argument; every field comes from the stream through unmarshalMessage.
    PropertiesMessage message = new PropertiesMessage(null);
    unmarshalMessage(message, reader, context, mapper);
    return message;
  }
}
