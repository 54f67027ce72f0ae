/*
 * Serializes a MessageList as its common message data followed by one child element per contained
 * message, each named by the mapper alias of that message's runtime class. Reading reverses this:
 * unmarshalMessage restores the shared data, then each child name is resolved back to a class and
 * handed to XStream for conversion. marshalNode embeds a list in a parent under the messages
 * element that ProcessingResultConverter looks for.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageList;
import com.bradato.messages.PlatformMessage;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class MessageListConverter extends AbstractPlatformMessageConverter {
  public final static String MESSAGE_LIST = "messages";
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return MessageList.class.equals(clazz);
  }
  
  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((MessageList) value, writer, context, mapper);
  }
  
  @Override
  public MessageList unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    MessageList messages = new MessageList(null);    
    unmarshalMessages(reader, context, mapper, messages);
    return messages;
  }
  
  public static void marshalNode(MessageList messages, HierarchicalStreamWriter writer, 
      MarshallingContext context, Mapper mapper) { 
    if ( messages != null ) {
      writer.startNode(MESSAGE_LIST);
      // convertAnother lets XStream pick the converter by the list's runtime class instead of
      // calling marshal directly.
      context.convertAnother(messages);
      writer.endNode();
    }
  }
  
  public static void marshal(MessageList messages, HierarchicalStreamWriter writer, 
      MarshallingContext context, Mapper mapper) {  
    // Shared message data is written before any child, matching the read side, which calls
    // unmarshalMessage before walking the children.
    marshalMessage(messages, writer, context, mapper);
    for( PlatformMessage message : messages ) {
      // Null entries produce no element, so a list [a, null, b] reads back as [a, b].
      if (message == null) {
        continue;
      }
      writer.startNode(mapper.serializedClass(message.getClass()));
      context.convertAnother(message);
      writer.endNode();
    }
  }
  
  public static void unmarshalMessages(HierarchicalStreamReader reader, 
      UnmarshallingContext context, Mapper mapper, MessageList messages) {
    unmarshalMessage(messages, reader, context, mapper);        
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      // getClassName takes the name from the current child node, and the mapper turns that alias
      // back into the class that marshal wrote.
      Class<? extends PlatformMessage> clazz = mapper.realClass(getClassName(reader));
      messages.add((PlatformMessage) context.convertAnother(messages, clazz));
      reader.moveUp();
    }    
  }
}
