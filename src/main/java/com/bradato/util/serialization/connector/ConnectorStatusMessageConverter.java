/*
 * Converts ConnectorStatusMessages, writing the connector attributes on the element and the
 * ConnectorStatus as a single connectorStatus child, using the base class's sub-object helpers.
 * marshalMessage runs before startNode because the base attributes must be added while the message
 * element is still the open node.
 */
package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorStatusMessage;
import com.bradato.model.ConnectorStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ConnectorStatusMessages.
 * 
 */
public class ConnectorStatusMessageConverter extends AbstractConnectorMessageConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ConnectorStatusMessage.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    ConnectorStatusMessage message = (ConnectorStatusMessage) source;
    
    marshalMessage(message, writer, context, mapper);
    writer.startNode("connectorStatus");
    writeSubObject(writer, context, message.getConnectorStatus());
    writer.endNode();

  }

  @Override
  public ConnectorStatusMessage unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    ConnectorStatusMessage message = new ConnectorStatusMessage();
    unmarshalMessage(message, reader, context, mapper);

    ConnectorStatus cs;
    // Moves into the first child without checking its name or whether one exists, so the element
    // must have the status node as its first child.
    reader.moveDown();
    cs = readSubObject(reader, context, message, ConnectorStatus.class);
    reader.moveUp();
    
    message.setConnectorStatus(cs);

    return message;
  }
}
