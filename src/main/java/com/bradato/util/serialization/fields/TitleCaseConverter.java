/*
 * Converts TitleCase objects, which carry only an optional alias attribute and at most one wrapped
 * field expression, written as a child element named by the mapper alias of its class.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.TitleCase;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Handles serialization of TitleCase objects.
 * 
 *
 */
public class TitleCaseConverter extends AbstractConverter {
  
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return TitleCase.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    TitleCase function = (TitleCase)source;
    if (function.containsAlias()) {
      writer.addAttribute("alias", function.getAlias());
    }
    FieldExpression argument = function.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }

  @Override
  public TitleCase unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    FieldExpression arg = null;
    // With no child element, the TitleCase is built with a null expression; children after the
    // first are not read here.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      // getClass turns the element name that getAlias wrote in marshal back into a class, which
      // decides the converter used for the nested expression.
      arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }
    return new TitleCase(arg, alias);
  }

}
