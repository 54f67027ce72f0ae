/*
 * Converts ConnectorStartMessages, which carry only the fields of a connector message. Both
 * directions delegate to the connector base helpers, which handle the name attribute and then the
 * common platform fields. Unmarshal starts from a fresh no-arg instance and returns it once those
 * helpers have filled it.
 */
package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorStartMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ConnectorStartMessages
 * 
 */
public class ConnectorStartMessageConverter extends AbstractConnectorMessageConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ConnectorStartMessage.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    marshalMessage((ConnectorStartMessage) source, writer, context, mapper);
  }

  @Override
  public ConnectorStartMessage unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    // Every field the node does not supply keeps its constructor default.
    ConnectorStartMessage message = new ConnectorStartMessage();
    unmarshalMessage(message, reader, context, mapper);
    return message;
  }
}
