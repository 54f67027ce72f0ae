/*
 * Converts a document boost to an optional alias attribute plus one id child element per id.
 * Reading rebuilds the boost from those children in document order.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.DocBoost;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * XStream converter for {@link DocBoost}, writing its ids as a list of child nodes.
 */
public class DocBoostConverter extends AbstractConverter {
  
  /** {@inheritDoc} */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    // Uses equals rather than an assignability test, so subclasses of DocBoost are not matched by
    // this converter.
    return DocBoost.class.equals(type);
  }

  /** {@inheritDoc} */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    DocBoost function = (DocBoost) source;
    
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }

    String[] ids = function.getIds();
    // A null id array writes no children, so it reads back as an empty list rather than null.
    if (ids != null) {
      for (String id : ids) {
        writer.startNode("id");
        writer.setValue(id);
        writer.endNode();
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public DocBoost unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    
    List<String> ids = new ArrayList<String>();
    // Every child's text becomes an id whatever its element name, and duplicate or empty values
    // are kept as they are.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      ids.add(reader.getValue());
      reader.moveUp();
    }
    return new DocBoost(ids, alias);
  }

}
