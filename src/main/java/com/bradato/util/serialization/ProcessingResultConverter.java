/*
 * Converts a ProcessingResult into a code attribute, a refeed attribute only when set, and
 * optional documents, statusList and messages child elements. Each status becomes a status element
 * with optional message, errorCode and exception children. unmarshal dispatches top-level children
 * by name and rebuilds the status list through nested reader loops, calling addStatus once per
 * status element. The message list is written and read through MessageListConverter.
 */
package com.bradato.util.serialization;

import com.bradato.messages.DocumentList;
import com.bradato.messages.MessageList;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.error.ErrorCode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.List;

@SuppressWarnings("deprecation")
public class ProcessingResultConverter extends AbstractConverter {
  public final static String PROCESSING_RESULT = "processingResult";
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return  ProcessingResult.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((ProcessingResult) source, writer, context, mapper);
  }

  @Override
  public ProcessingResult unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }

  public static void marshal(ProcessingResult result, HierarchicalStreamWriter writer, MarshallingContext context,
      Mapper mapper) {
    addAttribute(writer, "code", result.getCode());
    
    // Refeed is written only when true, matching the false fallback used on read.
    if (result.isRefeedPossible()) {
      addAttribute(writer, "refeed", result.isRefeedPossible());
    }
    
    DocumentList docs = result.getDocuments();
    if (docs != null) {
      writer.startNode("documents");
      context.convertAnother(docs);
      writer.endNode();
    }
    List<ProcessingResult.Status> status = result.getStatusList();
    if (status != null) {
      writer.startNode("statusList");
      
      // Statuses are written in list order, and the read side appends them through addStatus in
      // that same order.
      for (ProcessingResult.Status s : status) {
        writer.startNode("status");
        if (s.getMessage() != null) {
          writer.startNode("message");
          writer.setValue(s.getMessage());
          writer.endNode();
        }
        if (s.getErrorCode() != null) {
          writer.startNode("errorCode");
          context.convertAnother(s.getErrorCode());
          writer.endNode();
        }
        if (s.getThrowable() != null) {
          writer.startNode("exception");
          // The class alias lets getClass on the read side choose the concrete throwable type.
          writer.addAttribute("class", getAlias(s.getThrowable(), mapper));
          context.convertAnother(s.getThrowable());
          writer.endNode();
        }
        writer.endNode();
      }
      writer.endNode();
    }
    
    // Writes nothing for a null list and otherwise a messages element, which the read loop below
    // maps back to a MessageList.
    MessageListConverter.marshalNode(result.getMessageList(), writer, context, mapper);
  }

  public static ProcessingResult unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context,
      Mapper mapper) {
    // The code is read from the raw attribute with no fallback value.
    ProcessingResult.Code code = ProcessingResult.Code.fromExternal(reader.getAttribute("code"));
    
    ProcessingResult result = new ProcessingResult(code);
    
    result.setRefeedPossible(getAttribute(reader, "refeed", false)); 
    
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      
      // "messages" is the element name MessageListConverter.marshalNode writes.
      if ("messages".equals(node)) {
        result.setMessageList((MessageList)context.convertAnother(result, MessageList.class));
      } else if ("documents".equals(node)) {
        result.setDocuments((DocumentList)context.convertAnother(result, DocumentList.class));
      } else if ("statusList".equals(node)) {      
        // The reader sits on statusList here, so this loop walks its status children and consumes
        // all of them before the outer moveUp.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          ErrorCode errorCode = null;
          String message = null;
          Throwable exception = null;

          // Any field a status element lacks stays null, so an empty status element still adds one
          // status with all three values null.
          while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (reader.getNodeName().equals("message")) {
              message = reader.getValue();
            } else if (reader.getNodeName().equals("errorCode")) {
              errorCode = (ErrorCode) context.convertAnother(result, getClass(reader, mapper));
            } else if (reader.getNodeName().equals("exception")) {
              exception = (Throwable) context.convertAnother(result, getClass(reader, mapper));
            }
            
            reader.moveUp();
          }
          
          // Called once for each status element, so the number of statuses read equals the number
          // written.
          result.addStatus(errorCode, exception, message);
          reader.moveUp();
        }
      }
      // Pairs with the moveDown at the top of the loop, and children with any other name are
      // passed over.
      reader.moveUp();
    }
    
    return result;
  }
}
