/*
 * Converts ConnectorErrorMessages, putting the error code's category and code on the element as
 * attributes and the error text in a message child node. Attributes go before marshalMessage and
 * the child after it, because addAttribute applies to whichever node is currently open. Reading
 * rebuilds the error code from the two attributes, fills the connector fields, and then scans the
 * children for the text.
 */
package com.bradato.util.serialization.connector;

import com.bradato.messages.connector.ConnectorErrorMessage;
import com.bradato.model.error.ErrorCode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for ConnectorErrorMessages.
 * 
 */
public class ConnectorErrorMessageConverter extends AbstractConnectorMessageConverter {

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class clazz) {
    return ConnectorErrorMessage.class.equals(clazz);
  }

  @Override
  public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
    ConnectorErrorMessage msg = (ConnectorErrorMessage) source;
    ErrorCode errorCode = msg.getErrorCode();
    if (errorCode != null) {
      addAttribute(writer, "category", errorCode.getCategory());
      addAttribute(writer, "code", errorCode.getCode());
    }
    marshalMessage(msg, writer, context, mapper);
    
    String errMsg = msg.getErrorMessage();
    if (errMsg != null) {
      writer.startNode("message");
      writer.setValue(errMsg);
      writer.endNode();
    }
  }

  @Override
  public ConnectorErrorMessage unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    String category = reader.getAttribute("category");
    // A missing code attribute falls back to 0. The error text starts as null and is set only if a
    // message child is found.
    long code = getAttribute(reader, "code", 0L);
    ConnectorErrorMessage message = new ConnectorErrorMessage(ErrorCode.getErrorCode(category, code), null);

    unmarshalMessage(message, reader, context, mapper);
    
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Children with other names are stepped over; if several message nodes appear, the last one
      // wins.
      if ("message".equals(reader.getNodeName())) {
        message.setErrorMessage(reader.getValue());
      }
      reader.moveUp();
    }
    
    return message;
  }
}
