/*
 * Converts a ResponseDocumentList into an element carrying numberFound, maxScore and offset
 * attributes, with one child per document. Each child element is named by the mapper's alias for
 * the document's runtime class. On read, getClass resolves that name back to the class, so
 * document subclasses keep their type through a round trip.
 */
package com.bradato.util.serialization;

import com.bradato.model.document.ResponseDocument;
import com.bradato.model.document.ResponseDocumentList;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ResponseDocListConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return ResponseDocumentList.class.equals(clazz);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer,
          MarshallingContext context) {
    ResponseDocumentList docs = (ResponseDocumentList) value;
    // Attributes go first, because they cannot be added once a child element has been started.
    addAttribute(writer, "numberFound", docs.getNumberFound());
    addAttribute(writer, "maxScore", docs.getMaxScore());
    addAttribute(writer, "offset", docs.getOffset());
    for (ResponseDocument doc : docs) {
      writer.startNode(mapper.serializedClass(doc.getClass()));
      context.convertAnother(doc);
      writer.endNode();
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
          UnmarshallingContext context) {
    ResponseDocumentList docs = new ResponseDocumentList();
    // Passing the fresh list's own values as defaults leaves them unchanged when an attribute is
    // missing; offset falls back to 0.
    docs.setNumberFound(getAttribute(reader, "numberFound", docs.getNumberFound()));
    docs.setMaxScore(getAttribute(reader, "maxScore", docs.getMaxScore()));
    docs.setOffset(getAttribute(reader, "offset", 0L));
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // The list itself is passed as the parent object for each nested conversion.
      docs.add((ResponseDocument) context.convertAnother(docs, getClass(reader, mapper)));
      reader.moveUp();
    }
    return docs;
  }

}
