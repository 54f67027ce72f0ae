/*
 * Serializes a MessageResultList as its shared message data followed by one child element per
 * result. DocumentListResult entries go through DocumentListResultConverter and all others through
 * MessageResultConverter. On reading, a child named documentListResult becomes a
 * DocumentListResult, and a child with any other name is read as a plain MessageResult.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageResultList;
import com.bradato.model.DocumentListResult;
import com.bradato.model.MessageResult;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class MessageResultListConverter extends AbstractPlatformMessageConverter {
  public final static String MESSAGE_RESULT_LIST = "messageResults";
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return MessageResultList.class.equals(clazz);
  }
  
  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((MessageResultList) value, writer, context, mapper);
  }
  
  @Override
  public MessageResultList unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    final MessageResultList mrl = new MessageResultList(null);
    unmarshalMessage(mrl, reader, context, mapper);        
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      final String nodeName = reader.getNodeName();
      if(nodeName.equals("documentListResult")) {
        mrl.add((DocumentListResult) context.convertAnother(mrl, DocumentListResult.class));
      } else {
        // Any node name other than documentListResult, not only messageResult, is converted as a
        // MessageResult.
        mrl.add((MessageResult) context.convertAnother(mrl, MessageResult.class));
      }
      reader.moveUp();
    }    
    return mrl;
  }
  
  public static void marshal(MessageResultList results, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {  
    // Shared message data goes first, as the read side calls unmarshalMessage before walking the
    // children.
    marshalMessage(results, writer, context, mapper);
    for (MessageResult result : results) {
      // A null entry fails this instanceof check, and MessageResultConverter.marshalNode writes
      // nothing for null, so null results are dropped.
      if(result instanceof DocumentListResult) {
        DocumentListResultConverter.marshalNode((DocumentListResult) result, writer, context, mapper);
      } else {
        MessageResultConverter.marshalNode(result, writer, context, mapper);
      }
    }
  }
}
