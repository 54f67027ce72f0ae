/*
 * Converts a MessageResult to XML, with its scalar fields as attributes and its status text,
 * cause, workflow queue and new messages as optional child elements. unmarshal reads the
 * attributes first through unmarshalAttributes, then walks the children and dispatches each one by
 * node name in unmarshalChildNode, so child order does not matter and unknown nodes are passed
 * over. marshalNode embeds a result under a messageResult element, and MessageResultListConverter
 * uses it for ordinary entries.
 */
package com.bradato.util.serialization;

import com.bradato.messages.MessageList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.MessageResult;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Date;

public class MessageResultConverter extends AbstractConverter {
  
  public final static String MESSAGE_RESULT = "messageResult";
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return  MessageResult.class.equals(type);
  }
  
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((MessageResult) source, writer, context, mapper);
  }

  @Override
  public MessageResult unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }
  
  public static void marshalNode(MessageResult result, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    // A null result writes no element at all.
    if (result != null) {      
      writer.startNode(MESSAGE_RESULT);
      // convertAnother, rather than a direct marshal call, lets the converter registered for the
      // result's runtime class write the contents.
      context.convertAnother(result);
      writer.endNode();
    }
  }
    
  public static void marshal(MessageResult result, HierarchicalStreamWriter writer,
      MarshallingContext context, Mapper mapper) {
    // Every attribute is written before the first child node, because an XML start tag is closed
    // once a child element begins.
    addAttribute(writer, "clientId", result.getClientId());      
    addAttribute(writer, "refeed", result.isRefeed());
    addAttribute(writer, "messageClass", result.getMessageClass());
    addAttribute(writer, "stageName", result.getStageName());
    if (result.getTimestamp() != null) {
      // The timestamp is stored as milliseconds since the epoch and left out when null.
      addAttribute(writer, "timestamp", result.getTimestamp().getTime());
    }
    
    addAttribute(writer, "code", result.getCode());
    WorkflowQueueConverter.marshalNode(result.getWorkflowQueue(), writer, context, mapper);

    String status = result.getStatusMessage(); 
    if( status != null) {
      writer.startNode("status");    
      writer.setValue(status);
      writer.endNode();
    }
    
    Throwable cause = result.getCause();
    if (cause != null) {
      writer.startNode("cause");
      // The class attribute records the throwable's alias so that getClass on the read side can
      // choose the concrete type before converting.
      writer.addAttribute("class", getAlias(cause, mapper));
      context.convertAnother(cause);
      writer.endNode();
    }
    
    if( result.getNewMessages() != null) {
      writer.startNode("newMessages");
      context.convertAnother(result.getNewMessages());
      writer.endNode();
    }
  }

  public static MessageResult unmarshal(HierarchicalStreamReader reader,
      UnmarshallingContext context, Mapper mapper) {
    MessageResult result = new MessageResult();
    
    unmarshalAttributes(reader, result);
    
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      unmarshalChildNode(reader, context, mapper, result, reader.getNodeName());
               
      reader.moveUp();
    }    
    return result;
  }

  public static void unmarshalChildNode(HierarchicalStreamReader reader,
      UnmarshallingContext context, Mapper mapper, MessageResult result,
      String node) {
    // Each branch handles one child name written by marshal, and any other name falls through
    // without effect.
    if( "status".equals(node)) {
      result.setStatusMessage(reader.getValue());
    } else if ("cause".equals(node)) {
      result.setCause((Throwable) context.convertAnother(result, getClass(reader, mapper)));
    } else if ("workflows".equals(node)) {
      // The reader is already positioned on the workflows node when WorkflowQueueConverter takes
      // it over.
      result.setWorkflowQueue(WorkflowQueueConverter.unmarshal(reader, context, mapper));
    } else if (node.equals("newMessages")) {
      result.setNewMessages((MessageList)context.convertAnother(result, MessageList.class));
    }
  }

  public static void unmarshalAttributes(HierarchicalStreamReader reader,
      MessageResult result) {
    // clientId and stageName use the raw reader, so absent attributes give null instead of a
    // fallback.
    result.setClientId(reader.getAttribute("clientId"));
    result.setRefeed(getAttribute(reader, "refeed", false));
    // The typed null selects the Class-valued getAttribute overload and is the fallback for a
    // missing messageClass.
    result.setMessageClass(getAttribute(reader, "messageClass", (Class<? extends PlatformMessage>) null));
    result.setStageName(reader.getAttribute("stageName"));
    // -1 is the fallback, and only non-negative values become a Date, so a missing timestamp, or a
    // negative one such as a date before 1970, reads back as null.
    long datetime = getAttribute(reader, "timestamp", -1L);
    if (datetime >= 0) {
      result.setTimestamp(new Date(datetime));
    } else {
      result.setTimestamp(null);
    }    
    // The fallback is the code the new MessageResult already holds, and fromExternal then maps the
    // chosen value.
    result.setCode(ProcessingResult.Code.fromExternal(getAttribute(reader, "code", result.getCode())));
  }  
}
