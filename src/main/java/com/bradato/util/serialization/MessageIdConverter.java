/*
 * Converts a MessageId to and from attributes on the current element: id holds its string form,
 * and numChildren appears only for a positive child count. GroupedMessageIdConverter reuses the
 * static marshal and unmarshal and adds groupId to the same element. marshalNode wraps the
 * attributes in a messageId element so a parent can embed an id.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageId;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class MessageIdConverter extends AbstractConverter  {
  public final static String MESSAGE_ID = "messageId"; 
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return  MessageId.class.equals(type);
  }

  @Override
  public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((MessageId) obj, writer, context, mapper);
  }
  
  @Override
  public MessageId unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }
  
  public static void marshalNode(MessageId msgId, HierarchicalStreamWriter writer, MarshallingContext context,
      Mapper mapper) {
    writer.startNode(MESSAGE_ID);
    marshal(msgId, writer, context, mapper);
    writer.endNode();    
  }

  public static void marshal(MessageId msgId, HierarchicalStreamWriter writer, MarshallingContext context,
      Mapper mapper) {
    addAttribute(writer, "id", msgId.stringValue());
    // A zero or negative count is left out, so an id without children serializes as the id
    // attribute alone.
    if ( msgId.getNumberOfChildren() > 0 ) {
      addAttribute(writer, "numChildren", msgId.getNumberOfChildren() );
    }
  }
  
  public static MessageId unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context,
      Mapper mapper) {
    MessageId msgId = MessageId.valueOf(getAttribute(reader, "id", (String)null));
    // The fallback is 0, and with the check below, a missing, zero or negative value leaves the
    // parsed id's own count untouched.
    int numChildren = getAttribute(reader, "numChildren", 0);
    if(numChildren > 0)
      msgId.setNumberOfChildren(numChildren);
    return msgId;
  }
}
