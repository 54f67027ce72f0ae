/*
 * Converts an aggregate expression to and from XStream's hierarchical format. marshal writes the
 * method and the optional alias as attributes and nests the single argument as a child element,
 * and unmarshal reads them back in the same shape. canConvert matches the exact class only, so
 * subclasses are not handled by this converter.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.AggregateExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AggregateExpressionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(Class type) {
    return AggregateExpression.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    AggregateExpression function = (AggregateExpression) source;

    // Attributes belong to the current element, so they must be written before the child node is
    // started below.
    writer.addAttribute("method", function.getMethod().toString());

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
  public AggregateExpression unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    // valueOf throws if the attribute is missing or names no constant.
    AggregateExpression.Method method = AggregateExpression.Method.valueOf(reader.getAttribute("method"));
    String alias = reader.getAttribute("alias");

    FieldExpression arg = null;
    // Only the first child is read; with no child the argument stays null.
    if( reader.hasMoreChildren() ) {
      reader.moveDown();
      arg = (FieldExpression) context.convertAnother( null, getClass(mapper, reader.getNodeName()));
      reader.moveUp();
    }

    return new AggregateExpression(method, arg, alias);
  }

}
