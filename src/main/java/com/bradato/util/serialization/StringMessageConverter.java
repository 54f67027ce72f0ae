/*
 * Converts a StringMessage: the shared message content goes through the inherited helpers, and the
 * string itself becomes the text of a "message" child node.
 */
package com.bradato.util.serialization;

import com.bradato.messages.StringMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class StringMessageConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return StringMessage.class.equals(clazz);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    StringMessage message = (StringMessage) source;
    String value = message.getString();
    marshalMessage(message, writer, context, mapper);
    // A null string writes no node, and unmarshal then leaves the string unset.
    if (value != null) {
      writer.startNode("message");
      writer.setValue(value);
      writer.endNode();
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    StringMessage message = new StringMessage();
    unmarshalMessage(message, reader, context, mapper);
    // Every remaining child is scanned; if several are named "message", the last one's text wins,
    // and other names are ignored.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if ("message".equals(reader.getNodeName())) {
        message.setString(reader.getValue());
      }
      reader.moveUp();
    }
    return message;
  }
}
