/*
 * Converts ConnectorPauseMessages, which carry no fields beyond those of a connector message.
 * Marshal and unmarshal both delegate to the connector base helpers, which handle the name
 * attribute and then the common platform fields. Unmarshal starts from a fresh no-arg instance.
 */
package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorPauseMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ConnectorPauseMessages
 * 
 */
public class ConnectorPauseMessageConverter extends AbstractConnectorMessageConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ConnectorPauseMessage.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    // Nothing precedes the helper, so the element holds only the base attributes.
    marshalMessage((ConnectorPauseMessage) source, writer, context, mapper);
  }

  @Override
  public ConnectorPauseMessage unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    ConnectorPauseMessage message = new ConnectorPauseMessage();
    unmarshalMessage(message, reader, context, mapper);
    return message;
  }
}
