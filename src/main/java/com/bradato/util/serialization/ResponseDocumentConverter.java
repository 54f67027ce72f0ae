/*
 * Converts ResponseDocument objects by extending the generic document converter in RESULT mode. It
 * adds a totalChildren attribute and a nested children element. marshal writes totalChildren
 * before super.marshal, because attributes must precede any child element. It writes the children
 * after the base content. unmarshal creates the document from its id attribute, reads
 * totalChildren and then hands off to the base document reading. The overridden unmarshalNode hook
 * builds the child list when it meets an element named "children".
 */
package com.bradato.util.serialization;

import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.ResponseDocument;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class ResponseDocumentConverter extends BradatoDocumentConverter {

  public ResponseDocumentConverter() {
    super(DocumentMode.RESULT);
  }
  
  @Override 
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return ResponseDocument.class.equals(clazz);
  }
  
  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer,
          MarshallingContext context) {
    ResponseDocument doc = (ResponseDocument) value;
    long totalChildren = doc.getTotalChildren();
    // A value of -1 writes no attribute, so on read the document keeps the value it was
    // constructed with.
    if (totalChildren != -1) {
      writer.addAttribute("totalChildren", Long.toString(totalChildren));
    }
    super.marshal(doc, writer, context);
    ResponseDocument[] children = doc.getChildren();
    // Null children write nothing, while an empty array writes an empty children element, which
    // reads back as an empty list.
    if (children != null) {
      writer.startNode("children");
      for (ResponseDocument child : children) {
        writer.startNode(mapper.serializedClass(child.getClass()));
        context.convertAnother(child);
        writer.endNode();
      }
      writer.endNode();
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    ResponseDocument doc;
    String id = reader.getAttribute("id");
    // A document without an id attribute gets an empty-string id.
    if (id != null) {
      doc = new ResponseDocument(id);
    } else {
      doc = new ResponseDocument("");
    }
    unmarshalDoc(doc, reader, context);
    return doc;
  }
  
  /**
   * This overload is chosen from unmarshal because doc is typed ResponseDocument; the cast below
   * is needed so the call reaches the base overload instead of recursing here forever.
   */
  protected void unmarshalDoc(ResponseDocument doc, HierarchicalStreamReader reader, UnmarshallingContext context) {
    doc.setTotalChildren(getAttribute(reader, "totalChildren", doc.getTotalChildren()));
    // delegate to the generic document overload
    unmarshalDoc((BradatoDocument) doc, reader, context);
  }
  
  @Override
  protected void unmarshalNode(String nodeName, BradatoDocument d, HierarchicalStreamReader reader,
          UnmarshallingContext context) {
    ResponseDocument doc = (ResponseDocument) d;
    // This override only acts on "children"; any other element name passed to it is ignored here.
    if ("children".equals(nodeName)) {
      List<ResponseDocument> docs = new ArrayList<ResponseDocument>();
      while (reader.hasMoreChildren()) {
        reader.moveDown();
        // Each child's class comes from its element name, so nested subclasses round-trip; the
        // parent document is passed as the conversion parent.
        docs.add((ResponseDocument) context.convertAnother(doc, getClass(reader, mapper)));
        reader.moveUp();
      }
      doc.setChildDocuments(docs);
    }
  }

}
