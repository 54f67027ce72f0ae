/*
 * Converts ScoreExplain objects to a flat element that holds an html flag and an optional alias
 * attribute, and rebuilds them from those attributes.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.ScoreExplain;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ScoreExplainConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return ScoreExplain.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    ScoreExplain field = (ScoreExplain)source;
    addAttribute(writer, "html", field.isHTML());
    // Alias is written only when the object reports one, so reading an element without it passes
    // null.
    if (field.containsAlias()) {
      writer.addAttribute("alias", field.getAlias());
    }
  }

  @Override
  public ScoreExplain unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // false is passed as the default for html when the attribute is absent; alias stays null if it
    // is missing.
    return new ScoreExplain(getAttribute(reader, "html", false), reader.getAttribute("alias"));
    
  }

}
