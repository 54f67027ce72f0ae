/*
 * Converts DocumentListResult objects to and from XStream's hierarchical XML. The static marshal
 * writes the inherited message content through MessageResultConverter, then an optional
 * newDocuments list, then a holders element with one child element per document result. The static
 * unmarshal reads that layout back, and any child element it does not recognise goes to
 * unmarshalChildNode. The instance methods pass the inherited mapper to these static forms, which
 * other converters can call directly.
 */
package com.bradato.util.serialization;

import com.bradato.messages.ProcessingResult;
import com.bradato.model.DocumentListResult;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.error.ErrorCode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.List;

/**
 * Converts DocumentListResult messages to/from XML.
 */
public class DocumentListResultConverter extends MessageResultConverter {
  
  public static final String DOCUMENT_LIST_RESULT = "documentListResult";

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return DocumentListResult.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((DocumentListResult)source, writer, context, mapper);
  }

  @Override
  public DocumentListResult unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }

  public static DocumentListResult unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    DocumentListResult result = new DocumentListResult();
    
    // Attributes of the result element are read first, while the reader is still on that element
    // and before any moveDown.
    unmarshalAttributes(reader, result);
    
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      
      String node = reader.getNodeName();
      if ("newDocuments".equals(node)) {
        // The context converts the list's children as a List, so the cast to List<String> is
        // unchecked.
        result.setNewDocumentIds((List<String>) context.convertAnother(result, List.class));
        
      } else if ("holders".equals(node)) {
        // Every child of holders is read as one holder, whatever its element name.
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          DocumentListResult.Holder h = new DocumentListResult.Holder();
          // Attributes that are absent take defaults: code OK, mode ADD, refeed false, and docId,
          // correlationId and statusMessage null.
          h.setCode(ProcessingResult.Code.fromExternal(getAttribute(reader, "code", ProcessingResult.Code.OK)));
          h.setDocId(getAttribute(reader, "docId", (String)null));
          h.setRefeed(getAttribute(reader, "refeed", false));
          h.setCorrelationId(getAttribute(reader, "correlationId", (String)null));
          h.setMode(DocumentMode.fromExternal(getAttribute(reader, "mode", DocumentMode.ADD)));
          h.setStatusMessage(getAttribute(reader, "statusMessage", (String)null));

          // Only exception and errorCode children are used; others are skipped, but moveUp still
          // runs for each.
          while (reader.hasMoreChildren()) {
            reader.moveDown();
            String childNode = reader.getNodeName();
            if ("exception".equals(childNode)) {
              // getClass resolves the concrete type through the mapper, so subclasses of Exception
              // can be rebuilt.
              h.setException((Exception) context.convertAnother(result, getClass(reader, mapper)));
              
            } else if ("errorCode".equals(childNode)) {
              h.setErrorCode((ErrorCode) context.convertAnother(result, getClass(reader, mapper)));
            }
            reader.moveUp();
          }
          result.addDocumentResult(h);
          // Each moveDown must be matched by a moveUp, or the reader ends up on the wrong element
          // for the next holder or node.
          reader.moveUp();
        }
        
      } else {
        // Any other node, such as a field shared by all message results, goes to the base class.
        unmarshalChildNode(reader, context, mapper, result, node);
      }
      reader.moveUp();
    }    
    return result;
  }
  
  public static void marshalNode(DocumentListResult result, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    if (result != null) {
      // The wrapper element is named documentListResult; the context picks the converter for the
      // result's class to write its content.
      writer.startNode(DOCUMENT_LIST_RESULT);
      context.convertAnother(result);
      writer.endNode();
    }
  }
  
  public static void marshal(DocumentListResult result, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    // The inherited message attributes and children are written first, ahead of this result's own
    // nodes.
    MessageResultConverter.marshal(result, writer, context, mapper);
    
    if (result.getNewDocumentIds() != null) {
      writer.startNode("newDocuments");
      context.convertAnother(result.getNewDocumentIds());
      writer.endNode();
    }
    
    // The holders element is written even when there are no holders, so reading it back gives an
    // empty holder list.
    writer.startNode("holders");
    for (DocumentListResult.Holder h : result.getHolders()) {
      writer.startNode("holder");
      addAttribute(writer, "code", h.getCode());
      addAttribute(writer, "docId", h.getDocId());
      addAttribute(writer, "mode", h.getMode());
      addAttribute(writer, "refeed", h.isRefeed());
      addAttribute(writer, "correlationId", h.getCorrelationId());
      addAttribute(writer, "statusMessage", h.getStatusMessage());

      if (h.getException() != null) {
        writer.startNode("exception");
        // The class attribute records the alias of the exception's runtime class, so that
        // unmarshal can resolve the type.
        writer.addAttribute("class", getAlias(h.getException(), mapper));
        context.convertAnother(h.getException());
        writer.endNode();
      }
      
      if (h.getErrorCode() != null) {
        writer.startNode("errorCode");
        context.convertAnother(h.getErrorCode());
        writer.endNode();
      }
      writer.endNode();
    }
    writer.endNode();
  }  
}
