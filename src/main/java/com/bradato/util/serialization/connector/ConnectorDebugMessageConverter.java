/*
 * Converts ConnectorDebugMessages, adding a docCount attribute for the document count. That
 * attribute is written before marshalMessage, so it sits on the same element as the name attribute
 * and the common attributes the connector base class writes.
 */
package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorDebugMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ConnectorDebugMessages.
 * 
 */
public class ConnectorDebugMessageConverter extends AbstractConnectorMessageConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ConnectorDebugMessage.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    ConnectorDebugMessage msg = (ConnectorDebugMessage) source;
    addAttribute(writer, "docCount", msg.getDocumentCount());
    marshalMessage(msg, writer, context, mapper);
  }

  @Override
  public ConnectorDebugMessage unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    ConnectorDebugMessage message = new ConnectorDebugMessage();
    
    // The new message's own count is passed as the default, so a missing docCount keeps whatever
    // value the constructor set.
    message.setDocumentCount(getAttribute(reader, "docCount", message.getDocumentCount()));
    
    unmarshalMessage(message, reader, context, mapper);
    
    return message;
  }
}
